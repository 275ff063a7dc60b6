/*
 * Second step of adding a UnionPay account: it submits the card number held by the hosting
 * ActivityAccountAddForUnionPay as an account of type unionauthpay. The request goes out once as
 * soon as the view is built, and again on each submit click. Every call reaches the host through a
 * cast and uses the host's httpRequestForPost with the bind and error listeners inherited from
 * FragmentAccountAddForAlipayResult, so this fragment works only while attached to that activity.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import java.util.HashMap;

/**
 * 银联添加第二步：绑定上一步填写的银行卡号。绑定结果的监听器沿用 FragmentAccountAddForAlipayResult 的
 * (它们已转换为 ActivityAccountAddForUnionPay)。
 */
public class FragmentAccountAddForUnionPayUrl extends FragmentAccountAddForAlipayResult {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_add_account_union_url, container, false);
		initView(view);
		// 进入本步即提交绑定
		bindBankCard();
		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			// 重新提交绑定
			bindBankCard();
			break;
		}
	}

	/**
	 * 绑定银行卡
	 */
	@Override
	public void bindBankCard(){
		((ActivityAccountAddForUnionPay)getActivity()).showProgressDialog("");
		// The form sent is the card number, the fixed type unionauthpay, the member id and the
		// app's key.
		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("account", ((ActivityAccountAddForUnionPay)getActivity()).bankCardNum);
		tags.put("type", "unionauthpay");
		// The member id comes from shared preferences under the application's member-id key, not
		// from the host activity.
		tags.put("memberId", SharedPreferencesUtil.getString(((ActivityAccountAddForUnionPay)getActivity()).mMyApplication, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.SharedPreferences_Key_memberId));
		tags.put("key", ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.http_key);
		((ActivityAccountAddForUnionPay)getActivity()).httpRequestForPost(tags, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.app_server_add_account, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.app_server_add_account, responseListenerBind(), errorListener());
	}
}
