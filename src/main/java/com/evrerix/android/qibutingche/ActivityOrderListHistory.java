/*
 * Shows the signed-in member's past parking bookings as a list. On creation it builds a query URL
 * from the app key, the member id kept in shared preferences and three repeated status values (1,
 * 2 and 5), then posts it. The success listener parses the JSON array into OrderBean objects,
 * appends them to the list the adapter was built with and notifies the adapter, whose convert
 * method picks the time, fee and duration rows to show by status. Empty replies and failures are
 * shown through the EmptyLayout, and the activity registers with the application on create and
 * unregisters on destroy.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.OrderBean;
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

public class ActivityOrderListHistory extends BaseActivity implements View.OnClickListener{
	private TextView btn_back;
	private ListView listView;
	private TextView more;
	/**
	 * Passed to the adapter's constructor; the response listener appends parsed orders here and
	 * then calls notifyDataSetChanged, and nothing in this class clears it.
	 */
	private ArrayList<OrderBean> OrderBeanList=new ArrayList<OrderBean>();
	private CommonAdapter<OrderBean> mCommonAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list_history);
		// Paired with removeActivity in onDestroy so the application's record matches the activity
		// lifecycle.
		mMyApplication.addActivity(this);
		init();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}
	public void init(){
		((TextView)findViewById(R.id.title)).setText(R.string.order_history);
		more = (TextView) findViewById(R.id.more);
		// Hidden but still wired to onClick, where it would open another copy of this screen.
		more.setVisibility(View.INVISIBLE);
		more.setOnClickListener(this);
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		listView=(ListView)findViewById(R.id.list);
		mCommonAdapter=new CommonAdapter<OrderBean>(ActivityOrderListHistory.this, OrderBeanList, R.layout.layout_listview_item_history_order) {
			
			@Override
			public void convert(ViewHolder helper, OrderBean item) {
				helper.setText(R.id.name, item.getParkingName());
				// Set for every row; the status 1 branch hides this view and puts the booking time
				// in the fee view instead.
				helper.setText(R.id.text_appointment_time, "预约时间:"+TimeUtils.timeForDateAndMonthAndHoursAndSecond(item.getBookTime()));
				if(item.getStatus()==2){//2预约取消
					helper.setVisble(R.id.text_parking_in_time, View.GONE);
					helper.setVisble(R.id.text_parking_out_time, View.GONE);
					helper.setVisble(R.id.text_park_money, View.VISIBLE);
					helper.setVisble(R.id.text_appointment_time, View.VISIBLE);
					// optLong yields 0 when updateTime is missing, so 0 is shown as an empty
					// cancellation time rather than a formatted epoch.
					helper.setText(R.id.text_park_money, "取消时间:"+ ((item.getUpdatetime()==0)? "" : TimeUtils.timeForDateAndMonthAndHoursAndSecond(item.getUpdatetime())  )  );
					helper.setVisble(R.id.text_parking_time, View.GONE);
					
				}else if(item.getStatus()==1){//1预约失败
					helper.setVisble(R.id.text_parking_in_time, View.GONE);
					helper.setVisble(R.id.text_parking_out_time, View.GONE);
					helper.setVisble(R.id.text_park_money, View.VISIBLE);
					helper.setVisble(R.id.text_parking_time, View.GONE);
					helper.setVisble(R.id.text_appointment_time, View.GONE);
					helper.setText(R.id.text_park_money, "预约时间:"+TimeUtils.timeForDateAndMonthAndHoursAndSecond(item.getBookTime()));
					
				}else{//5完成  0预约成功
					helper.setVisble(R.id.text_parking_in_time, View.VISIBLE);
					helper.setVisble(R.id.text_parking_out_time, View.VISIBLE);
					helper.setText(R.id.text_parking_in_time, "入场时间:"+ ((item.getEnterTime()==0)? "" : TimeUtils.timeForDateAndMonthAndHoursAndSecond(item.getEnterTime())  ) );
					helper.setText(R.id.text_parking_out_time, "出场时间:"+ ((item.getExitTime()==0)? "" : TimeUtils.timeForDateAndMonthAndHoursAndSecond(item.getExitTime())  ) );
					helper.setVisble(R.id.text_park_money, View.VISIBLE);
					// optDouble returns NaN when amount is absent or not numeric, which is printed
					// as 0.0.
					helper.setText(R.id.text_park_money, "停车费用:"+(Double.isNaN(item.getAmount()) ? "0.0" : "" + item.getAmount() )+"元");
					long parkedMillis=item.getExitTime()-item.getEnterTime();
					// Integer division drops the seconds, for example enter 1,000,000 and exit
					// 4,600,000 gives 3,600,000 ms and 3,600,000 / 60,000 = 60 minutes.
					helper.setText(R.id.text_parking_time, "停车时长:"+ parkedMillis/(60*1000)+"分钟");
					helper.setVisble(R.id.text_parking_time, View.VISIBLE);
					helper.setVisble(R.id.text_appointment_time, View.VISIBLE);
				}
				helper.setText(R.id.text_park_status, item.getStatusName()); 
			}
		};
		
		listView.setAdapter(mCommonAdapter);
		
		// Wraps the list view so the listeners below can switch it to an empty or error state.
		mEmptyLayout=new  EmptyLayout(ActivityOrderListHistory.this, listView);
	
		StringBuffer sb=new StringBuffer(mMyApplication.app_server_yuyue_list);
		sb.append("?").append("key").append("=").append(mMyApplication.http_key);
		sb.append("&").append("memberId").append("=").append(SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
		// The status key is repeated once per wanted value, so the server receives 1, 2 and 5 as a
		// list.
		sb.append("&").append("status").append("=").append("1");//1预约失败
		sb.append("&").append("status").append("=").append("2");//2预约取消
		sb.append("&").append("status").append("=").append("5");//5完成
		
		
		// All parameters travel in the query string, so the form map is left empty.
		httpRequestForPost(new HashMap<String, String>(), sb.toString(), mMyApplication.app_server_yuyue_list, responseListenerYuyueServerList(), errorListener());
	}
	public Response.Listener<String> responseListenerYuyueServerList() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Closed before any branch so the dialog disappears on empty data, success and
				// parse failure alike.
				closeDialog();
				try {
					// An empty body or an empty JSON array both show the "no data" message and
					// skip parsing.
					if(response==null || response.equals("") || response.equals("[]")){
						mEmptyLayout.setEmptyMessage("没有数据");
						mEmptyLayout.showEmpty();
						return;
					}
					LogUtil.Log(response);
					JSONArray mJSONArray=new JSONArray(response);
					for (int i = 0; i < mJSONArray.length(); i++) {
						JSONObject mJSONObject=mJSONArray.optJSONObject(i);
						OrderBean ob=new OrderBean();
						ob.setId(mJSONObject.optString("id"));
						ob.setParkingName(mJSONObject.optString("parkingName"));
						ob.setMemberId(mJSONObject.optString("memberId"));
						ob.setCarNo(mJSONObject.optString("carNo"));
						ob.setServeId(mJSONObject.optString("serveId"));
						ob.setMemberId(mJSONObject.optString("memberId"));
						ob.setAmount(mJSONObject.optDouble("amount"));
						// Missing time fields become 0 through optLong, which convert treats as an
						// unknown time.
						ob.setCreateTime(mJSONObject.optLong("createTime"));
						ob.setBookTime(mJSONObject.optLong("bookTime"));
						//更新时间
						ob.setUpdatetime(mJSONObject.optLong("updateTime") );
						
						ob.setBookPeriod(mJSONObject.optInt("bookPeriod"));
						ob.setEnterTime(mJSONObject.optLong("enterTime"));
						ob.setExitTime(mJSONObject.optLong("exitTime"));
						ob.setTransactionId(mJSONObject.optString("transactionId"));
						ob.setStatus(mJSONObject.optInt("status"));
						ob.setStatusName(mJSONObject.optString("statusName"));
						OrderBeanList.add(ob);
					}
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
				closeDialog();
				mEmptyLayout.setErrorMessage("网络请求失败，请稍后再试！");
				mEmptyLayout.showError();
				NetworkResponse networkResponse= error.networkResponse;
				// With a server response the message comes from ErroUtil; with none, such as no
				// connection, the fixed "unknown error" text is used.
				if(networkResponse!=null){
					showMsgErro(ErroUtil.Log(networkResponse));
				}else{
					showMsgErro("未知错误");
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more:{
			// Opens a new instance of this same activity on top of the current one.
			Intent toActivityOrderListHistory =	new Intent(ActivityOrderListHistory.this, ActivityOrderListHistory.class);
			startActivity(toActivityOrderListHistory);
		}break;
		case R.id.btn_back:{
			finish();
		}break;
		default:
			break;
		}
	}
	
	/**
	 * 获取中文状态描述字符串
	 * @param status
	 * @return String
	 */
	public String getStatusString(int status) {
		// Stays null for any code outside 0 to 5, so callers receive null for unknown statuses.
		String s = null;
		switch (status) {
		case 0:
			s = "预约成功";
			break;
		case 1:
			s = "预约失败";
			break;
		case 2:
			s = "预约取消";
			break;
		case 3:
			s = "已入场";
			break;
		case 4:
			s = "已出场";
			break;
		case 5:
			s = "完成";
			break;
		default:
			break;
		}
		return s;
	}
}
