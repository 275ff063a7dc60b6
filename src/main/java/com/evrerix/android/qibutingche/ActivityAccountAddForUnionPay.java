/*
 * Runs a two-step UnionPay account flow in R.id.fl_content, starting with the input fragment when
 * the activity is created. switchToStepA and switchToStepB each hide the other fragment, then
 * create and add their own on the first call or show the existing one afterwards. bankCardNum is a
 * public field initialised to an empty string, so code that holds this activity can read or set
 * the card number between steps. The activity registers itself with the application on creation
 * and removes itself on destroy.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivityAccountAddForUnionPay extends BaseFragmentActivity implements View.OnClickListener{
	private TextView title,btn_back;
	public String bankCardNum = "";
	
	
	private FragmentAccountAddForUnionPayInput mFragmentAccountAddForUnionPayInput;
	private FragmentAccountAddForUnionPayUrl mFragmentAccountAddForUnionPayUrl;
	
	private WebView webview_adinfo;
	private ProgressBar webview_progress;
	private String title_String = "";
	private String url = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
	
	public void initView(){
		title=(TextView)findViewById(R.id.title);
		title.setText("添加账户");
		btn_back=(TextView)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
	}




	/**
	 * Only the back button is registered with this listener, so any other id falls to the default
	 * and does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
		
	}
	

	
	public void switchToStepA() {
		ft = fm.beginTransaction();
		if (mFragmentAccountAddForUnionPayUrl != null)
			ft.hide(mFragmentAccountAddForUnionPayUrl);

		if (mFragmentAccountAddForUnionPayInput == null) {
			mFragmentAccountAddForUnionPayInput = new FragmentAccountAddForUnionPayInput();
			ft.add(R.id.fl_content, mFragmentAccountAddForUnionPayInput);
		} else
			ft.show(mFragmentAccountAddForUnionPayInput);
		ft.commit();
	}
	/**
	 * A fragment is shown only when it is reused; a newly added fragment is visible without a show
	 * call.
	 */
	public void switchToStepB(){
		ft = fm.beginTransaction();
		if (mFragmentAccountAddForUnionPayInput != null)
			ft.hide(mFragmentAccountAddForUnionPayInput);

		if (mFragmentAccountAddForUnionPayUrl == null) {
			mFragmentAccountAddForUnionPayUrl = new FragmentAccountAddForUnionPayUrl();
			ft.add(R.id.fl_content, mFragmentAccountAddForUnionPayUrl);
		}else{
			ft.show(mFragmentAccountAddForUnionPayUrl);
		}
			
		ft.commit();
		
	}
	
}
