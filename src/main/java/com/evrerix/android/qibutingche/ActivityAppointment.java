/*
 * Activity where the user books a parking space at the lot passed in through the intent. At start
 * it posts the lot's serve id to the booking-price endpoint, and the reply fills the opening
 * hours. Each time the picker writes a time, it queries again with that time, and the reply also
 * sets leftPlace. The book button checks the car number, phone and code (when logged out),
 * duration, date, day limit and opening hours. It then either logs in first or asks for a fee
 * quote, and the quote's reply opens ActivityCreatOrder. The listeners write shared fields
 * (leftPlace, openTime, closeTime, yuyue, parking_time_double, isCheckPhone) that onClick reads
 * back later.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.bean.MarkerBean;
import com.evrerix.android.qibutingche.event.GetuiEvent;
import com.evrerix.android.qibutingche.event.LoginEvent;
import com.evrerix.android.qibutingche.util.DateTimePickDialogUtil;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.evrerix.android.qibutingche.util.TimeUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAppointment extends BaseActivity implements View.OnClickListener{

	
	/**
	 * Lot from the "markerBean" extra: getServeId keys the hours and places queries and the order,
	 * while getId keys the fee quote.
	 */
	private MarkerBean mMarkerBean;

	private TextView btn_back;
	private EditText input_car_no;
	private TextView input_appintment_time;
	private TextView btn_select_time;
	private EditText input_parking_time;
	private TextView text_appintment_pay;
	private TextView btn_appintment;
	private LinearLayout ll_login;
	private EditText input_phone;
	private EditText input_code;
	private TextView btn_get_code;
	/**
	 * Set true only by a parsed login reply; while the login panel is shown, the book button skips
	 * straight to the fee quote once this is true.
	 */
	boolean isCheckPhone = false;
	
	/**
	 * Free spaces for the chosen time; both the code button and the book button refuse to continue
	 * while this is 0 or less.
	 */
	private int leftPlace = 0;
	
	/**
	 * Parking duration in hours, parsed from input_parking_time; 0 stands for empty or unparseable
	 * input.
	 */
	double 	parking_time_double = 0;
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	/**
	 * Only the time-of-day part of the chosen booking, parsed as "HH:mm" so it compares on the
	 * same footing as openTime and closeTime.
	 */
	Date yuyue;
	private int availablePlaces;
	/**
	 * Opening hours parsed as "HH:mm" from server replies; null until a reply has set them.
	 */
	private Date openTime;
	private Date closeTime;
	private String feeText;
	
	/**
	 * Raw body of the fee-quote reply, forwarded unchanged as the "price" extra.
	 */
	String price = "";
	/**
	 * Kept so onDestroy can cancel the code countdown.
	 */
	private MyCountDownTimerRengou timer;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy so the application's activity list stays in
		// step.
		mMyApplication.addActivity(this);
		setContentView(R.layout.activity_appintment);
		// Must run before initView, which reads mMarkerBean to build the first hours query.
		mMarkerBean = getIntent().getParcelableExtra("markerBean");

		initView();
	}
	 


	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
		// Stops the countdown so its callbacks no longer touch the button after the screen is
		// gone.
		if(timer != null) timer.cancel();
	}


	/**
	 * Binds views and listeners, fills defaults from stored preferences, and sends the first hours
	 * query; the watcher on the time view drives the later queries.
	 */
	public void initView(){
		((TextView)findViewById(R.id.title)).setText(R.string.tab_yuyue);
        btn_back = (TextView)findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        
        
		input_car_no = (EditText)findViewById(R.id.input_car_no);
		
		input_appintment_time = (TextView)findViewById(R.id.input_appintment_time);

		btn_select_time = (TextView)findViewById(R.id.btn_select_time);
		btn_select_time.setOnClickListener(this);
		
		input_parking_time = (EditText)findViewById(R.id.input_parking_time);
		// Re-parses the duration whenever the field gains or loses focus; text that
		// Double.parseDouble rejects yields 0.
		input_parking_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String parking_time = input_parking_time.getText().toString().trim();
				if(!parking_time.equals("")){
					try{
						parking_time_double = Double.parseDouble(parking_time);
					}catch(NumberFormatException e){
						parking_time_double = 0;
					}
				}else{
					parking_time_double = 0;
				}
			}
		});
		// Default of 2 hours; the field is set directly as well, since setText alone does not fire
		// the focus listener.
		input_parking_time.setText("2");
		parking_time_double = 2;
		
		text_appintment_pay = (TextView)findViewById(R.id.text_appintment_pay);
		
		
		ll_login = (LinearLayout)findViewById(R.id.ll_login);
		
		input_phone = (EditText)findViewById(R.id.input_phone);
		input_code = (EditText)findViewById(R.id.input_code);
		
		btn_get_code = (TextView)findViewById(R.id.btn_get_code);
		btn_get_code.setOnClickListener(this);
		
		// A stored non-empty memberId counts as logged in; ll_login's visibility is later read in
		// onClick as the logged-out flag.
		if(SharedPreferencesUtil.getString(mMyApplication, "memberId").length() >0){
			ll_login.setVisibility(View.GONE);
		}else{
			input_phone.setEnabled(true);
			ll_login.setVisibility(View.VISIBLE);
		}
		
		input_appintment_time.setText("");
		input_appintment_time.setOnClickListener(this);
		// Prefills the stored car number; a stored literal "null" is shown as empty.
		input_car_no.setText(SharedPreferencesUtil.getString(mMyApplication, "carNo").equals("null")?"":SharedPreferencesUtil.getString(mMyApplication, "carNo"));
		
		btn_appintment = (TextView)findViewById(R.id.btn_appintment);
		btn_appintment.setOnClickListener(this);

		// Runs whenever the time text changes, for example after the picker fills it.
		input_appintment_time.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (input_appintment_time.getText().toString().trim().length()>0) {


					Date temp = TimeUtils.stringToDate(input_appintment_time.getText().toString().trim(), "yyyy-MM-dd HH:mm");
					
					String temp_str = input_appintment_time.getText().toString().trim();
					// Keeps what follows the first space, e.g. "09:30", so only the clock time is
					// compared with the opening hours.
					temp_str = temp_str.substring(temp_str.indexOf(" ")).trim();
					yuyue = TimeUtils.stringToDate(temp_str, "HH:mm");
					Date new_time = new Date(System.currentTimeMillis());
					
					// A time already past is refused before any query is sent.
					if(new_time.after(temp)){
						showMsgErro("预约时间不能早于当前时间");
						return;
					}
					// Equal open and close times mean the lot takes bookings at any time of day.
					// Hours still unknown (the request sent at the end of initView failed) go to
					// the same query, whose response fills them.
					if(openTime == null || closeTime == null || openTime.compareTo(closeTime) == 0){
						showProgressDialog("");
						HashMap<String,String> merchant = new HashMap<String, String>();
						merchant.put("id", mMarkerBean.getServeId());
						merchant.put("key", mMyApplication.http_key);
						merchant.put("bookTime", input_appintment_time.getText().toString().trim());
						httpRequestForPost(merchant, mMyApplication.app_server_yuyue_price, mMyApplication.app_server_yuyue_price,responseListenerLeftPlaces(),errorListener());
					}else if(openTime.compareTo(closeTime) < 0){
						// Daytime hours: the time must fall strictly inside, so with 08:00 to
						// 20:00 both 08:00 and 20:00 are refused.
						if(!(yuyue.after(openTime) && yuyue.before(closeTime))){
							showMsgErro("本停车场可预约时间为"+TimeUtils.timeForHourAndMinute(openTime.getTime())+"~"+TimeUtils.timeForHourAndMinute(closeTime.getTime()));
							return;
						}else{
							showProgressDialog("");
							HashMap<String,String> merchant = new HashMap<String, String>();
							merchant.put("id", mMarkerBean.getServeId());
							merchant.put("key", mMyApplication.http_key);
							merchant.put("bookTime", input_appintment_time.getText().toString().trim());
							// Sends the chosen time as bookTime; responseListenerLeftPlaces
							// refreshes the hours and sets leftPlace.
							httpRequestForPost(merchant, mMyApplication.app_server_yuyue_price, mMyApplication.app_server_yuyue_price,responseListenerLeftPlaces(),errorListener());
						}
						
					}else if(openTime.compareTo(closeTime) > 0){
						// opening hours span midnight
						if(yuyue.after(closeTime) && yuyue.before(openTime)){
							// Overnight hours, e.g. 22:00 to 06:00: 03:00 passes and 12:00 is
							// refused; unlike the daytime case, 22:00 and 06:00 themselves pass.
							showMsgErro("本停车场可预约时间为"+TimeUtils.timeForHourAndMinute(openTime.getTime())+"~"+TimeUtils.timeForHourAndMinute(closeTime.getTime()));
							return;
						}else{
							showProgressDialog("");
							HashMap<String,String> merchant = new HashMap<String, String>();
							merchant.put("id", mMarkerBean.getServeId());
							merchant.put("key", mMyApplication.http_key);
							merchant.put("bookTime", input_appintment_time.getText().toString().trim());
							httpRequestForPost(merchant, mMyApplication.app_server_yuyue_price, mMyApplication.app_server_yuyue_price,responseListenerLeftPlaces(),errorListener());
						}
					}
						
				}
			}
		});
		// Initial query without bookTime; responseListenerMerchant sets the hours but leaves
		// leftPlace at 0, so a time must still be picked.
		showProgressDialog("");
		HashMap<String,String> merchant = new HashMap<String, String>();
		merchant.put("id", mMarkerBean.getServeId());
		merchant.put("key", mMyApplication.http_key);
		httpRequestForPost(merchant, mMyApplication.app_server_yuyue_price, mMyApplication.app_server_yuyue_price,responseListenerMerchant(),errorListener());
	}
	
	/**
	 * Each button runs the same checks from scratch on the current field values, then sends one
	 * request whose listener carries the flow on.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_code:
			// Requesting an SMS code runs the full booking checks first, so a code is only sent
			// for a booking that could go ahead.
			if(!MatcherUtil.isCarNo(input_car_no.getText().toString().trim())){
				showMsgErro("请填写正确的车牌号码");
			}else if(!MatcherUtil.isPhone(input_phone.getText().toString().trim())){
				showMsgErro("请填写正确的手机号码");
			}else{
				String parking_time_ = input_parking_time.getText().toString().trim();
				if(!parking_time_.equals("")){
					try{
						parking_time_double = Double.parseDouble(parking_time_);
					}catch(NumberFormatException e){
						// only a decimal point counts as 0
						parking_time_double = 0;
					}
					// Above 24 hours is refused; unlike the book button, a duration of 0 passes
					// here.
					if(parking_time_double>24){
						showMsgErro("停车时长不能超过24小时");
						return;
					}
				}else{
					parking_time_double = 0;
					showMsgErro("停车时长不能为空");
					return;
				}
				
				if (input_appintment_time.getText().toString().trim().length()>0) {
					Date temp = TimeUtils.stringToDate(input_appintment_time.getText().toString().trim(), "yyyy-MM-dd HH:mm");
					Date new_time = new Date(System.currentTimeMillis());
					
					String temp_str = input_appintment_time.getText().toString().trim();
					temp_str = temp_str.substring(temp_str.indexOf(" ")).trim();
					yuyue = TimeUtils.stringToDate(temp_str, "HH:mm");
					// leftPlace stays 0 until a left-places response arrives.
					if(leftPlace<=0){
						showMsgErro("该时间段已无可预约车位，请重新选择预约时间");
						return;
					}
					
					if(new_time.after(temp)){
						showMsgErro("预约时间不能早于当前时间");
						return;
					}else 

					if(TimeUtils.daysOfTwo(new_time, temp)>SharedPreferencesUtil.getInt(mMyApplication, "bookDayLimit")){
						showMsgErro("预订天数不能超过"+SharedPreferencesUtil.getInt(mMyApplication, "bookDayLimit")+"天");
						return;
					}
					
					if(openTime == null || closeTime == null || openTime.compareTo(closeTime) == 0){
						// open all day or hours unknown, any time is accepted
					}else if(openTime.compareTo(closeTime) < 0){
						if(!(yuyue.after(openTime) && yuyue.before(closeTime))){
							showMsgErro("本停车场可预约时间为"+TimeUtils.timeForHourAndMinute(openTime.getTime())+"~"+TimeUtils.timeForHourAndMinute(closeTime.getTime()));
							return;
						}
					}else if(openTime.compareTo(closeTime) > 0){
						if(yuyue.after(closeTime) && yuyue.before(openTime)){
							showMsgErro("本停车场可预约时间为"+TimeUtils.timeForHourAndMinute(openTime.getTime())+"~"+TimeUtils.timeForHourAndMinute(closeTime.getTime()));
							return;
						}
					}
					
					showProgressDialog("");
					HashMap<String, String> register = new HashMap<String, String>();
					register.put("tel", input_phone.getText().toString().trim());
					register.put("key", mMyApplication.http_key);
					// Asks the register endpoint to send a code to the phone;
					// responseListenerRegister starts the resend countdown.
					httpRequestForPost(register, mMyApplication.app_server_register, mMyApplication.app_server_register,responseListenerRegister(),errorListener());
				}else{
					showMsgErro("预约时间不能为空");
				}
			}
			break;
		case R.id.btn_select_time:
			// The picker starts from the current text and is given the time view to fill, which in
			// turn fires the watcher above.
			DateTimePickDialogUtil mDateTimePickDialogUtil = new DateTimePickDialogUtil(
					mActivity, input_appintment_time.getText().toString().trim());
			mDateTimePickDialogUtil.dateTimePicKDialog(input_appintment_time);
			break;
		case R.id.btn_appintment:
			if(!MatcherUtil.isCarNo(input_car_no.getText().toString().trim())){
				showMsgErro("请填写正确的车牌号码");
			}else if(ll_login.getVisibility() == View.VISIBLE && !MatcherUtil.isPhone(input_phone.getText().toString().trim())){
				showMsgErro("请填写正确的手机号码");
			}else if(ll_login.getVisibility() == View.VISIBLE && input_code.getText().toString().trim().length()!=4){
				showMsgErro("请填写您的短信验证码");
			}else{
				String parking_time = input_parking_time.getText().toString().trim();
				if(!parking_time.equals("")){
					try{
						parking_time_double = Double.parseDouble(parking_time);
					}catch(NumberFormatException e){
						// only a decimal point counts as 0, refused below like "0"
						parking_time_double = 0;
					}
					if(parking_time_double>24){
						showMsgErro("停车时长不能超过24小时");
						return;
					}
				}else{
					parking_time_double = 0;
					showMsgErro("停车时长不能为空");
					return;
				}
				if (input_appintment_time.getText().toString().trim().length()>0) {
					Date temp = TimeUtils.stringToDate(input_appintment_time.getText().toString().trim(), "yyyy-MM-dd HH:mm");
					Date new_time = new Date(System.currentTimeMillis());

					String temp_str = input_appintment_time.getText().toString().trim();
					temp_str = temp_str.substring(temp_str.indexOf(" ")).trim();
					yuyue = TimeUtils.stringToDate(temp_str, "HH:mm");
					if(leftPlace<=0){
						showMsgErro("该时间段已无可预约车位，请重新选择预约时间");
						return;
					}

					if(new_time.after(temp)){
						showMsgErro("预约时间不能早于当前时间");
						return;
					}
					if(TimeUtils.daysOfTwo(new_time, temp)>SharedPreferencesUtil.getInt(mMyApplication, "bookDayLimit")){
						showMsgErro("预订天数不能超过"+SharedPreferencesUtil.getInt(mMyApplication, "bookDayLimit")+"天");
						return;
					}
					if(openTime == null || closeTime == null || openTime.compareTo(closeTime) == 0){
						// open all day or hours unknown, any time is accepted
					}else if(openTime.compareTo(closeTime) < 0){
						if(!(yuyue.after(openTime) && yuyue.before(closeTime))){
							showMsgErro("本停车场可预约时间为"+TimeUtils.timeForHourAndMinute(openTime.getTime())+"~"+TimeUtils.timeForHourAndMinute(closeTime.getTime()));
							return;
						}
					}else if(openTime.compareTo(closeTime) > 0){
						if(yuyue.after(closeTime) && yuyue.before(openTime)){
							showMsgErro("本停车场可预约时间为"+TimeUtils.timeForHourAndMinute(openTime.getTime())+"~"+TimeUtils.timeForHourAndMinute(closeTime.getTime()));
							return;
						}
					}

					
					// Catches a duration of 0, whether typed as "0" or unparseable, which the
					// checks above let through.
					if(yuyue == null || parking_time_double == 0){
						showMsgErro("预约时间或者停车时长有误，请重新输入");
						return;
					}
					
					
					// Logged out and not yet verified here: log in first, and
					// responseListenerLogin sends the fee quote itself.
					if(ll_login.getVisibility() == View.VISIBLE){
						if(isCheckPhone){
							showProgressDialog("");
							HashMap<String,String> hm = new HashMap<String, String>();
							hm.put("id", mMarkerBean.getId());
							hm.put("key", mMyApplication.http_key);
							hm.put("type", "feeEx");
							// Only the clock time and period go to the quote; the full date
							// reaches the next screen through the bookTime extra.
							hm.put("time", TimeUtils.timeForHourAndMinute(yuyue.getTime()));
							// Hours to whole minutes, truncating: 2 gives 120, 1.75 gives 105,
							// 0.01 gives 0.
							int bookPeriod = (int)(parking_time_double*60);
							hm.put("period", bookPeriod+"");
				
							// Logs the untruncated product, e.g. 120.0, while the request carries
							// 120.
							LogUtil.Log("id="+mMarkerBean.getId()+"&type=feeEx&time="+TimeUtils.timeForHourAndMinute(yuyue.getTime())+"&period="+parking_time_double*60
									);
							
							httpRequestForPost(hm, mMyApplication.app_server, mMyApplication.app_server,responseListenerPrice(),errorListener());
							
						}else{
							showProgressDialog("");
							HashMap<String, String> login = new HashMap<String, String>();
							login.put("tel", input_phone.getText().toString().trim());
							login.put("code", input_code.getText().toString().trim());
							login.put("key", mMyApplication.http_key);
							httpRequestForPost(login, mMyApplication.app_server_login, mMyApplication.app_server_login,responseListenerLogin(),errorListener());
						}
					}else{
						
						showProgressDialog("");
						HashMap<String,String> hm = new HashMap<String, String>();
						hm.put("id", mMarkerBean.getId());
						hm.put("key", mMyApplication.http_key);
						hm.put("type", "feeEx");
						hm.put("time", TimeUtils.timeForHourAndMinute(yuyue.getTime()));
						int bookPeriod = (int)(parking_time_double*60);
						hm.put("period", bookPeriod+"");
						
						LogUtil.Log("id="+mMarkerBean.getId()+"&type=feeEx&time="+TimeUtils.timeForHourAndMinute(yuyue.getTime())+"&period="+parking_time_double*60
								);
						
						httpRequestForPost(hm, mMyApplication.app_server, mMyApplication.app_server,responseListenerPrice(),errorListener());
					}
					
				}else{
					showMsgErro("预约时间不能为空");
				}
			}
			break;
		case R.id.btn_login:
			// Checks only the phone; the code is sent as typed, even if empty.
			if(!MatcherUtil.isPhone(input_phone.getText().toString().trim())){
				showMsgErro("请填写正确的手机号码和验证码");
			}else{
				showProgressDialog("");
				HashMap<String, String> login = new HashMap<String, String>();
				login.put("tel", input_phone.getText().toString().trim());
				login.put("code", input_code.getText().toString().trim());
				login.put("key", mMyApplication.http_key);
				httpRequestForPost(login, mMyApplication.app_server_login, mMyApplication.app_server_login,responseListenerLogin(),errorListener());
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
	 * Reply to the initial query: stores the available places, opening hours and fee text, and
	 * leaves leftPlace alone.
	 */
	public Response.Listener<String> responseListenerMerchant() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				LogUtil.Log(response);
				// An empty body or "[]" counts as a failed query, just like unparseable JSON.
				if(response != null&&!response.equals("")&&!response.equals("[]")){
					JSONObject result;
					try {
						result = new JSONObject(response);
						// optInt and optString give 0 and "" for absent keys instead of throwing.
						availablePlaces = result.optInt("availablePlaces");
						
						String openTime_str = result.optString("openTime");
						String closeTime_str = result.optString("closeTime");
						
						openTime = TimeUtils.stringToDate(openTime_str, "HH:mm");
						closeTime = TimeUtils.stringToDate(closeTime_str, "HH:mm");
						
						feeText = result.optString("feeText");
						
						
					} catch (JSONException e) {
						e.printStackTrace();
						showMsgErro("查询失败");
					}
				}else{
					showMsgErro("查询失败");
				}
			}
		};
	}

	/**
	 * Reply to a query that carried bookTime: refreshes the same fields as the initial reply and
	 * also stores leftPlaces for the chosen time.
	 */
	public Response.Listener<String> responseListenerLeftPlaces() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				LogUtil.Log(response);
				if(response != null&&!response.equals("")&&!response.equals("[]")){
					JSONObject result;
					try {
						result = new JSONObject(response);
						availablePlaces = result.optInt("availablePlaces");
						
						String openTime_str = result.optString("openTime");
						String closeTime_str = result.optString("closeTime");
						
						openTime = TimeUtils.stringToDate(openTime_str, "HH:mm");
						closeTime = TimeUtils.stringToDate(closeTime_str, "HH:mm");
						
						feeText = result.optString("feeText");
						leftPlace = result.optInt("leftPlaces");
						// Warns at once; the buttons also refuse to go on while leftPlace is 0 or
						// less.
						if(leftPlace <= 0){
							showMsgErro("该时间段已无可预约车位，请重新选择预约时间");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						showMsgErro("查询失败");
					}
				}else{
					showMsgErro("查询失败");
				}
			}
		};
	}
	
	/**
	 * Fee-quote reply: any non-empty body other than "[]" is taken as the price and opens the
	 * order screen.
	 */
	public Response.Listener<String> responseListenerPrice() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				LogUtil.Log(response);
				if(response != null&&!response.equals("")&&!response.equals("[]")){
					price = response;
					Intent toActivityCreatOrder = new Intent(getApplicationContext(), ActivityCreatOrder.class);
					toActivityCreatOrder.putExtra("price", price);		
					// Period, time and car number are read again at reply time, so edits made
					// while waiting are what reach ActivityCreatOrder.
					toActivityCreatOrder.putExtra("bookPeriod", (int)(parking_time_double*60));	
					toActivityCreatOrder.putExtra("bookTime", input_appintment_time.getText().toString().trim());
					toActivityCreatOrder.putExtra("serveId", mMarkerBean.getServeId());
					toActivityCreatOrder.putExtra("carNo", input_car_no.getText().toString().trim());
					startActivity(toActivityCreatOrder);
			
				}else{
					showMsgErro("网络请求失败，请稍后再试！");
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
                	// Volley leaves networkResponse null when no HTTP reply arrived, e.g. on a
                	// timeout or with no connection.
                	showMsgErro("未知错误");
                }
            }
        };
    }
    
	/**
	 * Code-request reply: on a non-empty body it confirms the send and locks the button for 60
	 * seconds, ticking each second; an empty body only closes the dialog.
	 */
	public Response.Listener<String> responseListenerRegister() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				if(response != null&&!response.equals("")&&!response.equals("[]")){
					LogUtil.Log(response);
					showMsgForSuccess("验证码已下发，请注意查收");
					timer = new MyCountDownTimerRengou(60000, 1000, btn_get_code);
					timer.start();
				}
			}
		};
	}
	
	/**
	 * Login reply: a body that parses as JSON marks the phone verified, sends the fee quote if the
	 * time and duration are set, then stores the member profile.
	 */
	public Response.Listener<String> responseListenerLogin() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeDialog();
				if(response != null&&!response.equals("")&&!response.equals("[]")){
					LogUtil.Log(response);
					JSONObject result;
					try {
						result = new JSONObject(response);
						isCheckPhone = true;
						
						// Continues the booking started by the book button, so one tap leads from
						// login to the order screen.
						if(yuyue != null && parking_time_double != 0){
							showProgressDialog("");
							HashMap<String,String> hm = new HashMap<String, String>();
							hm.put("id", mMarkerBean.getId());
							hm.put("key", mMyApplication.http_key);
							hm.put("type", "feeEx");
							hm.put("time", TimeUtils.timeForHourAndMinute(yuyue.getTime()));
							int bookPeriod = (int)(parking_time_double*60);
							hm.put("period", bookPeriod+"");
							
							LogUtil.Log("id="+mMarkerBean.getId()+"&type=feeEx&time="+TimeUtils.timeForHourAndMinute(yuyue.getTime())+"&period="+parking_time_double*60
									);
							
							httpRequestForPost(hm, mMyApplication.app_server, mMyApplication.app_server,responseListenerPrice(),errorListener());
						}else{
							showMsgErro("预约时间或者停车时长有误，请重新输入");
						}
						
						String memberId = result.optString("id");
						// With memberId stored, the next time this screen opens the login panel is
						// hidden; on this screen it stays visible, and isCheckPhone handles later
						// taps.
						SharedPreferencesUtil.saveString(mMyApplication, "memberId", memberId);
						
						String tel = result.optString("tel");
						SharedPreferencesUtil.saveString(mMyApplication, "tel", tel);
						
						String carNo = input_car_no.getText().toString().trim();
						// The car number typed here is saved with the profile, which is how it is
						// prefilled next time.
						SharedPreferencesUtil.saveString(mMyApplication, "carNo", carNo);
						
						String real_name = result.optString("name");
						SharedPreferencesUtil.saveString(mMyApplication, "real_name", real_name);
						
						String icon = result.optString("icon");
						SharedPreferencesUtil.saveString(mMyApplication, "icon", icon);
						
						String email = result.optString("email");
						SharedPreferencesUtil.saveString(mMyApplication, "email", email);

						String recommendCode = result.optString("recommendCode");
						SharedPreferencesUtil.saveString(mMyApplication, "recommendCode", recommendCode);

						// LoginEvent is a normal post; GetuiEvent is sticky, so subscribers that
						// register later still receive the last one.
						EventBus.getDefault().post(new LoginEvent());
						GetuiEvent mGetuiEvent = new GetuiEvent();
						EventBus.getDefault().postSticky(mGetuiEvent);

					} catch (JSONException e) {
						// On a parse failure isCheckPhone stays false, so the next book tap tries
						// to log in again.
						e.printStackTrace();
					}
					
				}
			}
		};
	}
	/**
	 * Countdown that disables the given view for its whole run and rewrites its label on each
	 * tick.
	 */
	class MyCountDownTimerRengou extends CountDownTimer {
		 
	    private TextView tv;
	 
	    public MyCountDownTimerRengou(long millisInFuture, long countDownInterval, TextView tv) {
	        super(millisInFuture, countDownInterval);
	        // 设置剩余时间的TextView
	        this.tv = tv;
	        // The button is disabled as soon as the timer is built, before start is called.
	        tv.setEnabled(false);

	    }
	 
	    /**
	     * 倒计时正常完成时执行的方法
	     */
	    @Override
	    public void onFinish() {
	    	// Re-enables the button and restores its original label once the time is up.
	    	tv.setEnabled(true);
			tv.setText("获取验证码");
	    }
	 
	    /**
	     * 倒计时进行中的方法
	     */
	    @Override
	    public void onTick(long millisUntilFinished) {
	        LogUtil.Log(millisUntilFinished + "");
			// Integer division turns remaining milliseconds into whole seconds, e.g. 59500 shows
			// as 59.
			tv.setText("重新发送("+millisUntilFinished/1000+")");
	 
	    }
	 
	}

	// 停车场预约信息
	public Response.Listener<String> responseListenerCarParkYuyueInfo() {
		// Logs the reply and closes the dialog; a non-empty body is parsed as JSON, but nothing
		// from it is kept and a parse failure is ignored.
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtil.Log("停车场预约信息 : " + response);
				closeDialog();
				if (response != null&&!response.equals("")&&!response.equals("[]")){
					try{
						new JSONObject(response);
					}catch (JSONException e){

					}
				}else{
					closeDialog();
				}
			}
		};
	}

}
