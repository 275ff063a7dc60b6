package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银联添加第二步：绑定上一步填写的银行卡号
 */
public class FragmentAccountAddForUnionPayUrl extends BaseFragment implements View.OnClickListener {

	private TextView btn_submit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_add_account_union_url, container, false);
		initView(view);
		// 进入本步即提交绑定
		bindBankCard();
		return view;
	}

	public void initView(LinearLayout view) {
		btn_submit = (TextView) view.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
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
	public void bindBankCard(){
		((ActivityAccountAddForUnionPay)getActivity()).showProgressDialog("");
		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("account", ((ActivityAccountAddForUnionPay)getActivity()).bankCardNum);
		tags.put("type", "unionauthpay");
		tags.put("memberId", SharedPreferencesUtil.getString(((ActivityAccountAddForUnionPay)getActivity()).mMyApplication, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.SharedPreferences_Key_memberId));
		tags.put("key", ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.http_key);
		((ActivityAccountAddForUnionPay)getActivity()).httpRequestForPost(tags, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.app_server_add_account, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.app_server_add_account, responseListenerBind(), errorListener());
	}

	public Response.Listener<String> responseListenerBind() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				((ActivityAccountAddForUnionPay)getActivity()).closeDialog();
				if (response != null & !response.equals("") & !response.equals("[]")) {
					LogUtil.Log(response);
					try {
						JSONObject obj = new JSONObject(response);

						((ActivityAccountAddForUnionPay)getActivity()).showMsgForSuccess("绑定成功");
						((ActivityAccountAddForUnionPay)getActivity()).finish();
						//成功处理
					} catch (JSONException e) {
						((ActivityAccountAddForUnionPay)getActivity()).showMsgErro("绑定失败");
					}
				}else{
					((ActivityAccountAddForUnionPay)getActivity()).showMsgErro("绑定失败");
				}
			}
		};
	}

	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				((ActivityAccountAddForUnionPay)getActivity()).closeDialog();
				NetworkResponse networkResponse = error.networkResponse;
				if(error.networkResponse != null){
					((ActivityAccountAddForUnionPay)getActivity()).showMsgErro(ErroUtil.Log(networkResponse));
				}else{
					((ActivityAccountAddForUnionPay)getActivity()).showMsgErro("当前网络不可用");
				}
			}
		};
	}

}
