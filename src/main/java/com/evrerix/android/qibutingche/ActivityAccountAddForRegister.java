/*
 * Shows two fragments in turn in R.id.fl_content: the type-selection fragment, which opens on
 * creation, and FragmentAccountAddXyk. Each switch hides the other fragment and adds or reuses its
 * own. The back button is made invisible, so the "more" label, whose text is set to skip, is the
 * visible way out, and it finishes the activity.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityAccountAddForRegister extends BaseFragmentActivity implements View.OnClickListener{
	private TextView title,btn_back,more;
	
	FragmentAccountTypeSelect mFragmentAccountTypeSelect;
	FragmentAccountAddXyk mFragmentAccountAddXyk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_add_account_register);
		initView();
		switchToAccountTypeSelect();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}
	
	public void initView(){
		title=(TextView)findViewById(R.id.title);
		title.setText(R.string.title_add_account);
		btn_back=(TextView)findViewById(R.id.btn_back);
		// INVISIBLE hides the button but keeps its layout space, and its click listener stays
		// attached.
		btn_back.setVisibility(View.INVISIBLE);
		btn_back.setOnClickListener(this);
		more=(TextView)findViewById(R.id.more);
		more.setText("跳过");
		more.setOnClickListener(this);
	}
	

	/**
	 * Creates the fragment on the first call and only shows it on later calls, so fragment state
	 * survives a round trip through the other step.
	 */
	public void switchToAccountTypeSelect(){
		ft = fm.beginTransaction();
		if(mFragmentAccountAddXyk!=null)
			ft.hide(mFragmentAccountAddXyk);
		if(mFragmentAccountTypeSelect==null){
			mFragmentAccountTypeSelect=new FragmentAccountTypeSelect();
			ft.add(R.id.fl_content, mFragmentAccountTypeSelect);
		}else {
			ft.show(mFragmentAccountTypeSelect);
		}
		ft.commit();
	}
	
	public void switchToAccountAddForXyk(){
		ft = fm.beginTransaction();
		if(mFragmentAccountTypeSelect!=null)
			ft.hide(mFragmentAccountTypeSelect);
		if(mFragmentAccountAddXyk==null){
			mFragmentAccountAddXyk=new FragmentAccountAddXyk();
			ft.add(R.id.fl_content, mFragmentAccountAddXyk);
		}else {
			ft.show(mFragmentAccountAddXyk);
		}
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Skip and back both end the activity without any further step.
		case R.id.more:
			finish();
			break;
		default:
			break;
		}
		
	}
}
