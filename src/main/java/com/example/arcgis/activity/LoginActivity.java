/*
 * Gates sign-in in two stages. While the login button stays disabled, checkDevice asks the server
 * on a worker thread for this device's status, falling back to the saved status when offline or
 * when the request fails; status 1 enables the button and any other status opens the forbidden
 * screen. login validates the fields, posts the credentials online and saves the user data on
 * success. Every outcome except an explicit rejection ends in offlineLogin, which matches the
 * input against the saved offline users.
 */
package com.example.arcgis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.arcgis.AppController;
import com.example.arcgis.R;
import com.example.arcgis.bean.OffLineUserData;
import com.example.arcgis.config.AppConfig;
import com.example.arcgis.config.ServicesURL;
import com.example.arcgis.newBean.EquipmentExecutiveData;
import com.example.arcgis.newBean.UserExecutiveData;
import com.example.arcgis.util.CommonRequestUtil;
import com.example.arcgis.util.NetWorkUtil;
import com.example.arcgis.util.OkHttpClientManager;
import com.example.arcgis.util.PreferencesUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录：先验证设备状态，设备启用后才可登录
 */
public class LoginActivity extends Activity {
	private EditText et_username, et_password;
	private Button btn_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		AppController.setCurrentActivity(this);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		// Disabled until onDeviceStatus sees status 1, so no login can start before the device
		// check finishes.
		btn_login.setEnabled(false);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		checkDevice();
	}

	/**
	 * 设备验证：联网时向服务器查询并保存设备状态，未联网时使用保存的状态
	 */
	private void checkDevice() {
		if (!NetWorkUtil.isNetworkAvailable(this)) {
			onDeviceStatus(PreferencesUtil.getDeviceStatusData());
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "checkdevice");
		params.put("numbering", AppController.getDeviceUUID());
		params.put("modelnumber", Build.MODEL);
		// Built on the calling thread and captured as final by the worker below.
		final String handlerParams = CommonRequestUtil.MyPost(ServicesURL.server_CheckDevice, params);
		new Thread() {
			@Override
			public void run() {
				int status;
				try {
					String response = OkHttpClientManager.postAsString(ServicesURL.server_CheckDevice,
							new OkHttpClientManager.Param("info_0", handlerParams),
							new OkHttpClientManager.Param("clienttype", "android"));
					// A non-2xx reply, a parse failure or a missing Data object all throw and land
					// in the catch, which reuses the last saved status.
					status = new Gson().fromJson(response, EquipmentExecutiveData.class).Data.Status;
					// Only a status actually read from the server overwrites the saved one.
					PreferencesUtil.setDeviceStatusData(status);
				} catch (Exception e) {
					status = PreferencesUtil.getDeviceStatusData();
				}
				final int deviceStatus = status;
				// View changes must happen on the UI thread, hence the hop back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDeviceStatus(deviceStatus);
					}
				});
			}
		}.start();
	}

	private void onDeviceStatus(int status) {
		if (status == 1) {
			btn_login.setEnabled(true);
		} else {
			Intent intent = new Intent(this, ForbiddenActivity.class);
			intent.putExtra(AppConfig.DEVICE_STATUS, status);
			startActivity(intent);
			// Finishing after starting the forbidden screen keeps the login screen off the back
			// stack.
			finish();
		}
	}

	private void login() {
		final String userName = et_username.getText().toString();
		final String userPass = et_password.getText().toString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPass)) {
			Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_LONG).show();
			return;
		}
		if (!NetWorkUtil.isNetworkAvailable(this)) {
			offlineLogin(userName, userPass);
			return;
		}
		// Disabled while the request runs so a second tap cannot start a parallel login; it is
		// re-enabled on the UI thread in every outcome.
		btn_login.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				UserExecutiveData userData = null;
				try {
					String response = OkHttpClientManager.postAsString(ServicesURL.server_UserManage,
							new OkHttpClientManager.Param("info_0", CommonRequestUtil.User_Login(userName, userPass)),
							new OkHttpClientManager.Param("clienttype", "android"));
					userData = new Gson().fromJson(response, UserExecutiveData.class);
					if (userData.State == 1) {
						PreferencesUtil.setUserInfoData(userData.Data.get(0));
						// Runs only when State is 1. If this GET fails, the user info is already
						// saved but the offline list keeps its previous content.
						PreferencesUtil.setOfflineData(OkHttpClientManager.getAsString(ServicesURL.OFFLINE_USER));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a parsed reply whose State is not 1 counts as a rejection. A network error
				// or unreadable reply leaves userData null, and an exception after parsing keeps
				// the parsed value, so State 1 followed by a failed offline fetch still goes to
				// offlineLogin.
				final boolean rejected = userData != null && userData.State != 1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btn_login.setEnabled(true);
						if (rejected) {
							Toast.makeText(LoginActivity.this, "用户名或密码错误！", Toast.LENGTH_LONG).show();
						} else {
							// 登录成功后使用刚保存的离线用户数据；服务器无法访问时按已保存的离线用户登录
							offlineLogin(userName, userPass);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 按保存的离线用户数据登录
	 */
	private void offlineLogin(String userName, String userPass) {
		OffLineUserData offlineData = PreferencesUtil.getOffLineData();
		if (offlineData != null && offlineData.getUsers() != null) {
			for (OffLineUserData.User user : offlineData.getUsers()) {
				// Name and password must both match exactly, case included; the first matching
				// user wins.
				if (userName.equals(user.getUserName()) && userPass.equals(user.getUserPass())) {
					// The match becomes the current user in both preferences and AppController
					// before the main screen opens.
					PreferencesUtil.setUserInfo(user);
					AppController.setLoginUser(user);
					startActivity(new Intent(this, MainActivity.class));
					finish();
					return;
				}
			}
		}
		// Reached when no offline data is saved or no user matches.
		Toast.makeText(this, "用户名或密码错误！", Toast.LENGTH_LONG).show();
	}
}
