/*
 * Shows a web page in a WebView, with a progress bar that follows the load and is hidden once the
 * page reaches 100. The URL is read from the hosting ActivityAccountAddForAlipay when the view is
 * built. The file also holds a bind request: bindBankCard posts account fields through the host's
 * httpRequestForPost, and the two listener factories turn the outcome into a success or error
 * message after closing the progress dialog.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class FragmentAccountAddForAlipayResult extends BaseFragment implements View.OnClickListener {

	private TextView btn_submit;
	private WebView webview_adinfo;
	private ProgressBar webview_progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a LinearLayout because the inflated view is cast to it and
		// handed to initView.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_add_account_union_url, container, false);
		initView(view);
		// initView must run first so webview_adinfo exists. The host must be
		// ActivityAccountAddForAlipay or the cast throws ClassCastException. url_scheme is read
		// once, here.
		webview_adinfo.loadUrl(((ActivityAccountAddForAlipay)getActivity()).url_scheme);
		return view;
	}

	public void initView(LinearLayout view) {
		webview_adinfo = (WebView) view.findViewById(R.id.webview_adinfo);
		webview_progress = (ProgressBar) view.findViewById(R.id.webview_progress);
		// JavaScript is enabled so scripted pages work. A wide viewport with zoom support and the
		// SINGLE_COLUMN layout fit the page to the screen width.
		webview_adinfo.getSettings().setJavaScriptEnabled(true);  
		webview_adinfo.getSettings().setUseWideViewPort(true);
		webview_adinfo.getSettings().setSupportZoom(true);
		webview_adinfo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		//设置webview加载进度条
		webview_adinfo.setWebChromeClient(new WebChromeClient(){
			//加载进度回调
			@Override
			public void onProgressChanged(WebView view, int newProgress){
				super.onProgressChanged(view, newProgress);
				// WebView reports progress from 0 to 100, which is copied straight into the bar.
				// postInvalidate asks for a redraw from any thread.
				webview_progress.setProgress(newProgress);
				webview_progress.postInvalidate();
				if(newProgress == 100){
					// Once hidden, the bar stays hidden for later loads, because nothing in this
					// class makes it visible again.
					webview_progress.setVisibility(View.GONE);
				}
			}
		});   
		
		btn_submit = (TextView) view.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			break;
		}
	}
	
	/**
	 * Shows the progress dialog before sending so that either listener's closeDialog has a dialog
	 * to close. Every value comes from the host cast as ActivityAccountAddForUnionPay: the card
	 * number, its application's member id from shared preferences, and the key. The same
	 * app_server_add_account value is passed as both the URL and the following argument.
	 */
	public void bindBankCard(){
		((ActivityAccountAddForUnionPay)getActivity()).showProgressDialog("");
		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("account", ((ActivityAccountAddForUnionPay)getActivity()).bankCardNum);
		tags.put("type", "alipay");		
		tags.put("memberId", SharedPreferencesUtil.getString(((ActivityAccountAddForUnionPay)getActivity()).mMyApplication, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.SharedPreferences_Key_memberId));
		tags.put("key", ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.http_key);
		((ActivityAccountAddForUnionPay)getActivity()).httpRequestForPost(tags, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.app_server_add_account, ((ActivityAccountAddForUnionPay)getActivity()).mMyApplication.app_server_add_account, responseListenerBind(), errorListener());
	}
	
	/**
	 * Success here means the body is non-empty, is not "[]" and parses as a JSON object. The
	 * parsed object itself is never read.
	 */
	public Response.Listener<String> responseListenerBind() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				((ActivityAccountAddForUnionPay)getActivity()).closeDialog();
				// Worked cases: "" or "[]" gives 绑定失败 (bind failed). "{}" shows 绑定成功 (bind
				// succeeded) and finishes the host. "ok" throws JSONException and also gives 绑定失败.
				if (response != null & !response.equals("") & !response.equals("[]")) {
					LogUtil.Log(response);
					try {
						new JSONObject(response);
						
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

	 
	/**
	 * Volley calls this when the request fails; a fresh listener is built for each request.
	 */
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				((ActivityAccountAddForUnionPay)getActivity()).closeDialog();
				NetworkResponse networkResponse = error.networkResponse;
				// A null networkResponse means no HTTP reply arrived, so the fixed "network
				// unavailable" text is shown. Otherwise the message comes from ErroUtil.Log
				// applied to the reply.
				if(error.networkResponse != null){
					((ActivityAccountAddForUnionPay)getActivity()).showMsgErro(ErroUtil.Log(networkResponse));
				}else{
					((ActivityAccountAddForUnionPay)getActivity()).showMsgErro("当前网络不可用");
				}
			}
		};
	}
}
