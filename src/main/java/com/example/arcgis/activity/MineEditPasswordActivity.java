/*
 * Collects the old password, the new password and its confirmation, checks them, and sends a
 * change request to the user-management service on a background thread. onCreate reads the
 * logged-in user from AppController, and that user's id goes into the request built by
 * CommonRequestUtil.User_UpdatePass. The reply is parsed with Gson into EditPasswordData on the UI
 * thread. State 1 counts as success: it shows a centered toast, opens MineActivity and finishes
 * this screen. Any other reply, or an IOException, shows a failure toast instead.
 */
package com.example.arcgis.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.arcgis.AppController;
import com.example.arcgis.R;
import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.config.ServicesURL;
import com.example.arcgis.newBean.EditPasswordData;
import com.example.arcgis.util.CommonRequestUtil;
import com.example.arcgis.util.OkHttpClientManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

public class MineEditPasswordActivity extends Activity implements View.OnClickListener {

	private ImageView down_activity_back;
	private EditText oldPasswordET, newPasswordET, resumePasswordET;
	private Context mContext;
	private ProgressDialog progressDialog;
	private String password;
	private OffLineUserData.User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpassword);
		mContext = MineEditPasswordActivity.this;
		AppController.setCurrentActivity(this);
		// Read once here, and submitEditPassWordNew calls getUserId on it, so a logged-in user
		// must exist before the submit button is pressed.
		mUser = AppController.getLoginUser();
		initView();

	}

	private void initView() {
		down_activity_back = (ImageView) findViewById(R.id.down_activity_back);
		oldPasswordET = (EditText) findViewById(R.id.tv_old_password);
		newPasswordET = (EditText) findViewById(R.id.tv_new_password);
		resumePasswordET = (EditText) findViewById(R.id.tv_resume_password);

		progressDialog = new ProgressDialog(mContext);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("修改密码");
		progressDialog.setMessage("提交中...");
		progressDialog.setProgress(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);

		findViewById(R.id.submit).setOnClickListener(this);
		down_activity_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit: // 修改密码
			// Fields are checked in order (old, new, confirmation), and the first empty one shows
			// the same prompt and returns, so later fields are not examined.
			String oldPassword = oldPasswordET.getText().toString();
			if (TextUtils.isEmpty(oldPassword)) {
				Toast.makeText(this,
						R.string.please_input_password, Toast.LENGTH_LONG)
						.show();
				return;
			}

			String newPassword = newPasswordET.getText().toString();
			if (TextUtils.isEmpty(newPassword)) {
				Toast.makeText(this,
						R.string.please_input_password, Toast.LENGTH_LONG)
						.show();
				return;
			}

			String resumePassword = resumePasswordET.getText().toString();

			if (TextUtils.isEmpty(resumePassword)) {
				Toast.makeText(this,
						R.string.please_input_password, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// A mismatch clears only the confirmation field and sends nothing; e.g. new "abc1"
			// with confirmation "abc2" shows the toast and leaves "abc1" in place for a retry.
			if (!resumePassword.equals(newPassword)) {
				Toast.makeText(AppController.getContext(), "两次输入的密码不一致,请修改！", Toast.LENGTH_LONG)
						.show();
				resumePasswordET.setText("");
				return;
			}
			// At this point the confirmation equals newPassword, so either value could be stored.
			this.password = resumePassword;
			submitEditPassWordNew(oldPassword, newPassword);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts uid, pass and newPass as form fields through Ion and reads the reply as JSON; only the
	 * string "200" in StatusCode counts as success, and a null result shows no toast at all.
	 */
	private void submitEditPassWord(String username, String password,
			String newPassword) {
		Ion.with(this).load("http://203.0.113.10:8381/api/UserInfo/")
				.setBodyParameter("uid", username)
				.setBodyParameter("pass", password)
				.setBodyParameter("newPass", newPassword).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if(null != result){
							if ("200".equals(result.get("StatusCode").getAsString())) {
								Toast toast =Toast.makeText(MineEditPasswordActivity.this.getApplicationContext(), "修改成功", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								
								startActivity(new Intent(MineEditPasswordActivity.this,MineActivity.class));
								MineEditPasswordActivity.this.finish();
							} else {
								Toast toast =Toast.makeText(MineEditPasswordActivity.this.getApplicationContext(), "修改失败！", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}

					}
				});
	}
	

	
	private void submitEditPassWordNew(String oldPass, String newPass){
		
		// The request string is built on the calling UI thread, and only the blocking post runs on
		// the new thread, because Android forbids network I/O on the main thread.
		String handlerParams = CommonRequestUtil.User_UpdatePass(oldPass, newPass, mUser.getUserId());
		new Thread(){
			@Override
			public void run() {
				try {
					// info_0 carries the built request string and clienttype is always "android".
					final String response = OkHttpClientManager.postAsString(ServicesURL.server_UserManage,
							new OkHttpClientManager.Param("info_0",handlerParams),
							new OkHttpClientManager.Param("clienttype","android")
							);
					
					// Toasts and startActivity touch the UI, so the result handling is posted back
					// to the main thread.
					MineEditPasswordActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Gson gson = new Gson();
							// Gson returns null for an empty response, which the null check routes
							// to the failure toast.
							EditPasswordData userData = gson.fromJson(response, EditPasswordData.class);
							if(userData != null && userData.State == 1){
								Toast toast =Toast.makeText(MineEditPasswordActivity.this.getApplicationContext(), "修改成功", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								// Finishing after starting MineActivity means pressing back does
								// not return to this form.
								startActivity(new Intent(MineEditPasswordActivity.this,MineActivity.class));
								MineEditPasswordActivity.this.finish();
							}else{
								Toast toast =Toast.makeText(MineEditPasswordActivity.this.getApplicationContext(), "修改失败！", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					});
				} catch (IOException e) {
					// A network failure prints the trace and shows the failure toast, without the
					// centered gravity used when the server rejects the change.
					e.printStackTrace();
					MineEditPasswordActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MineEditPasswordActivity.this.getApplicationContext(), "修改失败！", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
		
	}
	
}
