/*
 * Shows the signed-in member's discounts and links to the screens for adding and giving them. Each
 * onResume empties the shared list, shows a progress dialog and posts the key and stored memberId
 * to the discount-list endpoint. On success, responseListenerDiscountList parses the JSON array
 * into DiscountBean objects, appends them to the list the adapter was built with, and refreshes
 * the ListView; an empty reply or a failure shows a message on mEmptyLayout. The adapter's convert
 * draws each row by its status, and only a not-yet-started discount shows the give button, which
 * opens ActivityDiscountGive.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.DiscountBean;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.evrerix.android.qibutingche.util.TimeUtils;
import com.quadaren.emptylayout.EmptyLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDiscount extends BaseActivity implements OnClickListener {

	private ListView listView;
	/**
	 * The adapter is built with this same list object, and the code only clears it and appends to
	 * it, each time followed by notifyDataSetChanged.
	 */
	private ArrayList<DiscountBean> DiscountBeanList = new ArrayList<DiscountBean>();
	private CommonAdapter<DiscountBean> mCommonAdapter;
	private TextView btn_back;
	private TextView more;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_list);
		mMyApplication.addActivity(this);
		// init must run here because onResume, which Android calls after onCreate, uses
		// mCommonAdapter and more.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Clearing first means that returning from the add or give screen reloads a fresh list
		// instead of adding the server's entries again to the old ones.
		DiscountBeanList.clear();
		mCommonAdapter.notifyDataSetChanged();
		
		// Both the response listener and the error listener close this dialog.
		showProgressDialog("");
		HashMap<String,String> hm=new HashMap<String,String>();
        hm.put("key", mMyApplication.http_key);
        hm.put("memberId", SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
        httpRequestForPost(
        		hm,
				mMyApplication.app_server_discount_list,
        		mMyApplication.app_server_discount_list,
				responseListenerDiscountList(),
				errorListener());
        
        // The add button is hidden when a recommenderId is stored as a non-empty string other than
        // the text "null". A stored "" or "null" leaves it visible.
        if(!SharedPreferencesUtil.getString(mMyApplication, "recommenderId").equals("null")&&SharedPreferencesUtil.getString(mMyApplication, "recommenderId").length()>0){
        	more.setVisibility(View.INVISIBLE);
        }else{
        	more.setVisibility(View.VISIBLE);
        }
        
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void init() {
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.discount);
		more=(TextView) findViewById(R.id.more);
		// The header's right-hand text becomes the "add discount" entry, handled in onClick.
		more.setText("添加优惠");
		more.setVisibility(View.VISIBLE);
		more.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.list);
		
			mCommonAdapter = new CommonAdapter<DiscountBean>(ActivityDiscount.this, DiscountBeanList, R.layout.layout_listview_item_discount) {
				@Override
				public void convert(ViewHolder helper, final DiscountBean item) {
					
					// The balance is shown in yuan. For example, 10.0 becomes "10.0元".
					helper.setText(R.id.discount_price, item.getBalance()+"元");
					
					/**
					 status Int 状态 0 未开始 1 正在使用中 2 已经使用 3 已过期
					 */
					if(item.getStatus()==0){
						helper.setVisble(R.id.discount_price, View.VISIBLE);
						helper.setImageResourceTextView(R.id.discount_price, R.drawable.bg_discount);
						
						// For example, leftDays 5 gives "还剩5天" (5 days left).
						helper.setText(R.id.text_leftdays, "还剩"+item.getLeftDays()+"天");
						helper.setText(R.id.text_time, TimeUtils.timeForDateAndMonth(item.getEffectiveTime())+"至"+TimeUtils.timeForDateAndMonth(item.getExpireTime()));
						
						helper.setVisble(R.id.btn_zengs, View.VISIBLE);
					}else if(item.getStatus()==1){
						helper.setVisble(R.id.discount_price, View.VISIBLE);
						helper.setImageResourceTextView(R.id.discount_price, R.drawable.bg_discount);
						
						helper.setText(R.id.text_leftdays, "使用中");
						helper.setText(R.id.text_time, TimeUtils.timeForDateAndMonth(item.getEffectiveTime())+"至"+TimeUtils.timeForDateAndMonth(item.getExpireTime()));
						
						helper.setVisble(R.id.btn_zengs, View.INVISIBLE);
					}else if(item.getStatus()==2){
						helper.setVisble(R.id.discount_price, View.VISIBLE);
						helper.setImageResourceTextView(R.id.discount_price, R.drawable.bg_discount_enable);
						
						// For a used discount, the left-days text shows the use time formatted by
						// TimeUtils.time.
						helper.setText(R.id.text_leftdays, "已使用:"+TimeUtils.time(item.getUsedTime()));
						helper.setText(R.id.text_time, TimeUtils.timeForDateAndMonth(item.getEffectiveTime())+"至"+TimeUtils.timeForDateAndMonth(item.getExpireTime()));
						
						helper.setVisble(R.id.btn_zengs, View.INVISIBLE);
					}else if(item.getStatus()==3){
						helper.setVisble(R.id.discount_price, View.VISIBLE);
						helper.setImageResourceTextView(R.id.discount_price, R.drawable.bg_discount_enable);
						
						helper.setText(R.id.text_leftdays, "已过期");
						helper.setText(R.id.text_time, TimeUtils.timeForDateAndMonth(item.getEffectiveTime())+"至"+TimeUtils.timeForDateAndMonth(item.getExpireTime()));
						
						helper.setVisble(R.id.btn_zengs, View.INVISIBLE);
					}
					
					// The listener is attached to every row, but the button is visible only for
					// status 0.
					helper.setOnclick(R.id.btn_zengs, new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent toActivityDiscountGive= new Intent(getApplicationContext(), ActivityDiscountGive.class);
							// The discount's id goes in the "id" extra, which ActivityDiscountGive
							// reads in onCreate and sends to the server.
							toActivityDiscountGive.putExtra("id", item.getDiscountId());
							startActivity(toActivityDiscountGive);
						}
					});
					
				}
			};
			
			listView.setAdapter(mCommonAdapter);
			
			// mEmptyLayout is inherited, not declared here. It wraps listView, and the listeners
			// use it to show the empty and error states.
			mEmptyLayout=new EmptyLayout(this, listView);
	}
	
	public Response.Listener<String> responseListenerDiscountList() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				LogUtil.Log(response);
				try {
					// An empty body or "[]" shows the "no data" message and stops before parsing.
					// A JSONException shows the error message.
					if(response!=null & !response.equals("") & !response.equals("[]")){
					} else {
						mEmptyLayout.setEmptyMessage("没有数据");
						mEmptyLayout.showEmpty();
						return ;
					}
					// The body must be a JSON array. Anything else throws JSONException and shows
					// the error message.
					JSONArray mJSONArray=new JSONArray(response);
 					for(int i=0;i<mJSONArray.length();i++){
 						JSONObject mJSONObject=mJSONArray.optJSONObject(i);
 						DiscountBean ob=new DiscountBean();
 						
 						// The opt getters fall back to defaults for missing keys: "" for strings,
 						// 0 for ints and longs, and NaN for balance.
 						ob.setDiscountId(mJSONObject.optString("id"));
 						ob.setMemberId(mJSONObject.optString("memberId"));
 						ob.setLeftDays(mJSONObject.optInt("leftDays"));
 						ob.setBalance(mJSONObject.optDouble("balance"));
 						ob.setCreateTime(mJSONObject.optLong("createTime"));
 						ob.setUsedTime(mJSONObject.optLong("usedTime"));
 						ob.setEffectiveTime(mJSONObject.optLong("effectiveTime"));
 						ob.setExpireTime(mJSONObject.optLong("expireTime"));
 						ob.setStatus(mJSONObject.optInt("status"));
 						ob.setStatusName(mJSONObject.optString("statusName"));
 						
 						DiscountBeanList.add(ob);
 					}
 					// The adapter is notified once, after the whole array has been added.
 					mCommonAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					mEmptyLayout.setErrorMessage("网络请求失败，请稍后再试！");
					mEmptyLayout.showError();
				}
				
			}
		};
	}
	
	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The request failed at the transport or HTTP level, so the list stays empty and
				// shows the error view plus a message.
				closeDialog();
				mEmptyLayout.setErrorMessage("网络请求失败，请稍后再试！");
				mEmptyLayout.showError();
				//如果服务器返回错误
				 NetworkResponse response = error.networkResponse;
				 if(response!=null){
					 
					 // When the server did answer, ErroUtil.Log builds the message from that
					 // response. With no response at all, such as a timeout, "未知错误" (unknown
					 // error) is shown.
					 showMsgErro(ErroUtil.Log(response));
				    }else{
				    	showMsgErro("未知错误"); 
				    }
			}
		};
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.more:
			// When the add screen finishes, this screen's onResume runs again and reloads the
			// list.
			Intent toActivityDiscountAdd= new Intent(this, ActivityDiscountAdd.class);
			startActivity(toActivityDiscountAdd);
			break;
		default:
			break;
		}
	}
	
	

}
