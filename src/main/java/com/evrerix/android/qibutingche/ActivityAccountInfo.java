/*
 * Shows a single bound account passed in the Intent as the parcelable "AccountBean": its type
 * icon, account number and phone. The delete button appears only when the stored "accountCount" is
 * above one. Delete posts the account id. A reply that parses as a JSON object shows success and
 * finishes the screen; any other reply or a Volley error shows a failure message.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccountInfo extends BaseActivity implements View.OnClickListener{
	private TextView title;
	private TextView btn_back;
	private TextView text_account_type,text_account,text_phone;
	private TextView btn_submit;
	private AccountBean mAccountBean;
	/**
	 * Read in onCreate before initView, which uses it to decide whether delete is offered.
	 */
	int size = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_account_info);

		// initView dereferences this bean immediately, so the starting Intent must carry it under
		// "AccountBean".
		mAccountBean = getIntent().getParcelableExtra("AccountBean");
		
		//读取已保存的账户数量
		size = SharedPreferencesUtil.getInt(mMyApplication, "accountCount");
		LogUtil.Log(size+"");
		
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}
	

	public void initView() {
		/*页头*/
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.title_account_info);
		
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		
		text_account_type = (TextView) findViewById(R.id.text_account_type);
		text_account = (TextView) findViewById(R.id.text_account);
		text_phone = (TextView) findViewById(R.id.text_phone);		
        btn_submit = (TextView) findViewById(R.id.btn_submit);
        
        // Only unionpay and alipay set a background; any other type leaves the view without an
        // icon.
        if(mAccountBean.getType().equals("unionpay")){
        	text_account_type.setBackgroundResource(R.drawable.icon_yl);
        }else if(mAccountBean.getType().equals("alipay")){
        	text_account_type.setBackgroundResource(R.drawable.icon_alipay);
        }
        text_account.setText(mAccountBean.getAccount());
        text_phone.setText(mAccountBean.getTel());
    
        // With a count of 1 or less, e.g. 1, the button is INVISIBLE: it keeps its layout space
        // but is neither shown nor clickable.
        if(size<=1){
        	btn_submit.setVisibility(View.INVISIBLE);
        }else{
        	btn_submit.setVisibility(View.VISIBLE);
        }
        
        btn_submit.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			showProgressDialog("");
			//向服务器提交
			HashMap<String, String> bind = new HashMap<String,String>();
			// Only the account id and the http key are sent; the server identifies the account
			// from the id alone.
			bind.put("id", mAccountBean.getId());
			bind.put("key",mMyApplication.http_key);
			httpRequestForPost(bind, mMyApplication.app_server_add_account_delete,
					mMyApplication.app_server_add_account_delete, responseListenerUnBind(), errorListener());
			break;
		default:
			break;
		}
	}
	
	public Response.Listener<String> responseListenerUnBind() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				if (response != null & !response.equals("")
						& !response.equals("[]")) {
					LogUtil.Log(response);
					try {
						// The parsed object is not read; parsing only confirms that the reply is a
						// JSON object before success is reported.
						new JSONObject(response);  
						showMsgForSuccess("删除成功");
						finish();
					} catch (JSONException e) {
						showMsgErro("删除失败");							
					}
				}else{
					showMsgErro("删除失败");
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

}
