/*
 * Shows a web page inside the app under a caller-supplied title: onCreate reads the "title" and
 * "url" intent extras, initView wires the header back button and configures the WebView, and then
 * the page is loaded. Links beginning with "tel" open the dialer, while every other link loads in
 * the same WebView. A progress bar tracks loading, and a load error hides the WebView. The
 * activity registers itself with the application object on create and unregisters on destroy.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivityAbout extends BaseActivity implements View.OnClickListener{
	private TextView title,btn_back;
	private WebView webview_adinfo;
	private ProgressBar webview_progress;
	private String title_String="",url="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_about);
		title_String = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		// initView must run first because it looks up title and the WebView that the next two
		// lines use, and it installs the clients before the first load starts.
		initView();
		title.setText(title_String);
		webview_adinfo.loadUrl(url);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}
	
	public void initView() {
		title = (TextView) findViewById(R.id.title);
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		
		webview_adinfo = (WebView) findViewById(R.id.webview_adinfo);
		webview_progress = (ProgressBar) findViewById(R.id.webview_progress);
		//设置适应屏幕
		webview_adinfo.getSettings().setUseWideViewPort(true);
		webview_adinfo.getSettings().setSupportZoom(true);
		webview_adinfo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview_adinfo.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("tel")){
			    	Uri mUri = Uri.parse(url); 
			    	Intent it = new Intent(Intent.ACTION_DIAL, mUri);  
			    	startActivity(it);  
			    }else{
			    	view.loadUrl(url);  
			    }
				// Returning true means the WebView does not load the link on its own, so the else
				// branch loads it here instead.
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				webview_adinfo.setVisibility(View.GONE);
			}
		});
		webview_adinfo.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				webview_progress.setProgress(newProgress);
				webview_progress.postInvalidate();
				// Nothing in this class makes the bar visible again, so once the first page
				// completes, later links load with no progress shown.
				if(newProgress==100){
					webview_progress.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
