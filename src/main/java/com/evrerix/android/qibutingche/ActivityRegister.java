/*
 * Phone-number sign-up screen with two steps. The get-code button checks the phone and plate, then
 * posts them with an optional recommend code and the app key; a non-empty reply starts a 60-second
 * countdown that locks the button. The register button checks the phone, a 4-character code and
 * the plate, then posts the phone and code to the login endpoint. A JSON reply is saved field by
 * field in shared preferences, a sticky GetuiEvent is posted, the main and add-account screens are
 * opened, and this screen finishes. The timer mc is shared between the code listener and
 * onDestroy.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.event.GetuiEvent;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends BaseActivity implements
		View.OnClickListener {
	private EditText input_phone;
	private EditText input_car_no;
	private EditText input_code;
	private TextView btn_get_code;
	private EditText input_recommend_code;
	private TextView btn_register;
	TextView btn_back;
	/**
	 * Null until the first successful code request, then holds the running countdown.
	 */
	private MyCountDownTimerRengou mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_register);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops later ticks from writing to the button after the screen is gone.
		if (mc != null)
			mc.cancel();
		mMyApplication.removeActivity(this);
	}

	public void init() {
		((TextView) findViewById(R.id.title)).setText("注册");
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.INVISIBLE);
		input_phone = (EditText) findViewById(R.id.input_phone);
		input_car_no = (EditText) findViewById(R.id.input_car_no);
		input_code = (EditText) findViewById(R.id.input_code);
		btn_get_code = (TextView) findViewById(R.id.btn_get_code);
		input_recommend_code = (EditText) findViewById(R.id.input_recommend_code);
		btn_register = (TextView) findViewById(R.id.btn_register);
		((TextView) findViewById(R.id.title)).setText(R.string.login);
		btn_get_code.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_code:
			// Checks run in order and stop at the first failure; that failure shows a message and
			// sends nothing.
			if (!MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
				showMsgErro("请填写正确的手机号码");
				break;
			}
			
			if (!MatcherUtil.isCarNo(input_car_no.getText().toString().trim())) {
				showMsgErro("请填写正确的车牌号码");
				break;
			}

			showProgressDialog("");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tel", input_phone.getText().toString().trim());
			params.put("carNo", input_car_no.getText().toString().trim());
			// The recommend code is sent only when it is non-blank after trimming.
			if (input_recommend_code.getText().toString().trim().length() > 0) {
				params.put("recommendCode", input_recommend_code.getText().toString().trim());
			}
			params.put("key", mMyApplication.http_key);
			// The progress dialog opened above is closed by whichever listener runs.
			httpRequestForPost(params, mMyApplication.app_server_register,
					mMyApplication.app_server_register,
					responseListenerRegister(), errorListener());
			break;
		case R.id.btn_register:
			if (!MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
				showMsgErro("请填写正确的手机号码");
				break;
			}
			// Only the length is checked: "1234" passes, while "123" or "12345" is rejected.
			if (input_code.getText().toString().trim().length() != 4) {
				showMsgErro("请填写正确的验证码");
				break;
			}
			if (!MatcherUtil.isCarNo(input_car_no.getText().toString().trim())) {
				showMsgErro("请填写正确的车牌号码");
				break;
			}

			showProgressDialog("");
			// Only the phone, code and key are sent. The plate is checked above but is not
			// included.
			HashMap<String, String> loginParams = new HashMap<String, String>();
			loginParams.put("tel", input_phone.getText().toString().trim());
			loginParams.put("code", input_code.getText().toString().trim());
			loginParams.put("key", mMyApplication.http_key);
			httpRequestForPost(loginParams, mMyApplication.app_server_login,
					mMyApplication.app_server_login,
					responseListenerLogin(), errorListener());
			break;
		}

	}

	public Response.Listener<String> responseListenerRegister() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				closeDialog();
				// An empty reply or "[]" shows nothing and starts no timer.
				if (response != null && !response.equals("") && !response.equals("[]")) {
					LogUtil.Log(response);
					showMsgForSuccess("验证码已下发，请注意查收");
					// Runs 60000 ms with 1000 ms ticks. The constructor disables the button, so no
					// new request can start until onFinish. With 45500 ms left, the label reads
					// 45.
					mc = new MyCountDownTimerRengou(60000, 1000, btn_get_code);
					mc.start();
				} 
			}
		};
	}

	// 登录响应监听器
	public Response.Listener<String> responseListenerLogin() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				// As with the code request, an empty reply or "[]" leaves the screen unchanged
				// with no message.
				if (response != null && !response.equals("") && !response.equals("[]")) {
					LogUtil.Log(response);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
				        // optString gives "" for a missing key, so absent fields are saved as
				        // empty strings.
				        String memberId = jsonObject.optString("id");
						SharedPreferencesUtil.saveString(mMyApplication,
								"memberId", memberId);
						String tel = jsonObject.optString("tel");
						SharedPreferencesUtil.saveString(mMyApplication, "tel",
								tel);
						String carNo = jsonObject.optString("carNo");
						SharedPreferencesUtil.saveString(mMyApplication,
								"carNo", carNo);
						String real_name = jsonObject.optString("name");
						SharedPreferencesUtil.saveString(mMyApplication,
								"real_name", real_name);
                        String icon = jsonObject.optString("icon");
						SharedPreferencesUtil.saveString(mMyApplication,
								"icon", icon);
                        String email = jsonObject.optString("email");
						SharedPreferencesUtil.saveString(mMyApplication,
								"email", email);
						String recommendCode = jsonObject.optString("recommendCode");
						SharedPreferencesUtil.saveString(mMyApplication,
								"recommendCode", recommendCode);
						String recommenderId = jsonObject.optString("recommenderId");
						SharedPreferencesUtil.saveString(mMyApplication,
								"recommenderId", recommenderId);
						
						// The main screen opens first, then the sticky event is posted, so
						// subscribers that register later still receive it. The add-account screen
						// then opens on top, and this screen finishes.
						Intent toMain = new Intent(ActivityRegister.this, MainActivity.class);
						startActivity(toMain);
						GetuiEvent mGetuiEvent = new GetuiEvent();
						EventBus.getDefault().postSticky(mGetuiEvent);
						
						Intent toActivityAccountAddForRegister = new Intent(
								mMyApplication, ActivityAccountAddForRegister.class);
						startActivity(toActivityAccountAddForRegister);
						
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
						showMsgErro("注册失败");
					}
				}
			}
		};
	}

	/**
	 * Used by both requests. It always closes the progress dialog first.
	 */
	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeDialog();
				NetworkResponse networkResponse = error.networkResponse;
				// A present networkResponse means the server answered with an error, and ErroUtil
				// turns it into the message. Without one, no reply arrived at all.
				if (networkResponse != null) {
					showMsgErro(ErroUtil.Log(networkResponse));
				} else {
					showMsgErro("当前网络不可用");
				}
			}
		};
	}
	
	// 验证码计时器
	class MyCountDownTimerRengou extends CountDownTimer {

		private TextView tv;

		/**
		 * The view is disabled at construction, before start is called.
		 */
		public MyCountDownTimerRengou(long millisInFuture,
				long countDownInterval, TextView tv) {
			super(millisInFuture, countDownInterval);
			this.tv = tv;
			tv.setEnabled(false);
		}

		@Override
		public void onFinish() {
			// Re-enables the button and restores its label, so another code can be requested.
			tv.setEnabled(true);
			tv.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			LogUtil.Log(millisUntilFinished + "");
			// Integer division drops the fraction, so 59999 ms shows 59.
			tv.setText("重新发送(" + millisUntilFinished / 1000 + ")");
		}

	}
	
}
