/*
 * Input step of Alipay account binding, hosted by ActivityAccountAddForAlipay. initView fills two
 * link texts from the stored "label#link" strings "textAlipayBank" and "textAlipayAgreement";
 * tapping one opens ActivityAbout with its link. Submit needs the protocol box checked, then posts
 * type "alipay", the stored member id and the app key through the host. A non-empty reply is
 * trimmed into the host's url_scheme, and the host switches to step B. Every dialog, message and
 * request goes through the host cast, so the fragment only works inside that activity.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.fragment.BaseFragment;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import java.util.HashMap;

public class FragmentAccountAddForAlipayInput extends BaseFragment implements View.OnClickListener {

	private TextView btn_submit;
	private CheckBox checkbox_protocol;
	private TextView text_protocol;
	private TextView text_bank_support;
	/**
	 * Label and link parsed from "textAlipayAgreement", set in initView and read by onClick.
	 */
	String string_protocol = "";
	String url_protocol = "";
	/**
	 * Label and link parsed from "textAlipayBank".
	 */
	String string_alipay_descript = "";
	String url_alipay_descript = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout ll = (LinearLayout) inflater.inflate(
				R.layout.fragment_add_account_alipay_input, container, false);
		initView(ll);
		return ll;
	}

	public void initView(LinearLayout ll) {
		
		text_bank_support = (TextView) ll.findViewById(R.id.text_bank_support);
		text_bank_support.setOnClickListener(this);
		// Stored value "textAlipayBank" is split on "#". The part before it is the label and the
		// part after it is the link. For example, "abc#xyz" gives the label "abc" and the link
		// "xyz"; a text without "#" gives no link.
		String[] bank = SharedPreferencesUtil.getString(app, "textAlipayBank").split("#");
		string_alipay_descript = bank[0];
		url_alipay_descript = bank.length > 1 ? bank[1] : "";
		
		// An empty label hides the text but keeps its space in the layout.
		if(string_alipay_descript==null||(string_alipay_descript!=null && string_alipay_descript.equals(""))){
			text_bank_support.setVisibility(View.INVISIBLE);
		}else {
			text_bank_support.setText(string_alipay_descript);
			text_bank_support.setVisibility(View.VISIBLE);
		}
		
		// With no link, the text is shown but disabled: "abc" appears, yet tapping it opens
		// nothing.
		if(url_alipay_descript==null||(url_alipay_descript!=null && url_alipay_descript.equals(""))){
			text_bank_support.setEnabled(false);
		}else {
			text_bank_support.setEnabled(true);
		}
				
		btn_submit = (TextView) ll.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		
		checkbox_protocol = (CheckBox) ll.findViewById(R.id.checkbox_protocol);
		text_protocol = (TextView) ll.findViewById(R.id.text_protocol);
		text_protocol.setOnClickListener(this);
		String[] protocol = SharedPreferencesUtil.getString(app, "textAlipayAgreement").split("#");
		string_protocol = protocol[0];
		// Same split rule as the bank text: "terms#xyz" gives the label "terms" and the link
		// "xyz".
		url_protocol = protocol.length > 1 ? protocol[1] : "";
		
		if(string_protocol==null||(string_protocol!=null && string_protocol.equals(""))){
			text_protocol.setVisibility(View.INVISIBLE);
		}else {
			text_protocol.setText(string_protocol);
			text_protocol.setVisibility(View.VISIBLE);
		}
		
		if(url_protocol==null||(url_protocol!=null && url_protocol.equals(""))){
			text_protocol.setEnabled(false);
		}else {
			text_protocol.setEnabled(true);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// An unchecked box blocks the request and shows a message instead.
			if(!checkbox_protocol.isChecked()){
				((ActivityAccountAddForAlipay) getActivity()).showMsgErro("请先勾选支付协议");
			} else {
				bindBankCard();
			}
			break;
		case R.id.text_protocol:
			// Opens ActivityAbout with the agreement link under the "title" and "url" extras.
			Intent toPayProtocolDescript = new Intent(app, ActivityAbout.class);
			toPayProtocolDescript.putExtra("title", "支付宝");
			toPayProtocolDescript.putExtra("url", url_protocol);
			startActivity(toPayProtocolDescript);
			break;
		case R.id.text_bank_support:
			// Opens the same page for the supported-bank link parsed in initView.
			Intent toBankSupport = new Intent(app, ActivityAbout.class);
			toBankSupport.putExtra("title", "支持的银行");
			toBankSupport.putExtra("url", url_alipay_descript);
			startActivity(toBankSupport);
			break;
		}
	}
	
	/**
	 * Opens the host's progress dialog, which one of the two listeners below closes.
	 */
	public void bindBankCard() {
		((ActivityAccountAddForAlipay) getActivity()).showProgressDialog("");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "alipay");
		// The member id comes from shared preferences under the key held by the application.
		params.put("memberId", SharedPreferencesUtil.getString(((ActivityAccountAddForAlipay) getActivity()).mMyApplication,
				((ActivityAccountAddForAlipay) getActivity()).mMyApplication.SharedPreferences_Key_memberId));
		params.put("key", ((ActivityAccountAddForAlipay) getActivity()).mMyApplication.http_key);
		((ActivityAccountAddForAlipay) getActivity()).httpRequestForPost(params,
				((ActivityAccountAddForAlipay) getActivity()).mMyApplication.app_server_add_account_yl_url,
				((ActivityAccountAddForAlipay) getActivity()).mMyApplication.app_server_add_account_yl_url,
				responseListenerBind(), errorListener());
	}

	// 绑定响应监听器
	public Response.Listener<String> responseListenerBind() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				((ActivityAccountAddForAlipay) getActivity()).closeDialog();
				// An empty reply or "[]" is treated as failure with a message, not passed on as a
				// scheme.
				if (response != null && !response.equals("") && !response.equals("[]")) {
					LogUtil.Log(response);
					((ActivityAccountAddForAlipay) getActivity()).url_scheme = response.trim();
					((ActivityAccountAddForAlipay) getActivity()).switchToStepB();
				} else {
					((ActivityAccountAddForAlipay) getActivity()).showMsgErro("绑定失败");
				}
			}
		};
	}

	// 错误监听器
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				((ActivityAccountAddForAlipay) getActivity()).closeDialog();
				// A null networkResponse means no reply arrived. In that case the no-network
				// message is shown instead of the server's error text.
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null) {
					((ActivityAccountAddForAlipay) getActivity()).showMsgErro(ErroUtil
							.Log(networkResponse));
				} else {
					((ActivityAccountAddForAlipay) getActivity()).showMsgErro("当前网络不可用");
				}
			}
		};
	}

}
