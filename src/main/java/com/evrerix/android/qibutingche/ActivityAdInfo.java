/*
 * Shows a web page with a title, both taken from the launching intent's "title" and "url" extras.
 * onCreate registers the screen with the application's activity list, wires the views through
 * initView, then sets the title and loads the URL; onDestroy unregisters it. Links starting with
 * "tel" open the dialer, and every other link loads in the same WebView. A progress bar follows
 * the load and hides at 100, and a load error hides the WebView.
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

public class ActivityAdInfo extends BaseActivity implements
		View.OnClickListener {

	private String title_String = "";
	private String url = "";
	private TextView btn_back;
	private TextView title;
	private WebView webview_adinfo;
	private ProgressBar webview_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_about);

		title_String = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");

		// Must run before the next two lines, because title and webview_adinfo are only assigned
		// inside initView.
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
		webview_adinfo.getSettings().setUseWideViewPort(true);
		webview_adinfo.getSettings().setSupportZoom(true);
		webview_adinfo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		webview_adinfo.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// A link such as "tel:123" goes to ACTION_DIAL, which opens the dialer with the
		    	// number filled in rather than placing the call.
		    	if (url.startsWith("tel")) {
					Uri mUri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_DIAL, mUri);
					startActivity(it);
				} else {
					view.loadUrl(url);
				}
				// Returning true tells the WebView not to handle the link itself, which is why
				// non-tel links are loaded explicitly above.
				return true;
		    }
		    
		    @Override
		    public void onReceivedError(WebView view, int errorCode,
		    		String description, String failingUrl) {
		    	super.onReceivedError(view, errorCode, description, failingUrl);
		    	// Hides the whole page on a load error; the progress bar is left as it is.
		    	webview_adinfo.setVisibility(View.GONE);
		    }
		});
		
		webview_adinfo.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				webview_progress.setProgress(newProgress);
				webview_progress.postInvalidate();
				// The bar is hidden only when progress reaches exactly 100, and nothing here shows
				// it again for later loads.
				if (newProgress == 100) {
					webview_progress.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	

}
