/*
 * Looks up the typed address inside the city passed in the starting intent with the AMap geocoder,
 * and hands the first hit to EventBus subscribers. init must run after setContentView, because it
 * finds the views and wires both the button and the geocoder callback to this activity. A click
 * with non-blank text shows a progress dialog and starts an asynchronous query. onGeocodeSearched
 * closes that dialog, then either posts the first address and finishes, or shows an error and
 * stays open.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;

import de.greenrobot.event.EventBus;

/**
 * 地址搜索：在传入的城市内查询输入的地址，把第一个结果发给主界面
 */
public class ActivitySearch extends BaseActivity implements OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener {

	private EditText et_search;
	private Button btn_search;
	private GeocodeSearch geocoderSearch;
	private String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mMyApplication.addActivity(this);
		// The result may be null when the intent has no "city" extra, and it is passed to
		// GeocodeQuery as it is.
		city = getIntent().getStringExtra("city");
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void init() {
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_search:
			// 地址查询
			if (et_search.getText().toString().trim().length() > 0) {
				// Closed again in onGeocodeSearched, whichever branch runs there.
				showProgressDialog("");
				geocoderSearch.getFromLocationNameAsyn(new GeocodeQuery(et_search
						.getText().toString().trim(), city));
			} else {
				showMsgErro("请输入地址");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// The dialog is closed before the result is checked, so a failed search does not leave it
		// spinning.
		closeDialog();
		// 返回第一个结果并关闭
		if (rCode == 0 && result != null && result.getGeocodeAddressList() != null
				&& result.getGeocodeAddressList().size() > 0) {
			// Only the first GeocodeAddress is sent, and later matches are dropped.
			EventBus.getDefault().post(result.getGeocodeAddressList().get(0));
			finish();
		} else {
			showMsgErro("没有找到该地址");
		}
	}

	/**
	 * Reverse geocoding is never requested here, so this callback is left empty.
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	}
}
