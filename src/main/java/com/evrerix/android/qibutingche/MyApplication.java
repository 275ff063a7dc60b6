/*
 * Sets up process-wide HTTP and image-loading state when the app starts, and offers helpers that
 * screens share. onCreate hands the context to RequestManager and configures the upload client and
 * the static IMAGE_CACHE. The cache gets a disk folder, a read timeout and listeners that draw
 * loaded bitmaps into ImageViews. Activities register themselves in activityList so the restart
 * and close helpers can finish them together. Endpoint URLs and keys are public fields that
 * callers read directly.
 */
package com.evrerix.android.qibutingche;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.service.impl.ImageMemoryCache;
import cn.trinea.android.common.util.FileUtils;
import cn.trinea.android.common.util.ObjectUtils;

import com.amap.api.maps2d.model.LatLng;
import com.android.volley.Response;
import com.evrerix.android.qibutingche.event.StartImageEvent;
import com.evrerix.android.qibutingche.http.RequestManager;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.jarrah.photo.ImageUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MyApplication extends Application {
	public static final String TAG_CACHE = "image_cache";
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Static and shared by the whole process; it has no folder, timeout or listeners until
	 * onCreate configures it.
	 */
	public static final ImageCache IMAGE_CACHE = new ImageCache(128, 512);
	/**
	 * Built once at class load from the external storage root, giving a path of the form
	 * root/image/evrerix/ImageCache.
	 */
	public static final String DEFAULT_CACHE_FOLDER = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "image"
			+ File.separator
			+ "evrerix"
			+ File.separator + "ImageCache";
	public String SharedPreferences_Key_memberId = "memberId";
	/**
	 * In milliseconds; onCreate uses it both as the upload client timeout and as the image cache's
	 * HTTP read timeout.
	 */
	public int http_quest_timeout = 10000;
	/**
	 * Starts as null; nothing in this class assigns it.
	 */
	public LatLng LatLng_last = null;

	/**
	 * Used only by httpImageUploard, with the timeout and connection limit that onCreate sets.
	 */
	private final AsyncHttpClient asyncClient = new AsyncHttpClient();// 上传
	/**
	 * Ordered list of registered activities; addActivity keeps each instance in it at most once.
	 */
	private ArrayList<Activity> activityList = new ArrayList<>();

	// 服务器地址
	public String app_server_token = "http://api.server.example/rtpi-service/misc/token.do";
	public String app_server_register = "http://api.server.example/rtpi-service/member/register.do";
	public String app_server_member_update = "http://api.server.example/rtpi-service/member/update.do";
	public String app_server_member_update_notify = "http://api.server.example/rtpi-service/member/updateNotify.do";
	public String app_server_member = "http://api.server.example/rtpi-service/member/find.do";
	public String app_server_login = "http://api.server.example/rtpi-service/member/activate.do";
	public String app_server_icon = "http://api.server.example/rtpi-service/member/getIcon.do";
	public String app_server = "http://api.server.example/rtpi-service/parking";
	public String app_server_yuyue_price = "http://api.server.example/rtpi-service/merchantServe/find.do";
	public String app_server_yuyue_list = "http://api.server.example/rtpi-service/memberBook/list.do";
	public String app_server_yuyue_update = "http://api.server.example/rtpi-service/memberBook/update.do";
	public String app_server_yuyue_cancel = "http://api.server.example/rtpi-service/memberBook/cancel.do";
	public String app_server_yuyue_payNotify = "http://api.server.example/rtpi-service/memberBook/payNotify.do";
	public String app_server_yuyue_pay_unoin = "http://api.server.example/rtpi-service/memberBook/pay.do";
	public String app_server_discount_list = "http://api.server.example/rtpi-service/memberCoupon/list.do";
	public String app_server_account = "http://api.server.example/rtpi-service/memberPay/list.do";
	public String app_server_add_account = "http://api.server.example/rtpi-service/memberPay/bind.do";
	public String app_server_add_account_yl_url = "http://api.server.example/rtpi-service/memberPay/bindUrl.do";
	public String app_server_add_account_delete = "http://api.server.example/rtpi-service/memberPay/unbind.do";
	public String app_server_discount = "http://api.server.example/rtpi-service/memberCoupon/activate.do";
	public String app_server_discount_give = "http://api.server.example/rtpi-service/memberCoupon/move.do";
	public String app_server_img_uploard = "http://api.server.example/rtpi-service/member/updateIcon.do";
	public String app_server_msg_list = "http://api.server.example/rtpi-service/memberMessage/list.do";
	public String app_server_getui_token = "http://api.server.example/rtpi-service/misc/deviceToken.do";
	public String app_server_sms_code = "http://api.server.example/rtpi-service/memberPay/bindNotify.do";

	public String app_img_server = "http://img.server.example/rtpi-service/parking";

	public String http_key = "YOUR_HTTP_KEY";
	public String img_key = "YOUR_IMG_KEY";

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before anything else here, so RequestManager already holds the application context
		// when the first screen starts.
		RequestManager.init(this);
		asyncClient.setTimeout(http_quest_timeout);
		asyncClient.setMaxConnections(20);

		// The cache must be configured here, before any view asks it for an image.
		IMAGE_CACHE.initData(this, TAG_CACHE);
		IMAGE_CACHE.setContext(this);
		IMAGE_CACHE.setCacheFolder(DEFAULT_CACHE_FOLDER);
		IMAGE_CACHE.setHttpReadTimeOut(http_quest_timeout);
		IMAGE_CACHE.setOpenWaitingQueue(false);
		IMAGE_CACHE.setValidTime(-1);

		// These callbacks assume the view passed with each request is an ImageView.
		ImageMemoryCache.OnImageCallbackListener imageCallBack = new ImageMemoryCache.OnImageCallbackListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onPreGet(String imageUrl, View view) {
				// Switches the view's drawable to level 1 while the image is still loading.
				if (null != view) {
					((ImageView) view).setImageLevel(1);
				}
			}

			@Override
			public void onGetNotInCache(String imageUrl, View view) {
			}

			@Override
			public void onGetSuccess(String imageUrl,
					Bitmap loadedImage, View view, boolean isInCache) {
				// With no target view or no bitmap there is nothing to draw.
				if (null == view || loadedImage == null) {
					return;
				}

				ImageView imageView = (ImageView) view;
				// check the tag is equals
				String imageUrlTag = (String) imageView.getTag();
				if (!ObjectUtils.isEquals(imageUrlTag, imageUrl)) {
					return;
				}

				// 清除背景
				imageView.setBackgroundResource(0);
				
				imageView.setImageBitmap(loadedImage);
				// For the two avatar views, the bitmap shown a moment ago is encoded as a
				// quality-100 JPEG and decoded again through ImageUtil.getResizedImage, and the
				// result replaces it.
				if (imageView.getId() == R.id.img_person
						|| imageView.getId() == R.id.img_user) {// 头像图片重新缩放

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					loadedImage = ImageUtil.getResizedImage(null,
							baos.toByteArray(), 90, true, 360);
					imageView.setImageBitmap(loadedImage);
				}

				// Loading into the start-screen image posts a StartImageEvent with loadComplete
				// true on the default EventBus, so a subscriber can react once that image has
				// arrived.
				if (imageView.getId() == R.id.image_start) {
					StartImageEvent sie = new StartImageEvent();
					sie.setLoadComplete(true);
					EventBus.getDefault().post(sie);
				}
			}

			@Override
			public void onGetFailed(String imageUrl, Bitmap loadedImage,
					View view ,FailedReason failedReason) {
			}

		};
		IMAGE_CACHE.setOnImageCallbackListener(imageCallBack);
		IMAGE_CACHE.setCompressListener(new ImageCache.CompressListener() {

			@Override
			public int getCompressSize(String image) {
				// The byte size is divided by 1000 with integer division; above 100 the result is
				// size/1000 + 1. For example, 2,500,000 bytes gives 2500 and returns 3. A missing
				// file, or one under 101,000 bytes, returns 1.
				if (FileUtils.isFileExist(image)) {
					long size = FileUtils.getFileSize(image) / 1000;
					if (size > 100) {
						return (int) (size / 1000)+1;
					}
				}
				return 1;
			}

		});

	}

	// 上传头像
	public void httpImageUploard(String mUrl,
			RequestParams mParams, AsyncHttpResponseHandler mAsyncHttpResponseHandler) {
		// Posts without blocking; the result or the error reaches the supplied handler.
		asyncClient.post(mUrl, mParams, mAsyncHttpResponseHandler);
	}

	/**
	 * Returns the telephony device ID when it is non-null and not blank; otherwise it returns the
	 * MAC address reported for the current Wi-Fi connection.
	 */
	public String getDeviceId_2() {
		String deviceId = "";
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getDeviceId() != null && tm.getDeviceId().trim().length() != 0) {
			deviceId = tm.getDeviceId();

		} else {// 设备ID (IMEI) 为空时使用MAC地址

			WifiManager wifi = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);

			WifiInfo info = wifi.getConnectionInfo();
			deviceId = info.getMacAddress();
		}
		return deviceId;
	}

	/**
	 * Falls back to 1 when the package lookup throws NameNotFoundException.
	 */
	public int getVersionCode() {
		int versionCode = 1;
		try {
			versionCode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;// 版本
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * activity格式加入集合
	 * 
	 * @param a
	 */
	public void addActivity(Activity a) {
		// Removing before adding moves an activity that is already registered to the end of the
		// list instead of adding it twice.
		if (activityList.contains(a)) {
			activityList.remove(a);
		}
		activityList.add(a);
	}

	public void removeActivity(Activity a) {
		activityList.remove(a);
	}

	/**
	 * 重新启动软件
	 */
	public void restarApp() {
		// Finishes every registered activity, then starts ActivityStart. FLAG_ACTIVITY_NEW_TASK is
		// required because the launch comes from the application context rather than from an
		// activity.
		for (Activity act : activityList) {
			act.finish();
		}
		Intent to = new Intent(this, ActivityStart.class);
		to.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(to);
	}

	/**
	 * 关闭软件
	 */
	public void closeApp() {
		for (Activity act : activityList) {
			act.finish();
		}
		// Clearing the list afterwards drops the references to the finished activities.
		activityList.clear();
	}

	/**
	 * 关闭除主界面外的所有界面
	 */
	public void closeAppWithoutMain() {
		for (Activity act : activityList) {
			// Any MainActivity instance stays open; the list itself is left unchanged.
			if (!(act instanceof MainActivity))
				act.finish();
		}
	}

	public Response.Listener<String> responseListener() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Logs the response through LogUtil only when it is non-null and non-empty.
				if (response != null && !response.equals("")) {
					LogUtil.Log(response);
				}
			}
		};
	}

	public Response.Listener<JSONObject> responseJsonListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Writes the whole JSON response at error level under the tag "volley".
				Log.e("volley", response.toString());
			}
		};
	}
}
