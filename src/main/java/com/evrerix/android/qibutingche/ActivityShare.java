/*
 * Shows the user's recommend code and reward amount, and lets them send an invitation through WX
 * chat, WX timeline or SMS. onCreate fills the screen from stored preferences, then registers the
 * WX API. The share button lazily builds a bottom popup whose three rows route back into the same
 * onClick. Each share path reads the "recommendSms" template and replaces its %downloadUrl% and
 * %recommendCode% placeholders with stored values. The WX paths wrap that text in a webpage
 * message that links to the download URL, so initShare must have run before any send or timeline
 * check.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.evrerix.android.qibutingche.util.WXUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class ActivityShare extends BaseActivity implements View.OnClickListener {
	private TextView btn_back;
	private TextView btn_friends;
	private TextView text_code_descript;
	private TextView text_code;
	private PopupWindow menuPopMenu;
	private View view;
	RelativeLayout rl_wx;
	RelativeLayout rl_wx_pyq;
	RelativeLayout rl_dx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		mMyApplication.addActivity(this);
		init();
		// 初始化微信分享
		initShare();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void init() {
		// 界面基本信息初始化
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.app_share);
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		text_code_descript = (TextView) findViewById(R.id.text_code_descript);
		text_code = (TextView) findViewById(R.id.text_code);
		btn_friends = (TextView) findViewById(R.id.btn_friends);
		// The amount is stored as a float and joined through Float.toString, so a stored 5 shows
		// as "¥5.0元".
		text_code_descript.setText("当您的好友使用此推荐码时，你们都将获得¥"
				+ SharedPreferencesUtil
						.getFloat(mMyApplication, "recommendAmount") + "元");
		text_code.setText(SharedPreferencesUtil.getString(
				getApplicationContext(), "recommendCode"));

		btn_friends.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_friends:
			showShareMenu();
			break;
		case R.id.btn_back:
			finish();
			break;
		// The popup rows share this listener, so these cases can only fire after showShareMenu has
		// inflated the rows and attached the listener.
		case R.id.rl_wx:
			String sms_wx = SharedPreferencesUtil.getString(mMyApplication,
					"recommendSms");
			// replace substitutes every occurrence of a placeholder, so a template "code
			// %recommendCode%" with stored code "AB12" becomes "code AB12".
			sms_wx = sms_wx.replace(
					"%downloadUrl%",
					SharedPreferencesUtil.getString(mMyApplication,
							"downloadUrl"));
			sms_wx = sms_wx.replace("%recommendCode%", SharedPreferencesUtil.getString(
					mMyApplication, "recommendCode"));
            // The title is empty, so the filled template travels as the description and the link
            // itself is the download URL.
            sendMsgToWX(SharedPreferencesUtil.getString(mMyApplication,
							"downloadUrl"), "", sms_wx, SendMessageToWX.Req.WXSceneSession);
			break;
		case R.id.rl_wx_pyq:
			// When the client's API level is below TIMELINE_SUPPORTED_VERSION, the check shows an
			// error and nothing is sent.
			if (checkIsSupportWXTimeline()) {
				String smsg_pyq = SharedPreferencesUtil.getString(mMyApplication,
						"recommendSms");
				smsg_pyq = smsg_pyq.replace(
						"%downloadUrl%",
						SharedPreferencesUtil.getString(mMyApplication,
								"downloadUrl"));
				smsg_pyq = smsg_pyq.replace("%recommendCode%",
						SharedPreferencesUtil.getString(mMyApplication,
								"recommendCode"));
                sendMsgToWX(SharedPreferencesUtil.getString(mMyApplication,
								"downloadUrl"), "", smsg_pyq, SendMessageToWX.Req.WXSceneTimeline);
			}
			break;
		case R.id.rl_dx:
			// 使用短信接口
			Uri smsToUri = Uri.parse("smsto:");
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			sendIntent
					.putExtra(
							"sms_body",
							SharedPreferencesUtil.getString(mMyApplication,
									"recommendSms").replace("%downloadUrl%",
									SharedPreferencesUtil.getString(mMyApplication, "downloadUrl")).replace(
									"%recommendCode%", SharedPreferencesUtil.getString(mMyApplication, "recommendCode")));
			startActivity(sendIntent);
			break;

		default:
			break;
		}
	}

	public void showShareMenu() {
		// The popup is built once and kept, so later taps only reshow the same window and rows.
		if (menuPopMenu == null) {
			view = View.inflate(this, R.layout.layout_share_popwindow, null);
			rl_wx = (RelativeLayout) view.findViewById(R.id.rl_wx);
			rl_wx_pyq = (RelativeLayout) view.findViewById(R.id.rl_wx_pyq);
			rl_dx = (RelativeLayout) view.findViewById(R.id.rl_dx);
			rl_wx.setOnClickListener(this);
			rl_wx_pyq.setOnClickListener(this);
			rl_dx.setOnClickListener(this);
			menuPopMenu = new PopupWindow(this);
			menuPopMenu.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			menuPopMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			// A background drawable together with focusable and outside-touchable lets a touch
			// outside the popup, or the back key, dismiss it.
			menuPopMenu.setBackgroundDrawable(new BitmapDrawable());
			menuPopMenu.setFocusable(true);
			menuPopMenu.setOutsideTouchable(true);
			menuPopMenu.setContentView(view);
		}
		// This guard keeps a second tap from calling showAtLocation on a popup that is already
		// showing.
		if (!menuPopMenu.isShowing()) {
			menuPopMenu.showAtLocation(btn_friends, Gravity.BOTTOM, 0, 0);
			menuPopMenu.update();
		}

	}

	/**
	 * checkIsSupportWXTimeline compares the client's getWXAppSupportAPI value against this minimum
	 * before any timeline share.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private IWXAPI wx_api;
	private static final int THUMB_SIZE = 150;

	public void initShare() {
		// 初始化微信api
		wx_api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID, true);
		// The app id is registered with the client here, once per activity, before any sendReq
		// call.
		wx_api.registerApp(MyApplication.WX_APP_ID);
	}

	public boolean checkIsSupportWXTimeline() {
		boolean is_support;
		int wxSdkVersion = wx_api.getWXAppSupportAPI();
		if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
			is_support = false;
			showMsgErro("当前的微信版本不支持");
		} else
			is_support = true;
		return is_support;
	}

	/**
	 * The id is the type followed by the millisecond clock, e.g. "webpage" plus the digits of
	 * currentTimeMillis; a null type gives the digits alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public void sendMsgToWX(String url, String title, String description,
			int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon);
		// The thumbnail is always the app icon, decoded and turned into bytes through WXUtil.
		msg.thumbData = WXUtil.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = scene;
		// The request is handed to the WX client; its return value is not checked here.
		wx_api.sendReq(req);
	}

}
