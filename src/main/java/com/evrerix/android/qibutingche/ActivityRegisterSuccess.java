/*
 * Confirmation screen shown after registration. It has a hidden back button and a return-to-main
 * button. Return calls the application's closeAppWithoutMain and then finishes this screen.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityRegisterSuccess extends BaseActivity implements
		View.OnClickListener {
	
	private TextView btn_back;
	private TextView btn_back_to_main;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_register_success);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void initView() {
		
		((TextView)findViewById(R.id.title)).setText("注册成功");
		btn_back = (TextView) findViewById(R.id.btn_back);
		// INVISIBLE keeps the button's space in the layout but hides it.
		btn_back.setVisibility(View.INVISIBLE);
		btn_back.setOnClickListener(this);
		btn_back_to_main = (TextView) findViewById(R.id.btn_back_to_main);
		btn_back_to_main.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back_to_main:
			// Called before finish, so this screen is still in the application's list during the
			// call.
			mMyApplication.closeAppWithoutMain();
			finish();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
