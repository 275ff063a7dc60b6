/*
 * Lets the user pick the kind of payment account to add. Each row opens its binding activity and
 * closes this screen. Each description label opens ActivityAbout with a title and a URL. The text
 * and URL of each label come from a stored preference in "description#url" form, and a label
 * without a URL is disabled. During initView a POST asks for the member's unionpay, alipay and
 * weixin accounts with status 0. The response fills AccountBeanList and sets hasAlipay, which
 * blocks a second Alipay binding.
 */
package com.evrerix.android.qibutingche;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.util.AppInstallCheck;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccountTypeSelect extends BaseActivity implements View.OnClickListener{
	private TextView title,btn_back;
	TextView text_pay_xyk_descript,text_pay_yl_descript,text_pay_alipay_descript,text_pay_wechat_descript;
	private LinearLayout ll_account_xyk,ll_account_yl,ll_account_alipay,ll_account_wechat;
	/**
	 * Holds the accounts from the last response that parsed; only responseListenerAccount writes
	 * it.
	 */
	private ArrayList<AccountBean> AccountBeanList = new ArrayList<AccountBean>();
	/**
	 * Stays false until a response lists an alipay account, and it also stays false when the
	 * request fails, so the Alipay row's check depends on the request having completed.
	 */
	boolean hasAlipay=false;
	

	String pay_xyk_descript ="";
	String pay_xyk_url ="";
	String pay_yl_descript ="";
	String pay_yl_url ="";
	String pay_alipay_descript ="";
	String pay_alipay_url ="";
	String pay_wechat_descript ="";
	String pay_wechat_url ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_account_type_select);
		initView();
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
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		ll_account_xyk=(LinearLayout)findViewById(R.id.ll_account_xyk);
		ll_account_yl=(LinearLayout)findViewById(R.id.ll_account_yl);
		ll_account_alipay=(LinearLayout)findViewById(R.id.ll_account_alipay);
		ll_account_wechat=(LinearLayout)findViewById(R.id.ll_account_wechat);
		ll_account_xyk.setOnClickListener(this);
		ll_account_yl.setOnClickListener(this);
		ll_account_alipay.setOnClickListener(this);
		ll_account_wechat.setOnClickListener(this);
		
		text_pay_xyk_descript = (TextView) findViewById(R.id.text_pay_xyk_descript);
		text_pay_yl_descript  = (TextView) findViewById(R.id.text_pay_yl_descript);
		text_pay_alipay_descript  = (TextView) findViewById(R.id.text_pay_alipay_descript);
		text_pay_wechat_descript  = (TextView) findViewById(R.id.text_pay_wechat_descript);
		text_pay_xyk_descript.setOnClickListener(this);
		text_pay_yl_descript.setOnClickListener(this);
		text_pay_alipay_descript.setOnClickListener(this);
		text_pay_wechat_descript.setOnClickListener(this);
		
		
		
		// Each hint is stored as "description#url"
		pay_xyk_descript = SharedPreferencesUtil.getString(mMyApplication,"textUnionpayHint").split("#")[0];
		// Splitting "text#link" gives description "text" and URL "link". A value without '#' gives
		// the whole string as description and a null URL. "text#" also gives null because split
		// drops trailing empty strings. With "a#b#c" the URL is "b" and "c" is ignored.
		pay_xyk_url = SharedPreferencesUtil.getString(mMyApplication,"textUnionpayHint").split("#").length>1?
						(SharedPreferencesUtil.getString(mMyApplication,"textUnionpayHint").split("#")[1]):null;
		text_pay_xyk_descript.setText(pay_xyk_descript);
		// A null or empty URL disables the label, so a tap cannot open ActivityAbout without an
		// address.
		if(pay_xyk_url==null || pay_xyk_url.equals("")){
			text_pay_xyk_descript.setEnabled(false);
		}
		// Same "description#url" parsing as above, applied to the UnionPay authorisation hint.
		pay_yl_descript = SharedPreferencesUtil.getString(mMyApplication,"textUnionAuthPayHint").split("#")[0];
		pay_yl_url = SharedPreferencesUtil.getString(mMyApplication,"textUnionAuthPayHint").split("#").length>1?
				(SharedPreferencesUtil.getString(mMyApplication,"textUnionAuthPayHint").split("#")[1]):null;
		text_pay_yl_descript.setText(pay_yl_descript);
		if(pay_yl_url==null || pay_yl_url.equals("")){
			text_pay_yl_descript.setEnabled(false);
		}
		
		// Same parsing for the Alipay hint.
		pay_alipay_descript = SharedPreferencesUtil.getString(mMyApplication,"textAlipayHint").split("#")[0];
		pay_alipay_url = SharedPreferencesUtil.getString(mMyApplication,"textAlipayHint").split("#").length>1?
				(SharedPreferencesUtil.getString(mMyApplication,"textAlipayHint").split("#")[1]):null;
		text_pay_alipay_descript.setText(pay_alipay_descript);
		if(pay_alipay_url==null || pay_alipay_url.equals("")){
			text_pay_alipay_descript.setEnabled(false);
		}
		// Same parsing for the WeChat hint.
		pay_wechat_descript = SharedPreferencesUtil.getString(mMyApplication,"textWeixinHint").split("#")[0];
		pay_wechat_url = SharedPreferencesUtil.getString(mMyApplication,"textWeixinHint").split("#").length>1?
				(SharedPreferencesUtil.getString(mMyApplication,"textWeixinHint").split("#")[1]):null;
		text_pay_wechat_descript.setText(pay_wechat_descript);
		if(pay_wechat_url==null || pay_wechat_url.equals("")){
			text_pay_wechat_descript.setEnabled(false);
		}
		// Sends the account request once for each creation of the activity, after every view is
		// bound.
		getAccount();
	}

	@Override
	public void onClick(View v) {
		// Account rows start a flow and finish this screen. Description labels start ActivityAbout
		// without finishing, so pressing back there returns here.
		switch (v.getId()) {
		case R.id.ll_account_yl:
			Intent toActivityAccountAddForUnionPay = new Intent(mMyApplication, ActivityAccountAddForUnionPay.class);
			startActivity(toActivityAccountAddForUnionPay);
			finish();
			break;
		case R.id.text_pay_yl_descript:
			Intent toPayYlDescript = new Intent(mMyApplication, ActivityAbout.class);
			toPayYlDescript.putExtra("title","银联");
			toPayYlDescript.putExtra("url",pay_yl_url);
			startActivity(toPayYlDescript);
			break;
		case R.id.ll_account_alipay:
			// Relies on hasAlipay from the account response; a tap before that response arrives
			// sees false.
			if (hasAlipay) {
				showAlertDialog("您已经绑定了至少一个支付宝账号，无需再绑定！", null, null, "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}else{
				// Checks for the Alipay app by its package name before the binding activity is
				// started.
				if (AppInstallCheck.isAppInstalled(mActivity, "com.eg.android.AlipayGphone")) {
					Intent toActivityAccountAddForAlipay = new Intent(mMyApplication, ActivityAccountAddForAlipay.class);
					startActivity(toActivityAccountAddForAlipay);
					finish();
				} else {
					showAlertDialog("您的手机还未安装支付宝，请先下载安装后再打开", null, null, "确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					// Returns without finish, so the user stays on this screen after closing the
					// dialog.
					return;
				}
			}
			
			break;
		case R.id.text_pay_alipay_descript:
			Intent toPayAlipayDescript = new Intent(mMyApplication, ActivityAbout.class);
			toPayAlipayDescript.putExtra("title","支付宝");
			toPayAlipayDescript.putExtra("url",pay_alipay_url);
			startActivity(toPayAlipayDescript);
			break;
		case R.id.text_pay_wechat_descript:
			Intent toPayWechatDescript = new Intent(mMyApplication, ActivityAbout.class);
			toPayWechatDescript.putExtra("title","微信");
			toPayWechatDescript.putExtra("url",pay_wechat_url);
			startActivity(toPayWechatDescript);
			break;
		case R.id.ll_account_xyk:
			Intent toActivityAccountAdd = new Intent(mMyApplication, ActivityAccountAdd.class);
			startActivity(toActivityAccountAdd);
			finish();
			break;
		case R.id.text_pay_xyk_descript:
			Intent toPayXykDescript = new Intent(mMyApplication, ActivityAbout.class);
			toPayXykDescript.putExtra("title","信用卡");
			toPayXykDescript.putExtra("url",pay_xyk_url);
			startActivity(toPayXykDescript);
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	public void getAccount(){
		// The progress dialog is closed by both the response listener and the error listener.
		showProgressDialog("");
		
		StringBuilder sb = new StringBuilder();
		sb.append(mMyApplication.app_server_account).append("?");
		sb.append("key").append("=").append(mMyApplication.http_key).append("&");
		sb.append("memberId").append("=")
		.append(SharedPreferencesUtil.getString(mMyApplication,mMyApplication.SharedPreferences_Key_memberId))
		.append("&");
		// Repeating the type parameter asks for three account types in one request; status is
		// fixed at 0.
		sb.append("status").append("=").append("0").append("&");
		sb.append("type").append("=").append("unionpay")
		.append("&").append("type").append("=").append("alipay")
		.append("&").append("type").append("=").append("weixin");
		// Passes the full URL with its query and the bare server address to the base class helper.
		// There is no request body (null).
		httpRequestForPost(null, sb.toString().trim(),
				mMyApplication.app_server_account,
				responseListenerAccount(), errorListener());
	}
	
	public Response.Listener<String> responseListenerAccount() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				try {
					// An empty string or "[]" skips parsing, so AccountBeanList and hasAlipay keep
					// their current values.
					if(response!= null & !response.equals("") & !response.equals("[]")){
						LogUtil.Log(response);
						// A body that is not a JSON array throws here, before clear, so the
						// earlier list and flag are left unchanged.
						JSONArray result = new JSONArray(response);
						// Clearing before filling keeps a second response from duplicating
						// entries.
						AccountBeanList.clear();
						for (int index = 0; index < result.length(); index++) {
							JSONObject mJSONObject = result.optJSONObject(index);
							AccountBean ob = new AccountBean();
							ob.setId(mJSONObject.optString("id"));
							ob.setMemberId(mJSONObject.optString("memberId"));
							ob.setType(mJSONObject.optString("type"));
							ob.setAccount(mJSONObject.optString("account"));
							ob.setTel(mJSONObject.optString("tel"));
							ob.setToken(mJSONObject.optString("token"));
							// optLong and optInt return 0 for missing fields, and optString
							// returns an empty string.
							ob.setCreateTime(mJSONObject.optLong("createTime"));
							ob.setUpdateTime(mJSONObject.optLong("updateTime"));
							ob.setStatus(mJSONObject.optInt("status"));
							ob.setStatusName(mJSONObject.optString("statusName"));
							
							// Any single alipay entry sets the flag; nothing in this listener sets
							// it back to false.
							if (ob.getType().equals("alipay")) {
								hasAlipay = true;
							}
							
							AccountBeanList.add(ob);
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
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
				if (error.networkResponse != null) {
					String msg = ErroUtil.Log(error.networkResponse);
					showMsgErro(msg);
					return;
				} else {
					showMsgErro("当前网络不可用");
					return;
				}
			}
		};
	}
}
