/*
 * Redeems a discount code for the signed-in member. A click on the add button with a non-blank
 * code posts the key, the trimmed code and the stored memberId to the discount endpoint. Any
 * non-empty reply that parses as a JSON object counts as success, and the screen then closes, so
 * the list screen reloads in its onResume. Request errors show the server's "Message" header text
 * when present.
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
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDiscountAdd extends BaseActivity implements OnClickListener {

	private TextView btn_back;
	TextView btn_discount_add;
	EditText input_discount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_discount);
		mMyApplication.addActivity(this);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void init() {

		((TextView) findViewById(R.id.title)).setText(R.string.appintment_add);
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		input_discount = (EditText) findViewById(R.id.input_discount);
		
		btn_discount_add = (TextView) findViewById(R.id.btn_discount_add);
		btn_discount_add.setOnClickListener(this);
		

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_discount_add:
			//添加优惠
			if(input_discount.getText().toString().trim().length()>0){
				showProgressDialog("");
				HashMap<String, String> hm = new HashMap<String, String>();
		        hm.put("key", mMyApplication.http_key);
		        hm.put("code", input_discount.getText().toString().trim());
		        hm.put("memberId",SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
		        // The progress dialog shown above is closed by whichever listener runs.
		        httpRequestForPost(
		        		hm,
						mMyApplication.app_server_discount,
		        		mMyApplication.app_server_discount,
						responseListenerAddDiscount(),
						errorListener());
			}else{
				showMsgErro("请输入优惠码");
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	public Response.Listener<String> responseListenerAddDiscount() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				// An empty body or "[]" is treated as a failure without parsing.
				if(response!=null & !response.equals("") & !response.equals("[]")){
	 				LogUtil.Log(response);
	 				try {
						// The parsed object is discarded, and only whether parsing succeeds
						// matters. For example, "{}" counts as success, while "[1]" throws
						// JSONException and shows "添加失败" (add failed).
						new JSONObject(response);
						showMsgForSuccess("添加成功");
						// Finishing returns to the discount list, whose onResume fetches the list
						// again.
						finish();
					} catch (JSONException e) {
						showMsgErro("添加失败");
					}
	 			}else{
	 				showMsgErro("添加失败");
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
					 Map<String, String> headers = response.headers;
					 String msg= null;
					try {
						// The error text comes from the "Message" response header, URL-decoded as
						// UTF-8. If the header is missing or decoding fails, msg stays null and
						// "未知错误" is shown.
						msg = URLDecoder.decode(headers.get("Message"), "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					 // A null msg, from a missing header or a failed decode, falls back to "未知错误".
					 showMsgErro(msg==null?"未知错误":msg); 
				    }else{
				    	showMsgErro("未知错误"); 
				    }
			}
		};
	}


}
