/*
 * Shows the login screen, where the user requests an SMS code for a phone number and then logs in
 * with that number and code. Both buttons send POST requests through the inherited
 * httpRequestForPost, and each has its own success listener while sharing errorListener. A
 * successful code request starts a 60-second countdown that locks the get-code button. A
 * successful login stores the member's profile fields in SharedPreferences, opens MainActivity,
 * posts a sticky GetuiEvent and closes this page.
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

/**
 * 登录页面
 */
public class ActivityLogin extends BaseActivity implements View.OnClickListener {

    TextView btn_back;
    private EditText input_phone, input_code;
    private TextView btn_get_code, btn_login;
    /**
     * Countdown for btn_get_code. It stays null until the first successful code request, and each
     * later success replaces it with a new timer.
     */
    private MyCountDownTimerRengou mc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registers this page with the application's activity list; onDestroy removes it again, so
        // the two calls must stay paired.
        mMyApplication.addActivity(this);
        init();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so it no longer updates btn_get_code once the page is gone; the null
        // check covers pages where no code was ever requested.
        if (mc != null)
            mc.cancel();
        mMyApplication.removeActivity(this);

    }

    public void init() {
        btn_back = (TextView) findViewById(R.id.btn_back);
        // The login page hides the header's back button; onClick therefore has no btn_back case.
        btn_back.setVisibility(View.INVISIBLE);

        input_phone = (EditText) findViewById(R.id.input_phone);
        input_code = (EditText) findViewById(R.id.input_code);
        btn_get_code = (TextView) findViewById(R.id.btn_get_code);
        btn_login = (TextView) findViewById(R.id.btn_login);


        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.login);

        btn_get_code.setOnClickListener(this);
        btn_login.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_code:
                // The code request validates the number with MatcherUtil.isPhone, while the login
                // button below only checks lengths, so the two buttons can accept different input.
                if (MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
                    showProgressDialog("");
                    HashMap<String, String> register = new HashMap<String, String>();
                    register.put("tel", input_phone.getText().toString().trim());
                    // The application's http_key is sent with both the code and the login
                    // requests.
                    register.put("key", mMyApplication.http_key);
                    httpRequestForPost(register, mMyApplication.app_server_register, mMyApplication.app_server_register, responseListenerRegister(), errorListener());
                } else {
                    showMsgErro("请填写正确的手机号码");
                }
                break;
            case R.id.btn_login:
                // Only trimmed lengths are checked: exactly 11 characters for the phone and
                // exactly 4 for the code, so " 1234 " passes as a 4-character code.
                if (input_phone.getText().toString().trim().length() == 11 && input_code.getText().toString().trim().length() == 4) {
                    showProgressDialog("");
                    HashMap<String, String> login = new HashMap<String, String>();
                    login.put("tel", input_phone.getText().toString().trim());
                    login.put("code", input_code.getText().toString().trim());
                    login.put("key", mMyApplication.http_key);
                    httpRequestForPost(login, mMyApplication.app_server_login, mMyApplication.app_server_login, responseListenerLogin(), errorListener());
                } else {
                    showMsgErro("请填写正确的手机号码和验证码");
                }
                break;
            default:
                break;
        }
    }

    public Response.Listener<String> responseListenerRegister() {
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                closeDialog();
                // Only a non-null, non-empty body other than "[]" goes on. An empty or "[]" body
                // just closes the dialog, with no toast and no countdown.
                if (response != null & !response.equals("") & !response.equals("[]")) {
                    LogUtil.Log(response);
                    showMsgForSuccess("验证码已下发，请注意查收");
                    // 60000 ms in total with a tick every 1000 ms; the constructor disables the
                    // button, so no second code request can be sent until onFinish.
                    mc = new MyCountDownTimerRengou(60000, 1000, btn_get_code);
                    mc.start();
                }

            }
        };
    }

    public Response.Listener<String> responseListenerLogin() {
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                closeDialog();
                if (response != null & !response.equals("") & !response.equals("[]")) {
                    LogUtil.Log(response);
                    try {
                        // The body must be a JSON object. On a JSONException the trace is printed,
                        // and the user stays on this page with a failure message.
                        JSONObject mJSONObject = new JSONObject(response);

                        // Each field is read with optString, which yields an empty string when the
                        // key is absent, and that value is saved as is under its preference key.
                        String memberId = mJSONObject.optString("id");
                        SharedPreferencesUtil.saveString(mMyApplication, "memberId", memberId);

                        String tel = mJSONObject.optString("tel");
                        SharedPreferencesUtil.saveString(mMyApplication, "tel", tel);

                        String carNo = mJSONObject.optString("carNo");
                        SharedPreferencesUtil.saveString(mMyApplication, "carNo", carNo);

                        String real_name = mJSONObject.optString("name");
                        SharedPreferencesUtil.saveString(mMyApplication, "real_name", real_name);

                        String icon = mJSONObject.optString("icon");
                        SharedPreferencesUtil.saveString(mMyApplication, "icon", icon);

                        String email = mJSONObject.optString("email");
                        SharedPreferencesUtil.saveString(mMyApplication, "email", email);

                        String recommendCode = mJSONObject.optString("recommendCode");
                        SharedPreferencesUtil.saveString(mMyApplication, "recommendCode", recommendCode);

                        String recommenderId = mJSONObject.optString("recommenderId");
                        SharedPreferencesUtil.saveString(mMyApplication, "recommenderId", recommenderId);

                        // The profile is saved before MainActivity starts; the sticky post keeps
                        // the event in EventBus, so a subscriber that registers later still
                        // receives it, and finish removes the login page from the back stack.
                        Intent toMain = new Intent(ActivityLogin.this, MainActivity.class);
                        startActivity(toMain);
                        GetuiEvent mGetuiEvent = new GetuiEvent();
                        EventBus.getDefault().postSticky(mGetuiEvent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMsgErro("登录失败");
                    }
                }
            }
        };

    }


    /**
     * Drives the get-code button's label and enabled state for the length of one countdown.
     */
    class MyCountDownTimerRengou extends CountDownTimer {
        private TextView tv;

        public MyCountDownTimerRengou(long millisInFuture, long countDownInterval, TextView tv) {
            super(millisInFuture, countDownInterval);
            this.tv = tv;
            // The button stays disabled from construction until onFinish re-enables it and
            // restores its label.
            tv.setEnabled(false);
        }

        @Override
        public void onFinish() {
            tv.setEnabled(true);
            tv.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            LogUtil.Log(millisUntilFinished + "");
            // Integer division drops the fraction: 59400 ms left shows "重新发送(59)".
            tv.setText("重新发送(" + millisUntilFinished / 1000 + ")");
        }
    }

    /**
     * Shared by both requests; it closes the progress dialog first so a failure never leaves it
     * showing.
     */
    @Override
    protected Response.ErrorListener errorListener() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                closeDialog();
                NetworkResponse mNetworkResponse = error.networkResponse;
                // Without a networkResponse there is no HTTP reply to read, so a generic "未知错误" is
                // shown instead of the ErroUtil message.
                if (mNetworkResponse != null) {
                    String msg = ErroUtil.Log(mNetworkResponse);
                    showMsgErro(msg);
                } else {
                    showMsgErro("未知错误");
                }

            }
        };


    }

}
