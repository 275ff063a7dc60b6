/*
 * Lets a user bind a card account: they enter name, ID number, phone, card number, SMS code and
 * account type, then the form is posted through the hosting ActivityAccountAddForRegister. An SMS
 * code request starts a 60-second countdown that keeps the code button disabled. A successful bind
 * broadcasts an AccountAddSuccessEvent on EventBus, opens ActivityRegisterSuccess and finishes the
 * host. Failures from either request show a message from the shared error listener.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.event.AccountAddSuccessEvent;
import com.evrerix.android.qibutingche.fragment.BaseFragment;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAccountAddXyk extends BaseFragment implements View.OnClickListener {

	private EditText input_code;
	private TextView btn_get_code;
	EditText input_name;
	EditText input_sfz;
	private TextView text_bank_support;
	EditText input_card;
	EditText input_phone;
	Spinner spinner_pay_account;
	private CommonAdapter<AccountBean> mCommonAdapterAccount;
	CheckBox checkbox_protocol;
    TextView text_protocol;
    
	TextView btn_submit;

	/**
	 * Backs the spinner adapter; initView adds its one entry.
	 */
	private ArrayList<AccountBean> AccountBeanList = new ArrayList<AccountBean>();
	/**
	 * Type of the entry the spinner last reported as selected; it stays empty until a selection is
	 * reported and is sent as the bind "type".
	 */
	String selectedType = "";
	/**
	 * Set only after a successful SMS request, so it is null until then.
	 */
	private CountDownTimer mCountDownTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_account_add_xyk, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks that would otherwise keep writing to btn_get_code after
		// the fragment is gone.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	public void initView(View view) {
		input_code = (EditText) view.findViewById(R.id.input_code);
		btn_get_code = (TextView) view.findViewById(R.id.btn_get_code);
		btn_get_code.setOnClickListener(this);
		input_name = (EditText) view.findViewById(R.id.input_name);
		input_sfz = (EditText) view.findViewById(R.id.input_sfz);
		spinner_pay_account = (Spinner) view.findViewById(R.id.spinner_pay_account);
		text_bank_support = (TextView) view.findViewById(R.id.text_bank_support);
		text_bank_support.setOnClickListener(this);
		input_card = (EditText) view.findViewById(R.id.input_card);
		input_phone = (EditText) view.findViewById(R.id.input_phone);
		// The phone is prefilled from preferences before the watcher is attached, so this initial
		// fill does not clear input_code.
		input_phone.setText(SharedPreferencesUtil.getString(app, "tel"));
		
		btn_submit = (TextView) view.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		input_phone.addTextChangedListener(new TextWatcher(){   
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {    
            }  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {   
            }  
            @Override  
            public void afterTextChanged(Editable s) {   
                // Any edit to the phone clears the entered code, so a code sent to one number is
                // not submitted with another.
                input_code.setText("");
            }
         });
		 
		// The spinner offers a single unionpay entry labelled 银联信用卡 (UnionPay credit card).
		AccountBean yl = new AccountBean();
		yl.setType("unionpay");
		yl.setAccount("银联信用卡");
		AccountBeanList.add(yl);
		
		mCommonAdapterAccount = new CommonAdapter<AccountBean>(getActivity(), AccountBeanList, R.layout.layout_listview_item_account) {

			@Override
			public void convert(ViewHolder helper, AccountBean item) {
				// Only "alipay" and "unionpay" get an icon; any other type gets just its account
				// text.
				if(item.getType().equals("alipay")){
					helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_alipay);
				}else if(item.getType().equals("unionpay")){
					helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_yl);
				}
				helper.setText(R.id.pay_account, item.getAccount());
			}
		};
		spinner_pay_account.setAdapter(mCommonAdapterAccount);
		spinner_pay_account.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reads the type from the adapter's item at the chosen position.
				selectedType = mCommonAdapterAccount.getItem(position).getType();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		checkbox_protocol = (CheckBox) view.findViewById(R.id.checkbox_protocol);
		text_protocol = (TextView) view.findViewById(R.id.text_protocol);
		// The protocol text comes from the "bindHint" preference.
		text_protocol.setText(SharedPreferencesUtil.getString(app, "bindHint"));
		text_protocol.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			// Only a blank card number is rejected. The form is then sent to the bind request.
			if(input_card.getText().toString().trim().length() > 0){
				((ActivityAccountAddForRegister)getActivity()).showProgressDialog("");
				// All fields are trimmed, and none but the card number is checked before sending.
				HashMap<String, String> bind = new HashMap<String, String>();
				bind.put("name", input_name.getText().toString().trim());
				bind.put("identity", input_sfz.getText().toString().trim());
				bind.put("tel", input_phone.getText().toString().trim());
				bind.put("account", input_card.getText().toString().trim());
				bind.put("type", selectedType);
				// The member id is read with the application's key constant, while the SMS request
				// reads the literal "memberId" key.
				bind.put("memberId", SharedPreferencesUtil.getString(app, app.SharedPreferences_Key_memberId));
				bind.put("code", input_code.getText().toString().trim());
				bind.put("key", app.http_key);
				((ActivityAccountAddForRegister)getActivity()).httpRequestForPost(bind, app.app_server_add_account, app.app_server_add_account, responseListenerBind(), errorListener());
			}else{
				((ActivityAccountAddForRegister)getActivity()).showMsgErro("请填写正确的银行卡号！");
			}
			break;
		case R.id.btn_get_code:
			// The code request is sent only when MatcherUtil.isPhone accepts the trimmed number;
			// otherwise an invalid-phone message is shown.
			if (MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
				((ActivityAccountAddForRegister)getActivity()).showProgressDialog("");
				HashMap<String, String> register = new HashMap<String, String>();
				register.put("tel", input_phone.getText().toString().trim());
				register.put("id", SharedPreferencesUtil.getString(app, "memberId"));
				register.put("key", app.http_key);
				((ActivityAccountAddForRegister)getActivity()).httpRequestForPost(register, app.app_server_sms_code, app.app_server_sms_code, responseListenerGetSmsCode(), errorListener());
			} else {
				((ActivityAccountAddForRegister)getActivity()).showMsgErro("请填写正确的手机号码");
			}
			break;
		}
	}

	/**
	 * Any non-empty, non-"[]" body that parses as a JSON object is treated as success.
	 */
	public Response.Listener<String> responseListenerBind() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				((ActivityAccountAddForRegister)getActivity()).closeDialog();
				if (response != null & !response.equals("") & !response.equals("[]")) {
					LogUtil.Log(response);
					try {
						JSONObject obj = new JSONObject(response);
						
						
						//成功发消息
						AccountAddSuccessEvent aase = new AccountAddSuccessEvent();
						// optString yields "" for missing keys, so a reply like "{}" still posts
						// an event, with empty fields.
						aase.setId(obj.optString("id"));
						aase.setAccount(obj.optString("account"));
						aase.setType(obj.optString("type"));
						// The event is posted before the host finishes, so subscribers learn of
						// the new account even as this screen closes.
						EventBus.getDefault().post(aase);
						
                        ((ActivityAccountAddForRegister)getActivity()).showMsgForSuccess("绑定成功");                
		                
		                Intent toActivityRegisterSuccess = new Intent(getActivity(), ActivityRegisterSuccess.class);
		                startActivity(toActivityRegisterSuccess);
		                
		                ((ActivityAccountAddForRegister)getActivity()).finish();
		                //成功处理
					} catch (JSONException e) {
						((ActivityAccountAddForRegister)getActivity()).showMsgErro("绑定失败");
					}
				}else{
					((ActivityAccountAddForRegister)getActivity()).showMsgErro("绑定失败");
				}
			}
		};
	}
	
	/**
	 * A non-empty reply confirms the code was sent. An empty or "[]" body only closes the dialog,
	 * with no message and no countdown.
	 */
	public Response.Listener<String> responseListenerGetSmsCode() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				((ActivityAccountAddForRegister)getActivity()).closeDialog();
				if (response != null & !response.equals("") & !response.equals("[]")) {
					LogUtil.Log(response);
					((ActivityAccountAddForRegister)getActivity()).showMsgForSuccess("验证码已下发，请注意查收");
					// 60*1000 ms counted in 1000 ms steps. The constructor disables btn_get_code
					// at once, which blocks repeat requests until onFinish.
					mCountDownTimer = new MyCountDownTimerRengou(60*1000, 1000, btn_get_code).start();
				}
			}
		};
	}

	/**
	 * Shared by the bind and SMS requests. A missing networkResponse means no HTTP reply, giving
	 * the "network unavailable" text; otherwise ErroUtil.Log formats the reply.
	 */
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				((ActivityAccountAddForRegister)getActivity()).closeDialog();
				NetworkResponse networkResponse = error.networkResponse;
				if(error.networkResponse != null){
					((ActivityAccountAddForRegister)getActivity()).showMsgErro(ErroUtil.Log(networkResponse));
				}else{
					((ActivityAccountAddForRegister)getActivity()).showMsgErro("当前网络不可用");
				}
			}
		};
	}
	
	/**
	 * Countdown bound to one TextView: it disables the view on creation, shows the remaining
	 * seconds on each tick, and restores the label and enabled state at the end.
	 */
	class MyCountDownTimerRengou extends CountDownTimer {
		private TextView tv;
		public MyCountDownTimerRengou(long millisInFuture, long countDownInterval, TextView tv) {
			super(millisInFuture, countDownInterval);
			this.tv = tv;
			tv.setEnabled(false);
		}
		@Override
		public void onFinish() {
			tv.setEnabled(true);
			tv.setText("获取验证码");
		}
		@Override
		public void onTick(long millisUntilFinished) {
			LogUtil.Log(millisUntilFinished+"");
			// Integer division truncates, so 42,900 ms left shows 重新发送(42).
			tv.setText("重新发送(" + millisUntilFinished / 1000  + ")");
		}
	}
	
}
