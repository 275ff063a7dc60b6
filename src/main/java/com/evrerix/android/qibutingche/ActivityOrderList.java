/*
 * Lists the member's current reservations and opens each one's detail screen on tap. Every
 * onResume posts a request whose key, memberId and three status values travel in the URL query, so
 * the list refreshes whenever the screen comes back to the foreground, including after a cancel on
 * the detail screen. The response listener rebuilds OrderBeanList from the JSON array and notifies
 * the adapter, whose convert callback draws each row. Empty replies and failures are shown through
 * the EmptyLayout built in init.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.OrderBean;
import com.evrerix.android.qibutingche.qrcode.QRCodeUtil;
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

public class ActivityOrderList extends BaseActivity implements View.OnClickListener {
	private TextView btn_back;
	private TextView more;
	/**
	 * Passed to the adapter in init; it is cleared and refilled in place so the adapter keeps
	 * reading the same list.
	 */
	private ArrayList<OrderBean> OrderBeanList = new ArrayList<OrderBean>();
	private ListView listView;
	private CommonAdapter<OrderBean> mCommonAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		mMyApplication.addActivity(this);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the list each time the screen becomes
		// visible again.
		showProgressDialog("");
		StringBuffer sb = new StringBuffer(mMyApplication.app_server_yuyue_list);
		sb.append("?").append("key").append("=").append(mMyApplication.http_key);
		sb.append("&").append("memberId").append("=")
				.append(SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
		// The status parameter is appended three times, so the query ends in
		// status=0&status=3&status=4 and carries all three values.
		sb.append("&").append("status").append("=").append("0");
		sb.append("&").append("status").append("=").append("3");
		sb.append("&").append("status").append("=").append("4");
		// Every parameter is already in the URL, so the post body map stays empty.
		HashMap<String, String> hm = new HashMap<String, String>();
		httpRequestForPost(hm, sb.toString(), mMyApplication.app_server_yuyue_list,
				responseListenerYuyueServerList(), errorListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void init() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.order);
		more = (TextView) findViewById(R.id.more);
		more.setText(R.string.order_history);
		more.setVisibility(View.VISIBLE);
		more.setOnClickListener(this);
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		mCommonAdapter = new CommonAdapter<OrderBean>(this, OrderBeanList, R.layout.layout_listview_item_current_order) {
			@Override
			public void convert(ViewHolder helper, final OrderBean item) {
				// A new QR image is generated on every bind, including each time the ListView
				// reuses a row while scrolling.
				QRCodeUtil mQrCodeUtil = new QRCodeUtil();
				mQrCodeUtil.createQRImage(item.getId(), (ImageView) helper.getView(R.id.img_qrcode));
				helper.setText(R.id.text_qrcode, "预约号:" + item.getId());
				helper.setText(R.id.name, item.getParkingName());
				helper.setText(R.id.title_time_value,
						"预约时间:" + TimeUtils.timeForDateAndMonthAndHoursAndSecond(item.getBookTime()));
				helper.setText(R.id.text_status, "订单状态:" + item.getStatusName());
				// The final item is captured, so each row's listener opens ActivityOrderInfo with
				// that row's id as the orderId extra.
				helper.setOnclick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent toActivityOrderInfo = new Intent(mMyApplication, ActivityOrderInfo.class);
						toActivityOrderInfo.putExtra("orderId", item.getId());
						startActivity(toActivityOrderInfo);
					}
				});
			}
		};
		listView.setAdapter(mCommonAdapter);
		// Both response listeners rely on this layout to show the empty and error states over the
		// list.
		mEmptyLayout = new EmptyLayout(this, listView);
	}

	public Response.Listener<String> responseListenerYuyueServerList() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				try {
					if ((response != null) & !response.equals("") & !response.equals("[]")) {
						LogUtil.Log(response);
						JSONArray result = new JSONArray(response);
						// Clearing before the loop makes each refresh replace the rows instead of
						// appending to them.
						OrderBeanList.clear();
						for (int i = 0; i < result.length(); i++) {
							JSONObject mJSONObject = result.optJSONObject(i);
							OrderBean ob = new OrderBean();
							ob.setId(mJSONObject.optString("id"));
							ob.setParkingName(mJSONObject.optString("parkingName"));
							ob.setMemberId(mJSONObject.optString("memberId"));
							ob.setCarNo(mJSONObject.optString("carNo"));
							ob.setServeId(mJSONObject.optString("serveId"));
							ob.setMemberId(mJSONObject.optString("memberId"));
							ob.setAmount(mJSONObject.optDouble("amount"));
							ob.setCreateTime(mJSONObject.optLong("createTime"));
							ob.setBookTime(mJSONObject.optLong("bookTime"));
							ob.setBookPeriod(mJSONObject.optInt("bookPeriod"));
							ob.setEnterTime(mJSONObject.optLong("enterTime"));
							ob.setExitTime(mJSONObject.optLong("exitTime"));
							ob.setTransactionId(mJSONObject.optString("transactionId"));
							ob.setStatus(mJSONObject.optInt("status"));
							ob.setStatusName(mJSONObject.optString("statusName"));
							OrderBeanList.add(ob);
						}
						mCommonAdapter.notifyDataSetChanged();
					} else {
						// An empty body or "[]" means no current orders: old rows are dropped and
						// the empty state is shown.
						OrderBeanList.clear();
						mCommonAdapter.notifyDataSetChanged();
						mEmptyLayout.setEmptyMessage("没有数据");
						mEmptyLayout.showEmpty();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// On a parse failure the previous rows stay in the list while the error state
					// is shown.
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
				// Any failed request shows the error state, plus a message from ErroUtil when the
				// server answered or a generic one otherwise.
				mEmptyLayout.setErrorMessage("网络请求失败，请稍后再试！");
				mEmptyLayout.showError();
				NetworkResponse response = error.networkResponse;
				if (response != null) {
					showMsgErro(ErroUtil.Log(response));
				} else {
					showMsgErro("未知错误");
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// The top-right button opens the history screen named by its text.
		case R.id.more:
			Intent toActivityOrderListHistory = new Intent(this, ActivityOrderListHistory.class);
			startActivity(toActivityOrderListHistory);
			break;
		}
	}

}
