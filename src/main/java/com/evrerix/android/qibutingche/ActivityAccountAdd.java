/*
 * A screen for binding a payment account. It collects a real name, an ID number, a card number, a
 * phone number and an SMS code. The SMS button posts the phone number, and a non-empty reply
 * starts a 60-second countdown that keeps the button disabled. Changing the phone number clears
 * the code. On submit, the fields are checked one at a time, then posted with the type chosen in
 * the spinner. A JSON reply becomes an AccountAddSuccessEvent on EventBus, and the screen
 * finishes. onDestroy cancels any running countdown.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.event.AccountAddSuccessEvent;
import com.evrerix.android.qibutingche.util.CheckIdCard;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccountAdd extends BaseActivity implements View.OnClickListener {
	private TextView title;
	private TextView btn_back;
	EditText input_name, input_sfz, input_card, input_phone;
	CheckBox checkbox_protocol;
	Spinner spinner_pay_account;
	TextView btn_submit, text_protocol;
	private TextView text_bank_support;
	/**
	 * Backs the spinner; initView adds a single unionpay entry, so the spinner offers exactly one
	 * choice.
	 */
	private ArrayList<AccountBean> AccountBeanList = new ArrayList<AccountBean>();
	/**
	 * Filled by onItemSelected and sent as "type"; it stays empty until the spinner reports a
	 * selection.
	 */
	String selectedType = "";
	private CommonAdapter<AccountBean> mCommonAdapterAccount;
    private EditText input_code;
	private TextView btn_get_code;
	/**
	 * Created only after a successful SMS-code reply, so it may still be null when onDestroy runs,
	 * hence the null check there.
	 */
	private CountDownTimer mCountDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the application; onDestroy removes it again, so the two calls must stay
		// paired.
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_add_account);
		initView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mMyApplication.removeActivity(this);
	}

	public void initView() {
		/* 页头 */
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.title_add_account);

		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		input_code = (EditText) findViewById(R.id.input_code);
		
		btn_get_code = (TextView) findViewById(R.id.btn_get_code);
		btn_get_code.setOnClickListener(this);
		
		input_name = (EditText) findViewById(R.id.input_name);
		input_sfz = (EditText) findViewById(R.id.input_sfz);
		spinner_pay_account = (Spinner) findViewById(R.id.spinner_pay_account);
		text_bank_support = (TextView) findViewById(R.id.text_bank_support);
		text_bank_support.setOnClickListener(this);
		input_card = (EditText) findViewById(R.id.input_card);
		input_phone = (EditText) findViewById(R.id.input_phone);
		btn_submit = (TextView) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		
		input_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the phone number empties the code, so a code typed for an earlier
				// number is never submitted with a new one.
				input_code.setText("");
			}
		});
		
		// Its type "unionpay" picks the icon in convert and becomes selectedType when the spinner
		// selects position 0.
		AccountBean yl = new AccountBean();
		yl.setType("unionpay");
		yl.setAccount("银联");
		AccountBeanList.add(yl);

		mCommonAdapterAccount = new CommonAdapter<AccountBean>(
				ActivityAccountAdd.this, AccountBeanList,
				R.layout.layout_listview_item_account) {
			@Override
			public void convert(ViewHolder helper, AccountBean item) {
				// Only alipay and unionpay get an icon; any other type keeps whatever icon the row
				// had, while the account text is still set.
				if (item.getType().equals("alipay")) {
					helper.setImageResourceTextView(R.id.pay_account_type,
							R.drawable.icon_alipay);
				} else if (item.getType().equals("unionpay")) {
					helper.setImageResourceTextView(R.id.pay_account_type,
							R.drawable.icon_yl);
				}
				helper.setText(R.id.pay_account, item.getAccount());
			}
		};
		spinner_pay_account.setAdapter(mCommonAdapterAccount);

		spinner_pay_account
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						AccountBean account = mCommonAdapterAccount
								.getItem(position);
						selectedType = account.getType();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

		checkbox_protocol = (CheckBox) findViewById(R.id.checkbox_protocol);
		text_protocol = (TextView) findViewById(R.id.text_protocol);
		text_protocol.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// The event is posted with no id, account or type set, so listeners are notified even
			// though nothing was bound.
			EventBus.getDefault().post(new AccountAddSuccessEvent());
			finish();
			break;
		case R.id.btn_submit:
			// Each check shows one message and breaks out of the switch, so only the first failing
			// field is reported and no request is sent.
			if (input_name.getText().toString().trim().length() <= 0) {
				showMsgErro("请输入您的真实姓名");
				break;
			}
			
			// IDCardValidate returns an empty string for a valid number and a message otherwise.
			// A ParseException counts as an invalid number.
			String result = "";
			try {
				result = CheckIdCard.IDCardValidate(input_sfz.getText().toString().trim());
			} catch (ParseException e) {
				e.printStackTrace();
				result = "请输入正确的身份证号码";
			}
			// A non-empty result is either the validator's own message or the fallback set in the
			// catch.
			if(result.length()>0){
				showMsgErro(result);
				break;
			}
			

			// The card number is only required to be non-empty after trimming; its format is not
			// checked here.
			if (input_card.getText().toString().trim().length() <= 0) {
				showMsgErro("请输入正确的银行卡号码");
				break;
			}

			if (!MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
				showMsgErro("请输入正确的手机号码");
				break;
			}
			
			// The code must be exactly four characters after trimming: " 1234 " passes, while
			// "123" or "12345" is rejected.
			if (input_code.getText().toString().trim().length() !=4) {
				showMsgErro("请输入正确的短信验证码");
				break;
			}

			if (!checkbox_protocol.isChecked()) {
				showMsgErro("请确认并勾选支付协议");
				break;
			}
			// The dialog is closed by whichever listener Volley calls, responseListenerBind or
			// errorListener.
			showProgressDialog("");
			// 向服务器提交
			HashMap<String, String> bind = new HashMap<String, String>();
			bind.put("name", input_name.getText().toString().trim());
			bind.put("identity", input_sfz.getText().toString().trim());
			bind.put("tel", input_phone.getText().toString().trim());
			bind.put("account", input_card.getText().toString().trim());
			bind.put("type", selectedType);
			// The member id comes from shared preferences; the server receives it with the other
			// fields and the http key.
			bind.put("memberId", SharedPreferencesUtil.getString(mMyApplication,
					mMyApplication.SharedPreferences_Key_memberId));
			bind.put("code", input_code.getText().toString().trim());
			bind.put("key", mMyApplication.http_key);
			httpRequestForPost(bind, mMyApplication.app_server_add_account,
					mMyApplication.app_server_add_account, responseListenerBind(),
					errorListener());
			break;
		case R.id.text_protocol:
			// 打开协议
			Intent toActivityAbout = new Intent(mMyApplication,
					ActivityAbout.class);
			toActivityAbout.putExtra("title", "协议");
			// ActivityAbout receives a title and a URL read from shared preferences under
			// "authorizedAgreementUrl".
			toActivityAbout.putExtra("url", SharedPreferencesUtil.getString(
					mMyApplication, "authorizedAgreementUrl"));
			startActivity(toActivityAbout);
			break;
		case R.id.text_bank_support:
			// 打开支持的银行列表
			Intent toActivityAboutForBankSupport = new Intent(mMyApplication,
					ActivityAbout.class);
			toActivityAboutForBankSupport.putExtra("title", "支持的银行");
			toActivityAboutForBankSupport.putExtra("url",
					SharedPreferencesUtil.getString(mMyApplication, "bankUrl"));
			startActivity(toActivityAboutForBankSupport);
			break;
		case R.id.btn_get_code:
			// Uses the same MatcherUtil check as submit, so no code request goes out for a number
			// that submit would refuse.
			if (MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
				showProgressDialog("");
				HashMap<String, String> register = new HashMap<String, String>();
				register.put("tel", input_phone.getText().toString().trim());
				register.put("id", SharedPreferencesUtil.getString(mMyApplication, "memberId"));
				register.put("key", mMyApplication.http_key);
			    httpRequestForPost(register, mMyApplication.app_server_sms_code,
			    		mMyApplication.app_server_sms_code, responseListenerGetSmsCode(),
					errorListener());
			} else {
				showMsgErro("请填写正确的手机号码");
			}
			break;
		default:
			break;
		}
	}
	
	public Response.Listener<String> responseListenerBind() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				// A reply counts only if it is non-empty and not "[]"; it must then parse as a
				// JSON object, otherwise "绑定失败" is shown.
				if (response != null & !response.equals("")
						& !response.equals("[]")) {
					LogUtil.Log(response);
					JSONObject result;
					try {
						result = new JSONObject(response);
						AccountAddSuccessEvent aase = new AccountAddSuccessEvent();
						// optString returns "" for missing keys, so the event can carry empty
						// fields instead of failing.
						aase.setId(result.optString("id"));
						aase.setAccount(result.optString("account"));
						aase.setType(result.optString("type"));
						// The event is posted before finish so a listening screen can show the new
						// account as soon as this one closes.
						EventBus.getDefault().post(aase);
						showMsgForSuccess("绑定成功");
						finish();
					} catch (JSONException e) {
						showMsgErro("绑定失败");
					}
				} else {
					showMsgErro("绑定失败");
				}
			}
		};
	}
	
	public Response.Listener<String> responseListenerGetSmsCode() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				if (response != null & !response.equals("")
						& !response.equals("[]")) {
					LogUtil.Log(response);
					showMsgForSuccess("验证码已下发，请注意查收");
					// 60000 ms total with 1000 ms ticks; onTick shows whole seconds by integer
					// division, e.g. 42300 ms left displays "重新发送(42)".
					mCountDownTimer = new MyCountDownTimerRengou(60000, 1000, btn_get_code)
					.start();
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
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null) {
					showMsgErro(ErroUtil.Log(networkResponse));
				} else {
					showMsgErro("未知错误");
				}
			}
		};
	}
	
	/**
	 * Drives the SMS button label. The constructor disables the view, onTick writes the remaining
	 * seconds and onFinish re-enables it and restores "获取验证码".
	 */
	class MyCountDownTimerRengou extends CountDownTimer {
		private TextView tv;

		public MyCountDownTimerRengou(long millisInFuture,
				long countDownInterval, TextView tv) {
			super(millisInFuture, countDownInterval);
			this.tv = tv;
			// Disabling on construction blocks a second code request as soon as the timer is
			// created, before the first tick.
			tv.setEnabled(false);
		}

		public void onFinish() {
			tv.setEnabled(true);
			tv.setText("获取验证码");
		}

		public void onTick(long millisUntilFinished) {
			LogUtil.Log(millisUntilFinished + "");
			tv.setText("重新发送(" + millisUntilFinished / 1000 + ")");
		}
	}
}
