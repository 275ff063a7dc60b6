/*
 * Shows one parking reservation fetched by its id and lets the user cancel it. onCreate reads the
 * id from the launching intent, builds the views and posts the id with the app key. The reply is
 * parsed into the shared ob field, a QR code of the id is drawn and the text views are filled. The
 * cancel button acts only once ob is set and its status is 0. After the user confirms, it posts a
 * cancel request whose reply replaces ob and refreshes most text views, and both requests keep a
 * progress dialog up until a listener closes it.
 */
package com.evrerix.android.qibutingche;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.bean.OrderBean;
import com.evrerix.android.qibutingche.qrcode.QRCodeUtil;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.TimeUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderInfo extends BaseActivity implements View.OnClickListener {
	private TextView btn_back;
	private TextView btn_order_cance;
	/**
	 * Order last parsed from the server. It is null until the detail reply arrives and is replaced
	 * again by the cancel reply, so onClick can ignore cancel taps made before loading ends.
	 */
	OrderBean ob;
	private String orderId;
	private ImageView iv_qrcode;
	private TextView text_qrcode;
	private TextView text_park_name;
	private TextView text_car_no;
	private TextView text_appintment_time;
	private TextView text_parking_time;
	private TextView text_enter_time;
	private TextView text_exit_time;
	private TextView text_status;
	/**
	 * Side of the square QR image in pixels; onCreate replaces the 600 default with the display
	 * width.
	 */
	int width = 600;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_info);
		mMyApplication.addActivity(this);
		// ActivityOrderList puts this extra from the tapped order's id; it is sent unchanged as
		// the "id" parameter.
		orderId = getIntent().getStringExtra("orderId");
		initView();

		WindowManager wm = this.getWindowManager();

		// getWidth gives the display width in pixels, e.g. 1080 on a 1080-pixel-wide screen, so
		// the QR view becomes 1080 by 1080 and spans the full width.
		width = wm.getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
		iv_qrcode.setLayoutParams(lp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the addActivity call made in onCreate.
		mMyApplication.removeActivity(this);
	}

	public void initView() {

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.order_info);

		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		text_qrcode = (TextView) findViewById(R.id.text_qrcode);
		text_park_name = (TextView) findViewById(R.id.text_park_name);
		text_car_no = (TextView) findViewById(R.id.text_car_no);
		text_appintment_time = (TextView) findViewById(R.id.text_appintment_time);
		text_parking_time = (TextView) findViewById(R.id.text_parking_time);
		text_enter_time = (TextView) findViewById(R.id.text_enter_time);
		text_exit_time = (TextView) findViewById(R.id.text_exit_time);
		text_status = (TextView) findViewById(R.id.text_status);
		btn_order_cance = (TextView) findViewById(R.id.btn_order_cance);
		btn_order_cance.setOnClickListener(this);
		// The dialog stays up until responseListenerOrderInfo or errorListener calls closeDialog.
		showProgressDialog("");
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("id", orderId);
		hm.put("key", mMyApplication.http_key);
		// The list endpoint is used both as URL and as request tag; with an id given, its reply is
		// parsed below as a single JSON object, not an array.
		httpRequestForPost(hm, mMyApplication.app_server_yuyue_list, mMyApplication.app_server_yuyue_list,
				responseListenerOrderInfo(), errorListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_order_cance:
			// Taps before the detail reply arrives, or after it failed, do nothing because there
			// is no order yet.
			if (ob == null) {
				break;
			}
			// Only status 0 may be cancelled, the same rule the detail listener uses to show the
			// button, so any other status gets an error message and no dialog.
			if (ob.getStatus() != 0) {
				showMsgErro("无法取消改订单");
				return;
			}
			// The first button confirms and sends the cancel request; the second only closes the
			// dialog.
			showAlertDialog("您确定要取消当前的订单吗？", "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showProgressDialog("");
					HashMap<String, String> hm = new HashMap<String, String>();
					// Cancels by the id parsed from the server reply rather than by the orderId
					// extra.
					hm.put("id", ob.getId());
					hm.put("key", mMyApplication.http_key);
					httpRequestForPost(hm, mMyApplication.app_server_yuyue_cancel,
							"mMyApplication.app_server_yuyue_cancel", responseListenerOrderCancel(), errorListener());
				}
			}, "点错了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	public Response.Listener<String> responseListenerOrderInfo() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				LogUtil.Log(response);
				try {
					// An empty body or "[]" counts as a failed request and only shows the error
					// message.
					if ((response != null) & !response.equals("") & !response.equals("[]")) {
						JSONObject mJSONObject = new JSONObject(response);
						// The org.json opt getters fill defaults for missing keys: "" for strings,
						// 0 for ints and longs, NaN for doubles, so an absent enterTime becomes 0.
						ob = new OrderBean();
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
						if (ob.getId() != null) {
							QRCodeUtil mQrCodeUtil = new QRCodeUtil();
							// Encodes the id string into iv_qrcode, already sized in onCreate; the
							// same id is printed under it.
							mQrCodeUtil.createQRImage(ob.getId(), iv_qrcode);
							text_qrcode.setText(ob.getId());
						}
						// INVISIBLE, unlike GONE, keeps the button's layout space for
						// non-cancellable orders.
						if (ob.getStatus() == 0) {
							btn_order_cance.setVisibility(View.VISIBLE);
						} else {
							btn_order_cance.setVisibility(View.INVISIBLE);
						}
						text_park_name.setText(ob.getParkingName());
						text_car_no.setText(ob.getCarNo());
						text_appintment_time.setText(TimeUtils.timeForDateAndMonthAndHoursAndSecond(ob.getBookTime()));
						// Shows the period as a number followed by the minutes unit, e.g. 30
						// becomes 30 with that suffix.
						text_parking_time.setText(ob.getBookPeriod() + "分钟");
						// A time of 0, which is also what a missing key yields, is shown blank
						// instead of being formatted.
						text_enter_time.setText(ob.getEnterTime() == 0 ? "" : TimeUtils
								.timeForDateAndMonthAndHoursAndSecond(ob.getEnterTime()));
						text_exit_time.setText(ob.getExitTime() == 0 ? "" : TimeUtils
								.timeForDateAndMonthAndHoursAndSecond(ob.getExitTime()));
						text_status.setText(ob.getStatusName());
					} else {
						showMsgErro("网络请求失败，请稍后再试！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that does not parse as a JSON object ends here with the same message
					// as an empty one.
					showMsgErro("网络请求失败，请稍后再试！");
				}
			}
		};
	}

	public Response.Listener<String> responseListenerOrderCancel() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				LogUtil.Log(response);
				try {
					if ((response != null) & !response.equals("") & !response.equals("[]")) {
						JSONObject mJSONObject = new JSONObject(response);
						// The cancel reply is read as the updated order, so a later cancel tap
						// checks the new status.
						ob = new OrderBean();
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
						// Only these fields are refreshed; the QR code, parking period and cancel
						// button stay as they were.
						text_park_name.setText(ob.getParkingName());
						text_car_no.setText(ob.getCarNo());
						text_appintment_time.setText(TimeUtils.timeForDateAndMonthAndHoursAndSecond(ob.getBookTime()));
						text_enter_time.setText(ob.getEnterTime() == 0 ? "" : TimeUtils
								.timeForDateAndMonthAndHoursAndSecond(ob.getEnterTime()));
						text_exit_time.setText(ob.getExitTime() == 0 ? "" : TimeUtils
								.timeForDateAndMonthAndHoursAndSecond(ob.getExitTime()));
						text_status.setText(ob.getStatusName());
					} else {
						showMsgErro("网络请求失败，请稍后再试！");
					}
				} catch (JSONException e) {
					// A malformed cancel reply is only logged, with no message to the user.
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Overrides the base listener and serves both the detail and the cancel request.
	 */
	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeDialog();
				NetworkResponse response = error.networkResponse;
				// When the server answered, ErroUtil.Log turns its response into the message; with
				// no response, as on a timeout or lost connection, a generic message is shown.
				if (response != null) {
					showMsgErro(ErroUtil.Log(response));
				} else {
					showMsgErro("未知错误");
				}
			}
		};
	}

}
