/*
 * Startup screen: sets up push and EventBus, then POSTs the device id, package name and version
 * code to the token endpoint. A non-empty token response is copied field by field into
 * SharedPreferences, the key also into http_key, and the start picture is requested into
 * image_start. If a memberId is already stored, a second POST refreshes the member profile. A
 * StartImageEvent reporting completion posts message 1 to mHandler three seconds later. The
 * handler compares the installed version with the server version, offers an upgrade that is forced
 * below validVersion, and otherwise shows the guide pages on first run or opens MainActivity.
 */
package com.evrerix.android.qibutingche;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.FragmentGuideAdapte;
import com.evrerix.android.qibutingche.event.DownloadApkEvent;
import com.evrerix.android.qibutingche.event.GuideBtnEvent;
import com.evrerix.android.qibutingche.event.StartImageEvent;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.igexin.sdk.PushManager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStart extends BaseFragmentActivity {

	private LinearLayout ll_start;
	private RelativeLayout rl_guide;
	private ImageView image_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化消息推送
		PushManager.getInstance().initialize(this.getApplicationContext());
		// Registration happens before init starts any work, so events posted while init runs can
		// reach the onEventMainThread handlers, which EventBus delivers on the main thread.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_start);
		mMyApplication.addActivity(this);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending messages stops a delayed message 1 from opening dialogs or starting
		// MainActivity after this activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		EventBus.getDefault().unregister(this);
		mMyApplication.removeActivity(this);

	}

	/**
	 * 初始化
	 **/
	public void init() {
		ll_start = (LinearLayout) findViewById(R.id.ll_start);
		image_start = (ImageView) findViewById(R.id.image_start);
		rl_guide = (RelativeLayout) findViewById(R.id.rl_guide);

		// The guide pager is set up now but stays hidden inside rl_guide until the first-run
		// branch makes rl_guide visible.
		mFragmentGuideAdapte = new FragmentGuideAdapte(
				getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mFragmentGuideAdapte);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		// 获取网络数据
		showProgressDialog("");
		HashMap<String, String> map_parm_token = new HashMap<String, String>();
		map_parm_token.put("deviceId", mMyApplication.getDeviceId_2());
		map_parm_token.put("app", getPackageName());
		// The version code goes out as a string, e.g. 12 becomes "12".
		map_parm_token.put("version", mMyApplication.getVersionCode() + "");
		httpRequestForPost(map_parm_token, mMyApplication.app_server_token,
				mMyApplication.app_server_token, responseListenerToken(),
				errorListener());
	}

	/**
	 * 获取token请求成功监听器
	 */
	public Response.Listener<String> responseListenerToken() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				// A null body, an empty body or "[]" counts as failure and only shows the error
				// message.
				boolean is_success = response != null && !response.equals("")
						&& !response.equals("[]");
				if (is_success) {
					try {
						// 解析Token返回来的值
						JSONObject json_response = new JSONObject(response);
						// The opt getters return defaults for missing fields ("" for strings, 0
						// for numbers), so a missing field overwrites the stored value rather than
						// throwing; only the JSONObject constructor can throw here.
						String key = json_response.optString("key");
						// 保存key
						SharedPreferencesUtil.saveString(mMyApplication,
								"key", key);
						// 获取key，更改完成后重新获得
						mMyApplication.http_key = SharedPreferencesUtil
								.getString(mMyApplication, "key");
						long startDate = json_response.optLong("startDate");
						SharedPreferencesUtil.saveLong(mMyApplication,
								"startDate", startDate);
						long endDate = json_response.optLong("endDate");
						SharedPreferencesUtil.saveLong(mMyApplication,
								"endDate", endDate);
						int bookDayLimit = json_response
								.optInt("bookDayLimit");
						SharedPreferencesUtil.saveInt(mMyApplication,
								"bookDayLimit", bookDayLimit);
						int parkingSize = json_response.optInt("parkingSize");
						SharedPreferencesUtil.saveInt(mMyApplication,
								"parkingSize", parkingSize);
						int parkingRadius = json_response
								.optInt("parkingRadius");
						SharedPreferencesUtil.saveInt(mMyApplication,
								"parkingRadius", parkingRadius);
						int version = json_response.optInt("version");
						SharedPreferencesUtil.saveInt(mMyApplication,
								"version", version);
						int validVersion = json_response
								.optInt("validVersion");
						SharedPreferencesUtil.saveInt(mMyApplication,
								"validVersion", validVersion);
						String versionName = json_response
								.optString("versionName");
						SharedPreferencesUtil.saveString(mMyApplication,
								"versionName", versionName);
						String versionFeature = json_response
								.optString("versionFeature");
						SharedPreferencesUtil.saveString(mMyApplication,
								"versionFeature", versionFeature);
						String apkUrl = json_response.optString("apkUrl");
						SharedPreferencesUtil.saveString(mMyApplication,
								"apkUrl", apkUrl);
						String downloadUrl = json_response
								.optString("downloadUrl");
						SharedPreferencesUtil.saveString(mMyApplication,
								"downloadUrl", downloadUrl);
						String aboutUrl = json_response.optString("aboutUrl");
						SharedPreferencesUtil.saveString(mMyApplication,
								"aboutUrl", aboutUrl);
						String helpUrl = json_response.optString("helpUrl");
						SharedPreferencesUtil.saveString(mMyApplication,
								"helpUrl", helpUrl);
						String recommendSms = json_response
								.optString("recommendSms");
						SharedPreferencesUtil.saveString(mMyApplication,
								"recommendSms", recommendSms);
						// optDouble gives NaN for a missing field, and the float cast keeps NaN,
						// so the share screen would show "NaN" as the amount.
						double recommendAmount = json_response
								.optDouble("recommendAmount");
						SharedPreferencesUtil.saveFloat(mMyApplication,
								"recommendAmount", (float) recommendAmount);
						String authorizedAgreementUrl = json_response
								.optString("authorizedAgreementUrl");
						SharedPreferencesUtil.saveString(mMyApplication,
								"authorizedAgreementUrl",
								authorizedAgreementUrl);
						String startPic = json_response.optString("startPic");
						SharedPreferencesUtil.saveString(mMyApplication,
								"startPic", startPic);
						String defaultCoordinate = json_response
								.optString("defaultCoordinate");
						SharedPreferencesUtil.saveString(mMyApplication,
								"defaultCoordinate", defaultCoordinate);
						String bookHint = json_response.optString("bookHint");
						SharedPreferencesUtil.saveString(mMyApplication,
								"bookHint", bookHint);
						int defaultZoom = json_response.optInt("defaultZoom");
						SharedPreferencesUtil.saveInt(mMyApplication,
								"defaultZoom", defaultZoom);
						String bankUrl = json_response.optString("bankUrl");
						SharedPreferencesUtil.saveString(mMyApplication,
								"bankUrl", bankUrl);
						String textUnionpayHint = json_response.optString("textUnionpayHint");
						SharedPreferencesUtil.saveString(mMyApplication,
								"textUnionpayHint", textUnionpayHint);
						String textUnionAuthPayHint = json_response.optString("textUnionAuthPayHint");
						SharedPreferencesUtil.saveString(mMyApplication,
								"textUnionAuthPayHint", textUnionAuthPayHint);
						String textAlipayHint = json_response.optString("textAlipayHint");
						SharedPreferencesUtil.saveString(mMyApplication,
								"textAlipayHint", textAlipayHint);
						String textWeixinHint = json_response.optString("textWeixinHint");
						SharedPreferencesUtil.saveString(mMyApplication,
								"textWeixinHint", textWeixinHint);
						String textAlipayBank = json_response.optString("textAlipayBank");
						SharedPreferencesUtil.saveString(mMyApplication,
								"textAlipayBank", textAlipayBank);
						String textAlipayAgreement = json_response.optString("textAlipayAgreement");
						SharedPreferencesUtil.saveString(mMyApplication,
								"textAlipayAgreement", textAlipayAgreement);
						String bindHint = json_response.optString("bindHint");
						SharedPreferencesUtil.saveString(mMyApplication,
								"bindHint", bindHint);
						String textRepayHint = json_response.optString("textRepayHint");
						SharedPreferencesUtil.saveString(mMyApplication,
								"textRepayHint", textRepayHint);
						String adPic = json_response.optString("adPic");
						SharedPreferencesUtil.saveString(mMyApplication,
								"adPic", adPic);
						String adUrl = json_response.optString("adUrl");
						SharedPreferencesUtil.saveString(mMyApplication,
								"adUrl", adUrl);
						double adWidth = json_response.optDouble("adWidth");
						SharedPreferencesUtil.saveFloat(mMyApplication,
								"adWidth", (float) adWidth);
						double adHeight = json_response.optDouble("adHeight");
						SharedPreferencesUtil.saveFloat(mMyApplication,
								"adHeight", (float) adHeight);

						// 请求启动图片
						image_start.setTag(startPic);
						// The start picture URL was stored just above, and the request made here
						// leads to the StartImageEvent that moves startup on.
						MyApplication.IMAGE_CACHE
								.get(startPic, image_start);

						// 获取用户数据（如果是登陆用户）
						if (SharedPreferencesUtil.getString(mMyApplication,
								"memberId").length() > 0) {
							HashMap<String, String> map_parm = new HashMap<String, String>();
							map_parm.put(
									"id",
									SharedPreferencesUtil.getString(
											mMyApplication, "memberId"));
							// This is the key just saved from the token response, so the member
							// request uses the fresh value.
							map_parm.put("key", mMyApplication.http_key);
							httpRequestForPost(map_parm,
									mMyApplication.app_server_member,
									mMyApplication.app_server_member,
									responseListenerMemberInfo(),
									errorListener());
						}
					} catch (JSONException e) {
						e.printStackTrace();
						closeDialog();
						// On a parse failure nothing further is requested and nothing is saved
						// from this response.
						showMsgErro("服务器连接失败，请稍后再试");
					}
				} else {
					closeDialog();
					showMsgErro("服务器连接失败，请稍后再试");
					return;
				}
			}
		};
	}

	/**
	 * 获取用户数据请求成功监听器
	 */
	public Response.Listener<String> responseListenerMemberInfo() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The member request runs after the token dialog was already closed, so this call
				// only makes sure no dialog stays open.
				closeDialog();
				boolean is_success = response != null && !response.equals("")
						&& !response.equals("[]");
				if (is_success) {
					LogUtil.Log(response);
					try {
						// 保存用户信息
						JSONObject json_response = new JSONObject(response);
						// A response without "id" stores an empty memberId, which makes the next
						// start skip the member request.
						String memberId = json_response.optString("id");
						SharedPreferencesUtil.saveString(mMyApplication,
								"memberId", memberId);
						String tel = json_response.optString("tel");
						SharedPreferencesUtil.saveString(mMyApplication,
								"tel", tel);
						String carNo = json_response.optString("carNo");
						SharedPreferencesUtil.saveString(mMyApplication,
								"carNo", carNo);
						String real_name = json_response.optString("name");
						SharedPreferencesUtil.saveString(mMyApplication,
								"real_name", real_name);
						String icon = json_response.optString("icon");
						SharedPreferencesUtil.saveString(mMyApplication,
								"icon", icon);
						String email = json_response.optString("email");
						SharedPreferencesUtil.saveString(mMyApplication,
								"email", email);
						String recommendCode = json_response
								.optString("recommendCode");
						SharedPreferencesUtil.saveString(mMyApplication,
								"recommendCode", recommendCode);
						String recommenderId = json_response
								.optString("recommenderId");
						SharedPreferencesUtil.saveString(mMyApplication,
								"recommenderId", recommenderId);
					} catch (JSONException e) {
						e.printStackTrace();
						closeDialog();
						showMsgErro("用户数据获取失败");
					}
				} else {
					closeDialog();
					showMsgErro("用户数据获取失败");
				}
			}
		};
	}

	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeDialog();
				// networkResponse is null when no HTTP response arrived, such as a timeout or no
				// connection, so only a generic message can be shown.
				NetworkResponse response = error.networkResponse;
				if (response != null)
					showMsgErro(ErroUtil.Log(response));
				else
					showMsgErro("未知错误");
			}
		};
	}

	/**
	 * The 3000 ms delay keeps the loaded start picture on screen for three seconds before message
	 * 1 runs the version check.
	 */
	public void onEventMainThread(StartImageEvent sie) {
		if (sie.isLoadComplete()) {
			LogUtil.Log("正在加载图片");
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessageDelayed(msg, 3000);
		}
	}

	public void onEventMainThread(GuideBtnEvent gbv) {
		// The guide's button ends the start screen; finish keeps back from returning to it.
		Intent toMain = new Intent(ActivityStart.this, MainActivity.class);
		startActivity(toMain);
		finish();
	}

	public void onEventMainThread(DownloadApkEvent dae) {
		// Negative percents are used as signals: -1 means cancel and -2 means failure;
		// non-negative progress values are not handled here.
		if (dae.getPercent() == -1)
			showMsgErro("取消更新");
		else if (dae.getPercent() == -2)
			showMsgErro("取消失败");
		// A cancelled or failed download closes the progress and offers the upgrade again, whose
		// second button goes on into the app or exits.
		if (dae.getPercent() < 0) {
			closeDialog();
			mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 监听返回键，退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the whole app rather than only this screen; returning true also consumes
		// every other key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			mMyApplication.closeApp();
		return true;
	}

	/**
	 * These three are assigned in init and kept so the pager and indicator stay bound for the
	 * guide pages.
	 */
	FragmentGuideAdapte mFragmentGuideAdapte;
	ViewPager mPager;
	PageIndicator mIndicator;

	/**
	 * 启动前的缓冲操作
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Only message 1 is acted on; it comes both from the delayed start-picture timer and
			// from a cancelled or failed download.
			if (msg.what == 1) {
				// An upgrade is offered only when the installed code is below the stored
				// "version". For example, installed 10 and version 12: validVersion 11 forces the
				// upgrade ("退出应用"), while validVersion 10 makes it optional ("取消").
				if (mMyApplication.getVersionCode() < SharedPreferencesUtil
						.getInt(mMyApplication, "version")) {
					final int validVersion = SharedPreferencesUtil.getInt(
							mMyApplication, "validVersion");
					showAlertDialog(
							"版本升级：\n"
									+ SharedPreferencesUtil.getString(
											mMyApplication, "versionFeature"),
							"我要升级", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									// 确定升级
									dialog.dismiss();
									// 下载apk
									showProgressDialog("正在下载更新文件");
									// 请求apk
									Intent intent = new Intent(
											"com.evrerix.android.qibutingche.service.ApkDownLoadService");
									// setPackage limits the action-based service intent to this
									// app's own package, which recent Android versions require for
									// startService.
									intent.setPackage(getPackageName());
									Bundle bundle = new Bundle();
									bundle.putString(
											"url",
											SharedPreferencesUtil.getString(
													mMyApplication, "apkUrl"));
									intent.putExtras(bundle);
									startService(intent);
								}
							},
							mMyApplication.getVersionCode() < validVersion ? "退出应用"
									: "取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();
									// 取消升级
									// 检查当前版本
									if (mMyApplication.getVersionCode() < validVersion)
										// 如果不能取消 - 退出
										mMyApplication.closeApp();
									else {
										// 不更新将进入app，判断是否第一次运行app
										if (SharedPreferencesUtil
												.getBooleanForAPP(
														mMyApplication,
														"isFristOpen")) {
											// 第一次运行app - 显示引导页
											ll_start.setVisibility(View.GONE);
											// The first-run flag is cleared right after the guide
											// is shown, so the next start goes straight to
											// MainActivity; the guide itself is left through
											// GuideBtnEvent.
											rl_guide.setVisibility(View.VISIBLE);
											SharedPreferencesUtil
													.saveBooleanForAPP(
															mMyApplication,
															"isFristOpen",
															false);
										} else {
											// 已经不是第一次运行app - 进入主流程
											Intent toMain = new Intent(
													ActivityStart.this,
													MainActivity.class);
											// Finishing here drops the start screen from the back
											// stack before the main flow begins.
											startActivity(toMain);
											finish();
										}
									}
								}
							});
				} else {
					// 检查当前版本无需更新
					// 判断是否第一次运行app
					if (SharedPreferencesUtil.getBooleanForAPP(mMyApplication,
							"isFristOpen")) {
						// 第一次运行app - 显示引导页
						ll_start.setVisibility(View.GONE);
						// This is the same first-run branch as the optional-upgrade cancel path,
						// reached when no upgrade is pending.
						rl_guide.setVisibility(View.VISIBLE);
						SharedPreferencesUtil.saveBooleanForAPP(mMyApplication,
								"isFristOpen", false);
					} else {
						// 进入主流程
						Intent toMain = new Intent(ActivityStart.this,
								MainActivity.class);
						// finish removes this screen, so back from MainActivity does not return to
						// the start picture.
						startActivity(toMain);
						finish();
					}
				}

			}
		};
	};
}
