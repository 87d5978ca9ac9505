/*
 * Shows a blocking screen for a device that may not use the app. It reads a status code from the
 * launching intent, then shows a matching headline, the device ID and contact text. Its only
 * action quits the whole app, from either the exit button or the Back key.
 */
package com.example.arcgis.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.arcgis.AppController;
import com.example.arcgis.R;

public class ForbiddenActivity extends Activity {
	private TextView tv_status;
	private TextView tv_message;
	private Button exitButton;
	// 0: unregistered, 2: disabled
	private int mDeviceStatus = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forbidden);
		// The extra also falls back to 2 when absent, so a missing code shows the disabled
		// headline.
		mDeviceStatus = getIntent().getIntExtra("device_status", 2);
		initView();
		initData();
	}
	private void initView(){
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_message = (TextView) findViewById(R.id.tv_message);
		exitButton = (Button) findViewById(R.id.exit_button);
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppController.getAppContext().exit();
			}
		});
	}
	private void initData(){
		// The switch only replaces this for 0, so any code other than 0 keeps the disabled
		// headline.
		String sStatus = "设备已禁用";
		String sMessage = "设备编号：" + AppController.getDeviceUUID() + "\n请联系管理员：张三\n联系电话：000-00000000";
		switch (mDeviceStatus) {
		case 0:
			sStatus = "设备未注册";
			break;
		case 2:
			sStatus = "设备已禁用";
			break;

		default:
			break;
		}
		tv_status.setText(sStatus);
		tv_message.setText(sMessage);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppController.getAppContext().exit();
		}
		// Returns false for every key, reporting the event as not consumed even after Back has
		// requested exit.
		return false;
	}
	
}
