/*
 * Shows the details of one car park and lets the user go on to book it. onCreate reads the
 * parcelled MarkerBean and an available-places count from the launching intent, builds the list
 * and photo through initView, then posts a status query. responseListenerCarParkInfo turns each
 * element of the returned JSON array into a fresh MarkerBean and appends labelled rows to
 * listItemViewBeanList, which the adapter renders. The progress dialog opened before the request
 * is closed by whichever of the success or error listeners runs. After a non-empty reply, the
 * booking button forwards the bean built from the server's data rather than the intent's.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.common.util.ViewUtils;

import com.amap.api.maps2d.model.LatLng;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.ListItemViewBean;
import com.evrerix.android.qibutingche.bean.MarkerBean;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCarParkInfo extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Renders listItemViewBeanList through layout_listview_item; it is created in initView and
	 * notified after each car park's rows are appended.
	 */
	private CommonAdapter<ListItemViewBean> ListItemViewAdapter;
	private TextView title, btn_back;
	private String id;
	private ListView list;
	private MarkerBean mMarkerBean;
	private ImageView img_carpark;
	private TextView btn_yuyue;
	/**
	 * Text for the discount row, read from the intent's bean in onCreate before the response
	 * replaces mMarkerBean, so the row always shows the caller's value.
	 */
	String FeetText = "";
	/**
	 * Bookable spaces passed by the caller, or 0 when the intent lacks the extra; shown beside the
	 * server's total in the totals row.
	 */
	int availablePlaces = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_carpark_info);
		// The extra is required, because every later step reads from this bean.
		mMarkerBean = this.getIntent().getParcelableExtra("markerBean");
		availablePlaces = this.getIntent().getIntExtra("availablePlaces", 0);
		// 如果有优惠
		FeetText = mMarkerBean.getFeetText();
		// initView runs before the request so the photo starts loading from the intent's data
		// while the query is pending.
		initView();
		showProgressDialog("");
		// Form fields of the status query are the app key, this car park's id and type=status; the
		// same server address is passed twice to httpRequestForPost.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("key", mMyApplication.http_key);
		hm.put("id", mMarkerBean.getId());
		hm.put("type", "status");
		httpRequestForPost(hm, mMyApplication.app_server,
				mMyApplication.app_server, responseListenerCarParkInfo(),
				errorListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void initView() {
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.title_carpark_info);
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		img_carpark = (ImageView) findViewById(R.id.img_carpark);
		list = (ListView) findViewById(R.id.list);
		ListItemViewAdapter = new CommonAdapter<ListItemViewBean>(this,
				listItemViewBeanList, R.layout.layout_listview_item) {
			@Override
			public void convert(ViewHolder helper, ListItemViewBean item) {
				helper.setText(R.id.title, item.getTitle());
				helper.setText(R.id.item_value, item.getValue());
			}
		};
		list.setAdapter(ListItemViewAdapter);
		// The list is still empty here; its height is recomputed again after each batch of rows is
		// added.
		ViewUtils.setListViewHeightBasedOnChildren(list);
		btn_yuyue = (TextView) findViewById(R.id.btn_yuyue);
		btn_yuyue.setOnClickListener(this);
		ListItemViewAdapter.notifyDataSetChanged();
		ViewUtils.setListViewHeightBasedOnChildren(list);
		// 加载停车场图片
		String img_url = mMyApplication.app_img_server + "?key="
				+ mMyApplication.img_key + "&type=photo&id="
				+ mMarkerBean.getId() + "&file=" + mMarkerBean.getPhoto();
		// The URL is built from key, id and photo file name; for example, id 12 and photo a.jpg
		// give ...?key=<img_key>&type=photo&id=12&file=a.jpg.
		img_carpark.setTag(img_url);
		LogUtil.Log("img_url" + img_url);
		MyApplication.IMAGE_CACHE.get(img_url, img_carpark);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_yuyue:
			// The booking screen receives whichever bean mMarkerBean holds at click time: the
			// intent's before a reply, afterwards the one built from the last array element.
			Intent toActivityAppointment = new Intent(this,
					ActivityAppointment.class);
			toActivityAppointment.putExtra("markerBean", mMarkerBean);
			startActivity(toActivityAppointment);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a new listener on each call; onCreate attaches one to the status request.
	 */
	public Response.Listener<String> responseListenerCarParkInfo() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				// A null or empty body only closes the dialog and adds no rows.
				if (response != null && !response.equals("")) {
					try {
						LogUtil.Log(response);
						JSONArray mJSONArray = new JSONArray(response);
						// Rows are appended and never cleared, so each array element adds seven
						// rows; an array of two car parks shows fourteen.
						for (int i = 0; i < mJSONArray.length(); i++) {
							JSONObject mJSONObject = mJSONArray.optJSONObject(i);
							// 坐标
							String LatLngs = mJSONObject
									.optString("coordinateAmap");
							// coordinateAmap is "lng,lat". For example, "116.39,39.90" gives Lng
							// 116.39 and Lat 39.90, while LatLng takes latitude first. A lot without
							// such a pair is listed without a position.
							boolean located = LatLngs.split(",").length > 1;
							double Lng = located ? Double.parseDouble(LatLngs.split(",")[0]) : 0;
							double Lat = located ? Double.parseDouble(LatLngs.split(",")[1]) : 0;
							mMarkerBean = new MarkerBean();
							mMarkerBean.setId(mJSONObject.optString("id"));
							mMarkerBean.setmLatLng(located ? new LatLng(Lat, Lng) : null);
							mMarkerBean.setPrice(mJSONObject.optString("feeText"));
							mMarkerBean.setName(mJSONObject.optString("name"));
							mMarkerBean.setPhoto(mJSONObject.optString("photo"));
							mMarkerBean.setAddress(mJSONObject.optString("address"));
							mMarkerBean.setTotalPlaces(mJSONObject.optInt("totalPlaces"));
							mMarkerBean.setRoad_entrance(mJSONObject.optString("mainRoad"));
							mMarkerBean.setParking_difficulty(mJSONObject.optString("difficulty"));
							mMarkerBean.setParking_time(mJSONObject.optString("parking_time"));
							mMarkerBean.setStatus(mJSONObject.optString("status"));
							mMarkerBean.setServeId(mJSONObject.optString("serveId"));
							mMarkerBean.setOpenTime(mJSONObject.optString("openTime"));
							mMarkerBean.setCloseTime(mJSONObject.optString("closeTime"));
							ListItemViewBean itemName = new ListItemViewBean();
							itemName.setTitle("停车场名称");
							itemName.setValue(mMarkerBean.getName());
							listItemViewBeanList.add(itemName);
							ListItemViewBean itemAddress = new ListItemViewBean();
							itemAddress.setTitle("停车场地址");
							itemAddress.setValue(mMarkerBean.getAddress());
							listItemViewBeanList.add(itemAddress);
							ListItemViewBean itemTotal = new ListItemViewBean();
							itemTotal.setTitle("总车位｜可预约车位");
							// For example, totalPlaces 50 from the server and 8 from the intent
							// display as 50｜8; a missing totalPlaces reads as 0 through optInt.
							itemTotal.setValue(mMarkerBean.getTotalPlaces() + "｜"
									+ availablePlaces);
							listItemViewBeanList.add(itemTotal);
							ListItemViewBean itemPrice = new ListItemViewBean();
							itemPrice.setTitle("标准价格");
							itemPrice.setValue(mMarkerBean.getPrice());
							listItemViewBeanList.add(itemPrice);
							ListItemViewBean itemDiscount = new ListItemViewBean();
							itemDiscount.setTitle("优惠价格");
							itemDiscount.setValue(FeetText);
							listItemViewBeanList.add(itemDiscount);
							ListItemViewBean itemDifficulty = new ListItemViewBean();
							itemDifficulty.setTitle("停车难度");
							String parking_difficulty = mMarkerBean.getParking_difficulty();
							// Only the codes 1, 2 and 3 map to easy, normal and hard; any other
							// code leaves the row's value unset.
							if (parking_difficulty.equals("1")) {
								itemDifficulty.setValue("容易");
							} else if (parking_difficulty.equals("2")) {
								itemDifficulty.setValue("普通");
							} else if (parking_difficulty.equals("3")) {
								itemDifficulty.setValue("困难");
							}
							listItemViewBeanList.add(itemDifficulty);
							ListItemViewBean itemTime = new ListItemViewBean();
							itemTime.setTitle("可预约时间区间");
							// Equal times, such as 00:00 and 00:00, show all day; otherwise 08:00
							// and 22:00 show 08:00至22:00. Two missing fields are both empty
							// strings from optString and so also show all day.
							if(mMarkerBean.getOpenTime().equals(mMarkerBean.getCloseTime())){
								itemTime.setValue("全天");
							}else{
								itemTime.setValue(mMarkerBean.getOpenTime()+"至"+mMarkerBean.getCloseTime());
							}
							listItemViewBeanList.add(itemTime);
							// This runs inside the loop, so the list refreshes and is resized
							// after every car park rather than once at the end.
							ListItemViewAdapter.notifyDataSetChanged();
							ViewUtils.setListViewHeightBasedOnChildren(list);
							// 加载停车场图片
							String img_url = mMyApplication.app_img_server
									+ "?key=" + mMyApplication.img_key
									+ "&type=photo&id=" + mMarkerBean.getId()
									+ "&file=" + mMarkerBean.getPhoto();
							// Reloads the photo with the server's id and file name, which can
							// differ from the intent's values loaded in initView.
							img_carpark.setTag(img_url);
							LogUtil.Log("img_url" + img_url);
							MyApplication.IMAGE_CACHE.get(img_url, img_carpark);
						}
					} catch (JSONException e) {
						// A body that is not a JSON array is logged and reported; the list keeps
						// whatever rows it had.
						e.printStackTrace();
						showMsgErro("查询失败");
					}
				}
			}
		};
	}

	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Closes the progress dialog opened in onCreate before reporting.
				closeDialog();
				NetworkResponse networkResponse = error.networkResponse;
				// networkResponse is null when no HTTP response arrived, for example on a
				// connection failure; then a generic unknown-error message is shown instead.
				if (networkResponse != null) {
					showMsgErro(ErroUtil.Log(networkResponse));
				} else {
					showMsgErro("未知错误");
				}
			}
		};
	}

	/**
	 * Field initialisers run at construction whatever their position, so this list exists before
	 * initView hands it to the adapter.
	 */
	private ArrayList<ListItemViewBean> listItemViewBeanList = new ArrayList<ListItemViewBean>();
}
