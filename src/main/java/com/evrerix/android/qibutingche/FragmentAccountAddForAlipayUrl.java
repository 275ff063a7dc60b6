/*
 * Loads the URL held by the hosting ActivityAccountAddForAlipay into a WebView and drives a
 * progress bar from the page's load progress. The bar is hidden once loading completes. Alongside
 * the page, bindBankCard sends an alipay-type account bind through the host activity, and the
 * listener factories close the dialog and report success or failure.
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

public class FragmentAccountAddForAlipayUrl extends BaseFragment implements View.OnClickListener {
	
	private WebView webview_adinfo;
	private ProgressBar webview_progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root of fragment_add_account_union_url is cast to LinearLayout, so it has to be one.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_add_account_union_url, container, false);
		initView(view);
		// Depends on initView having set webview_adinfo. The host must be
		// ActivityAccountAddForAlipay for the cast to succeed, and the URL is fetched only at view
		// creation.
		webview_adinfo.loadUrl(((ActivityAccountAddForAlipay)getActivity()).url_scheme);
		return view;
	}

	public void initView(LinearLayout view) {
		webview_adinfo = (WebView) view.findViewById(R.id.webview_adinfo);
		webview_progress = (ProgressBar) view.findViewById(R.id.webview_progress);
		// JavaScript is turned on for scripted pages. The wide viewport, zoom support and
		// single-column layout make the content fit the screen width.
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
				// Progress values run 0–100 and map directly onto the bar; postInvalidate
				// schedules a redraw.
				webview_progress.setProgress(newProgress);
				webview_progress.postInvalidate();
				if(newProgress == 100){
					// The bar is hidden at 100 and is not shown again by anything in this class,
					// even if another page loads.
					webview_progress.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			break;
		}
	}
	
	/**
	 * Opens a progress dialog first so the matching closeDialog in each listener has something to
	 * dismiss. The request carries the host's bankCardNum, type "alipay", the member id read from
	 * shared preferences, and the application key. The host is read as
	 * ActivityAccountAddForUnionPay throughout.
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
	 * A reply counts as success only if it is non-empty, differs from "[]" and is a valid JSON
	 * object. In that case the host shows 绑定成功 and finishes.
	 */
	public Response.Listener<String> responseListenerBind() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				((ActivityAccountAddForUnionPay)getActivity()).closeDialog();
				// For example, "{\"id\":1}" succeeds. "[]" fails before parsing, and "error" fails
				// with JSONException; both failures show 绑定失败.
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
	 * Used for both transport failures and HTTP error statuses reported by Volley.
	 */
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				((ActivityAccountAddForUnionPay)getActivity()).closeDialog();
				NetworkResponse networkResponse = error.networkResponse;
				// With no HTTP reply, for instance no connection, the fixed "当前网络不可用" text is
				// shown. With a reply, ErroUtil.Log builds the message from it.
				if(error.networkResponse != null){
					((ActivityAccountAddForUnionPay)getActivity()).showMsgErro(ErroUtil.Log(networkResponse));
				}else{
					((ActivityAccountAddForUnionPay)getActivity()).showMsgErro("当前网络不可用");
				}
			}
		};
	}
	
}
