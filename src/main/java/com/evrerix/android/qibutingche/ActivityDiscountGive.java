/*
 * Gives one discount to another user by phone number. The discount id arrives in the "id" intent
 * extra from the list screen's give button. A click on the give button checks the trimmed number
 * with MatcherUtil.isPhone, then posts the key, tel and id. Unlike the add screen, this screen
 * stays open after a success.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.MatcherUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDiscountGive extends BaseActivity implements OnClickListener {

	private TextView btn_back;
	TextView btn_discount_give;
	EditText input_phone;
	/**
	 * This is null if the activity was started without an "id" extra, and it is then sent as-is.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_give);
		mMyApplication.addActivity(this);
		
		id=getIntent().getStringExtra("id");
		
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void init() {

		((TextView) findViewById(R.id.title)).setText(R.string.appintment_give);
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		input_phone = (EditText) findViewById(R.id.input_phone);
		
		btn_discount_give = (TextView) findViewById(R.id.btn_discount_give);
		btn_discount_give.setOnClickListener(this);
		

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_discount_give:
			//赠送优惠
			if(MatcherUtil.isPhone(input_phone.getText().toString().trim())){
				showProgressDialog("");
				HashMap<String, String> hm = new HashMap<String, String>();
		        hm.put("key", mMyApplication.http_key);
		        hm.put("tel", input_phone.getText().toString().trim());
		        hm.put("id",id);
		        httpRequestForPost(
		        		hm,
						mMyApplication.app_server_discount_give,
		        		mMyApplication.app_server_discount_give,
						responseListenerGiveDiscount(),
						errorListener());
			}else{
				showMsgErro("请输入正确的手机号码");
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	public Response.Listener<String> responseListenerGiveDiscount() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				if(response!=null & !response.equals("") & !response.equals("[]")){
	 				LogUtil.Log(response);
	 				try {
						// As on the add screen, only a successful parse as a JSON object counts.
						// Its content is not read.
						new JSONObject(response);
						// The screen is not finished, so the user stays here after a successful
						// give.
						showMsgForSuccess("赠送成功");
					} catch (JSONException e) {
						showMsgErro("赠送失败");
					}
	 			}else{
	 				showMsgErro("赠送失败");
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
				//如果服务器返回错误
				 NetworkResponse response = error.networkResponse;
				 if(response!=null){
					 
					 // The message comes from ErroUtil.Log when the server responded. Otherwise
					 // "未知错误" is shown.
					 showMsgErro(ErroUtil.Log(response));
				    }else{
				    	showMsgErro("未知错误"); 
				    }
			}
		};
	}


}
