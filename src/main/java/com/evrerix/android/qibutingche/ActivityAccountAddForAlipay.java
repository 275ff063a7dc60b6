/*
 * Runs a three-step Alipay binding flow inside one container, R.id.fl_content. Each switchToStep
 * method hides the other two fragments and adds or shows its own, so only one step is visible at a
 * time. onCreate registers the activity with the application, inflates the layout and opens step
 * A. When the activity receives a new intent that carries any scheme, it shows a success message
 * and posts message 517 to mHandler, which finishes the activity one second later.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivityAccountAddForAlipay extends BaseFragmentActivity implements View.OnClickListener{
	private TextView title,btn_back;
	public String url_scheme="";
	/**
	 * Reacts only to what == 517, the code that onNewIntent posts; any other message is ignored.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if(msg.what==517){
				finish();
			}
		}
	};
	
	private FragmentAccountAddForAlipayInput mFragmentAccountAddForAlipayInput;
	private FragmentAccountAddForAlipayUrl mFragmentAccountAddForAlipayUrl;
	private FragmentAccountAddForAlipayResult mFragmentAccountAddForAlipayResult;
	
	private WebView webview_adinfo;
	private ProgressBar webview_progress;
	private String title_String = "";
	private String url = "";	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy, so the application's list holds this activity
		// only while it exists.
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_add_account_union);
		initView();
		switchToStepA();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Returning via the scheme means the binding succeeded; close shortly after
		String scheme = intent.getScheme();
		// Any non-null scheme counts as success; an intent without a scheme leaves the screen
		// unchanged.
		if(scheme!=null){
			showMsgForSuccess("支付宝账号绑定成功！");
			Message m=new Message();
			m.what=517;
			// The 1000 ms delay keeps the screen open for one second after the success message
			// before the handler calls finish.
			mHandler.sendMessageDelayed(m, 1000);
			
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void initView(){
		title=(TextView)findViewById(R.id.title);
		title.setText("添加账户");
		btn_back=(TextView)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
	}



	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
		
	}
	

	
	/**
	 * Each fragment is created on its first switch and reused after that. ft and fm come from the
	 * base class, and a new transaction is started for every switch.
	 */
	public void switchToStepA() {
		ft = fm.beginTransaction();
		if (mFragmentAccountAddForAlipayUrl != null)
			ft.hide(mFragmentAccountAddForAlipayUrl);
		if (mFragmentAccountAddForAlipayResult != null)
			ft.hide(mFragmentAccountAddForAlipayResult);
		if (mFragmentAccountAddForAlipayInput == null) {
			mFragmentAccountAddForAlipayInput = new FragmentAccountAddForAlipayInput();
			ft.add(R.id.fl_content, mFragmentAccountAddForAlipayInput);
		} else
			ft.show(mFragmentAccountAddForAlipayInput);
		ft.commit();
	}
	public void switchToStepB(){
		ft = fm.beginTransaction();
		if (mFragmentAccountAddForAlipayInput != null)
			ft.hide(mFragmentAccountAddForAlipayInput);
		if (mFragmentAccountAddForAlipayResult != null)
			ft.hide(mFragmentAccountAddForAlipayResult);
		if (mFragmentAccountAddForAlipayUrl == null) {
			mFragmentAccountAddForAlipayUrl = new FragmentAccountAddForAlipayUrl();
			ft.add(R.id.fl_content, mFragmentAccountAddForAlipayUrl);
		}
			
		 // Show is issued on every call, including the first add, so a step B fragment that was
		 // hidden earlier becomes visible again.
		 ft.show(mFragmentAccountAddForAlipayUrl);
		ft.commit();
		
	}
	
	public void switchToStepC(){
		ft = fm.beginTransaction();
		if (mFragmentAccountAddForAlipayInput != null)
			ft.hide(mFragmentAccountAddForAlipayInput);
		if (mFragmentAccountAddForAlipayUrl != null)
			ft.hide(mFragmentAccountAddForAlipayUrl);
		if (mFragmentAccountAddForAlipayResult == null) {
			mFragmentAccountAddForAlipayResult = new FragmentAccountAddForAlipayResult();
			ft.add(R.id.fl_content, mFragmentAccountAddForAlipayResult);
		}
			
		 ft.show(mFragmentAccountAddForAlipayResult);
		ft.commit();
		
	}
	
}
