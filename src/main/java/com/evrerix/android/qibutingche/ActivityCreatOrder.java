/*
 * Confirms a parking booking. The booking details come from the launching Intent, and the member's
 * payment accounts and coupons are loaded from the server into two spinners. The screen shows the
 * price after the chosen coupon, then posts the order. The spinner listeners write payId and
 * couponId, and onClick reads them when the order is sent. The account list can also grow through
 * an AccountAddSuccessEvent from EventBus. A successful order opens AppointmentSuccessActivity
 * with the new order id and closes this screen.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.bean.DiscountBean;
import com.evrerix.android.qibutingche.bean.OrderBean;
import com.evrerix.android.qibutingche.event.AccountAddSuccessEvent;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.evrerix.android.qibutingche.util.TimeUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCreatOrder extends BaseActivity implements  View.OnClickListener {
	private TextView btn_back;	
	private Spinner spinner_pay_account;
	private Spinner spinner_discount;
	private TextView text_appintment_pay;
	private TextView text_actual_pay;
	private TextView btn_confirmation;
	private TextView text_discript;
	private CommonAdapter<AccountBean> mCommonAdapterAccount;
	private CommonAdapter<DiscountBean> mCommonAdapterDiscount;
	/**
	 * The account adapter is built on this list object, so replies and events refill it with clear
	 * and add, then call notifyDataSetChanged instead of assigning a new list; the spinner
	 * listener reads it by position.
	 */
	private ArrayList<AccountBean>  AccountBeanList=new ArrayList<AccountBean>();
	/**
	 * Holds the server's coupons followed by the id "0" entry added in
	 * responseListenerDiscountList; the discount spinner indexes into it by position.
	 */
	private ArrayList<DiscountBean>  DiscountBeanList=new ArrayList<DiscountBean>();
	String carNo;
	String appintment_price;
	String serveId;
	String bookTime;
	int bookPeriod;
	
	/**
	 * An empty string means no coupon, and onClick then leaves couponId out of the request.
	 */
	String couponId="";
	/**
	 * An empty string means no account is selected, and confirming then opens the account-add
	 * screen instead of ordering.
	 */
	String payId="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		// Registration lets onEventMainThread receive AccountAddSuccessEvent; onDestroy
		// unregisters so a finished screen gets no more events.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_create_order);
		carNo=getIntent().getStringExtra("carNo");
		appintment_price=getIntent().getStringExtra("price");
		serveId=getIntent().getStringExtra("serveId");
		bookTime=getIntent().getStringExtra("bookTime");
		// Defaults to 0 when the extra is missing, and is sent as text in the order request.
		bookPeriod=getIntent().getIntExtra("bookPeriod", 0);
		init();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
		EventBus.getDefault().unregister(this);
	}
	public void init(){
		TextView view=(TextView) findViewById(R.id.title);
		view.setText(R.string.create_order);		
		btn_back=(TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);	
		
		spinner_pay_account=(Spinner) findViewById(R.id.spinner_pay_account);
		
		mCommonAdapterAccount=new CommonAdapter<AccountBean>(ActivityCreatOrder.this,AccountBeanList,R.layout.layout_listview_item_account) {
			
			@Override
			public void convert(ViewHolder helper, AccountBean item) {
				
				// Only the types "alipay" and "unionpay" set an icon; any other type sets none and
				// only fills in the account text.
				if(item.getType().equals("alipay")){
					helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_alipay);
				}else if(item.getType().equals("unionpay"))
					helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_yl);
				helper.setText(R.id.pay_account, item.getAccount());				
			}
		};
		spinner_pay_account.setAdapter(mCommonAdapterAccount);	
		
		spinner_discount=(Spinner) findViewById(R.id.spinner_discount);
		
		mCommonAdapterDiscount=new CommonAdapter<DiscountBean>(ActivityCreatOrder.this,DiscountBeanList,R.layout.layout_spiner_item_discount) {
			
			@Override
			public void convert(ViewHolder helper, DiscountBean item) {
				
				// "0" is the no-coupon entry, drawn in black with no badge image and its expiry
				// line hidden.
				if(item.getDiscountId().equals("0")){
					helper.setText(R.id.discount_price, "不使用优惠");
					helper.setImageResourceTextView(R.id.discount_price, 0);
					helper.setVisble(R.id.discount_time, View.INVISIBLE);
					helper.setTextColor(R.id.discount_price, getResources().getColorStateList(R.color.color_black));
				}else{
					// A real coupon shows its balance on the badge background, plus the days left
					// and the expiry date formatted by TimeUtils.
					helper.setText(R.id.discount_price, item.getBalance()+"元");
					helper.setVisble(R.id.discount_time, View.VISIBLE);
					helper.setTextColor(R.id.discount_price, getResources().getColorStateList(R.color.color_white));
					helper.setImageResourceTextView(R.id.discount_price, R.drawable.bg_discount);
					helper.setText(R.id.discount_time, "还剩"+item.getLeftDays()+ "天，截至"+TimeUtils.timeForDateAndMonth(item.getExpireTime()));
				}
				
			}
		};
		spinner_discount.setAdapter(mCommonAdapterDiscount);
		
		text_appintment_pay=(TextView) findViewById(R.id.text_appintment_pay);
		text_actual_pay=(TextView) findViewById(R.id.text_actual_pay);
		text_appintment_pay.setText(appintment_price);
		btn_confirmation=(TextView) findViewById(R.id.btn_confirmation);
		btn_confirmation.setOnClickListener(this);
		spinner_pay_account.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {  
            public void onItemSelected(AdapterView<?> arg0, View arg1,  
                    int position, long arg3) {  
         
            	// The selected row's account id is what onClick sends as payId.
            	payId=AccountBeanList.get(position).getId();     	            	
            }  
  
            public void onNothingSelected(AdapterView<?> arg0) {  
            	payId="";   
            }  
        });
		spinner_discount.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {  
            public void onItemSelected(AdapterView<?> arg0, View arg1,  
                    int position, long arg3) {            	
            	// Picking the "0" entry clears couponId and restores the full price; any other
            	// entry subtracts its balance.
            	couponId=DiscountBeanList.get(position).getDiscountId();
            	if(couponId.equals("0")){            		
            		couponId="";
            		text_actual_pay.setText(appintment_price);
            	}else{
            		double coupon_price_double=DiscountBeanList.get(position).getBalance();
            		double appintment_price_double=0;
            		// A null or empty price counts as 0, so any coupon then brings the amount to
            		// "0.0".
            		if(appintment_price!=null&&!appintment_price.equals("")){
            			appintment_price_double=Double.parseDouble(appintment_price);
            		}
            		// The amount never goes below zero. With price "10" and a balance of 3.0 it
            		// shows "7.0"; with a balance of 15.0 the difference is -5.0, so it shows
            		// "0.0".
            		if(appintment_price_double-coupon_price_double>0){
            			text_actual_pay.setText(appintment_price_double-coupon_price_double+"");      
            		}else{
            			text_actual_pay.setText("0.0");
            		}
            	}
            }  
  
            // With nothing selected, no coupon is sent and the full price is shown again.
            public void onNothingSelected(AdapterView<?> arg0) {               
            	couponId="";
            	text_actual_pay.setText(appintment_price);
            }  
        });
		text_discript=(TextView) findViewById(R.id.text_discript);
		// The hint text is read from the shared preference "bookHint".
		text_discript.setText(SharedPreferencesUtil.getString(mMyApplication, "bookHint"));
		
		// One dialog covers both list requests, and both response listeners and the error listener
		// call closeDialog, so the first reply to arrive closes it.
		showProgressDialog("");	
		getPayAccountList();
		getDiscountList();
	}	
	@Override
	protected void onResume() {
		super.onResume();		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_confirmation:
			// payId stays empty until an account row is selected, so a member with no accounts is
			// sent to add one first.
			if(payId.equals("")){  
				Intent toActivityAccountAdd=new Intent(mMyApplication, ActivityAccountAdd.class);
            	startActivity(toActivityAccountAdd);
			}else{
				// The order request carries the booking values from the Intent plus the member id
				// stored in shared preferences.
				HashMap<String, String > hm=new HashMap<String, String>();
				hm.put("key", mMyApplication.http_key);
				hm.put("memberId",SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
				hm.put("serveId", serveId);
				hm.put("carNo",carNo);
				hm.put("bookTime", bookTime);
				hm.put("bookPeriod", bookPeriod+"");
				if(!payId.equals("")){
					hm.put("payId",payId);
				}
				if(!couponId.equals("")){
					hm.put("couponId", couponId);
				}
				// The dialog covers the screen until the reply, so the order is not sent twice.
				showProgressDialog("");
				// The reply goes to responseListenerCreateOrder, and a failure goes to
				// errorListener, which closes the dialog.
				httpRequestForPost(hm,mMyApplication.app_server_yuyue_update, mMyApplication.app_server_yuyue_update, responseListenerCreateOrder(),errorListener());
					
			}	
			break;
        case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}	
		/**
		 * Asks for the member's payment accounts, sending status "0"; the reply fills the account
		 * spinner.
		 */
		public void getPayAccountList(){
			HashMap<String, String > hm=new HashMap<String, String>();
			hm.put("key", mMyApplication.http_key);
			hm.put("memberId",SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
			hm.put("status", "0");
			httpRequestForPost(hm, mMyApplication.app_server_account, mMyApplication.app_server_account, responseListenerAccount(),errorListener());	
	}	
	/**
	 * Asks for the member's coupons, sending status "0"; the reply fills the discount spinner.
	 */
	public void getDiscountList(){
		HashMap<String, String> hm_couponlist = new HashMap<String, String>();
		hm_couponlist.put("key", mMyApplication.http_key);
		hm_couponlist.put("status", "0");
		hm_couponlist.put("memberId", SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
		httpRequestForPost(hm_couponlist, mMyApplication.app_server_discount_list, mMyApplication.app_server_discount_list, responseListenerDiscountList(),errorListener());	

	}
	/**
	 * Parses a JSON array of accounts into AccountBean objects. A "[]" reply opens the account-add
	 * screen, and an empty reply changes nothing.
	 */
	public Response.Listener<String> responseListenerAccount() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();			
				try {
					if(response!=null&!response.equals("")&!response.equals("[]")){
						LogUtil.Log(response);
						// If the text is not a JSON array, the constructor throws here, before the
						// clear, so the list keeps its old contents.
						JSONArray result=new JSONArray(response);
							
						// Clearing first keeps a repeated reply from adding the same accounts
						// twice.
						AccountBeanList.clear();
						for (int i = 0; i < result.length(); i++) {
							JSONObject jsonObject=result.optJSONObject(i);
							AccountBean ob=new AccountBean();
							ob.setId(jsonObject.optString("id"));
							ob.setMemberId(jsonObject.optString("memberId"));
							ob.setType(jsonObject.optString("type"));
							ob.setAccount(jsonObject.optString("account"));
							ob.setTel(jsonObject.optString("tel"));
							ob.setToken(jsonObject.optString("token"));
							ob.setCreateTime(jsonObject.optLong("createTime"));
							ob.setUpdateTime(jsonObject.optLong("updateTime"));
							ob.setStatus(jsonObject.optInt("status"));
							ob.setStatusName(jsonObject.optString("statusName"));
							
							AccountBeanList.add(ob);
						}
						mCommonAdapterAccount.notifyDataSetChanged();												
					}else{
						// no payment account yet: ask the user to add one
						if (response != null && response.equals("[]")) {
							Intent toActivityAccountAdd=new Intent(mMyApplication, ActivityAccountAdd.class);
			            	startActivity(toActivityAccountAdd);	
							
						} 
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	/**
	 * Parses a JSON array of coupons into DiscountBean objects and appends the no-coupon entry
	 * after them, so that choice is always last in the spinner.
	 */
	public Response.Listener<String> responseListenerDiscountList() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();				
					LogUtil.Log(response);
					try {
						if (response != null & !response.equals("")&!response.equals("[]")) {
							JSONArray result=new JSONArray(response);
							
							DiscountBeanList.clear();
							
							for (int i = 0; i < result.length(); i++) {
							  JSONObject jsonObject=result.optJSONObject(i);
							  DiscountBean ob=new DiscountBean();
							  ob.setDiscountId(jsonObject.optString("id"));
							  ob.setMemberId(jsonObject.optString("memberId"));
							  ob.setBalance(jsonObject.optDouble("balance"));
							  
							  ob.setCreateTime(jsonObject.optLong("createTime"));
							  ob.setUsedTime(jsonObject.optLong("usedTime"));
							  ob.setEffectiveTime(jsonObject.optLong("effectiveTime"));
							  ob.setExpireTime(jsonObject.optLong("expireTime"));
							  ob.setLeftDays(jsonObject.optInt("leftDays"));
							  ob.setStatus(jsonObject.optInt("status"));
							  ob.setStatusName(jsonObject.optString("statusName"));	  
								
								DiscountBeanList.add(ob);
							}	
							// id "0" marks the "do not use a coupon" entry
							if(result.length()>0){
								DiscountBean ob=new DiscountBean();
								ob.setDiscountId("0");
								ob.setBalance(0);
								DiscountBeanList.add(ob);
							}
							mCommonAdapterDiscount.notifyDataSetChanged();
						} else {							
							couponId="";
							text_actual_pay.setText(appintment_price);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		};
	}
	/**
	 * Reads the created order from a JSON object. Only its id is passed on, as the "qrcode" extra
	 * of AppointmentSuccessActivity.
	 */
	public Response.Listener<String> responseListenerCreateOrder() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();				
				LogUtil.Log(response);
				if (response != null & !response.equals("")&!response.equals("[]")) {
					try {
						JSONObject jsonObject=new JSONObject(response);
						OrderBean ob=new OrderBean();
						ob.setId(jsonObject.optString("id"));
						ob.setParkingName(jsonObject.optString("parkingName"));
						ob.setMemberId(jsonObject.optString("memberId"));
						ob.setCarNo(jsonObject.optString("carNo"));
						ob.setServeId(jsonObject.optString("serveId"));
						ob.setMemberId(jsonObject.optString("memberId"));
						ob.setAmount(jsonObject.optDouble("amount"));
						ob.setCreateTime(jsonObject.optLong("createTime"));
						ob.setBookTime(jsonObject.optLong("bookTime"));
						ob.setBookPeriod(jsonObject.optInt("bookPeriod"));
						ob.setEnterTime(jsonObject.optLong("enterTime"));
						ob.setExitTime(jsonObject.optLong("exitTime"));
						ob.setTransactionId(jsonObject.optString("transactionId"));
						ob.setStatus(jsonObject.optInt("status"));
						ob.setStatusName(jsonObject.optString("statusName"));		
						Intent toAppointmentSuccessActivity = new Intent(getApplicationContext(),AppointmentSuccessActivity.class);
						toAppointmentSuccessActivity.putExtra("qrcode", ob.getId());
						startActivity(toAppointmentSuccessActivity);
						// Closing this screen after starting the success screen means Back does
						// not return to a form for an order that was already sent.
						finish();	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}	
	/**
	 * Replaces the base listener so every failed request closes the progress dialog and shows an
	 * error.
	 */
	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeDialog();
				NetworkResponse response = error.networkResponse;				
				// When Volley has an HTTP response, ErroUtil builds the message from it; without
				// one, a generic unknown-error text is shown.
				if(response!=null){
					showMsgErro(ErroUtil.Log(response));	
				}else{
					showMsgErro("未知错误");		
				}	
			}
		};
	}	
	/**
	 * EventBus calls this on the main thread, so the adapter can be updated directly. An event
	 * with an id adds that account to the spinner, while an event with a null or empty id closes
	 * the screen; a null event is ignored.
	 */
	public void onEventMainThread(AccountAddSuccessEvent event) {
		if (event != null) {
			if(event.getId()!=null&&!event.getId().equals("")){
				
			// Only the id, account and type are set, which are the fields the spinner row and
			// payId use.
			AccountBean ab=new AccountBean();
			ab.setId(event.getId());
			ab.setAccount(event.getAccount());
			ab.setType(event.getType());
			AccountBeanList.add(ab);				
			mCommonAdapterAccount.notifyDataSetChanged();
			}else{
				finish();
			}
		}
	}
}
