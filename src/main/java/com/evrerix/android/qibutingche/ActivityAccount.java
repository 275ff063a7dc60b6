/*
 * Lists the payment accounts bound to the current member and lets the user open, add or bind one.
 * Each onResume posts the stored member id and the application key to the account endpoint.
 * responseListenerAccount parses the JSON array into AccountBeanList, which the CommonAdapter
 * renders; if there are no accounts it shows an empty view whose button opens ActivityAccountAdd.
 * Tapping a row passes that AccountBean to ActivityAccountInfo. The success listener and the error
 * listener both close the progress dialog that is opened before the request.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.quadaren.emptylayout.EmptyLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccount extends BaseActivity implements
		View.OnClickListener 
{
	private TextView btn_back, more , btn_add_account;
	private ListView listView;
	private CommonAdapter<AccountBean> mCommonAdapter;
	/**
	 * The adapter holds this same list object, so each response clears and refills it in place and
	 * then calls notifyDataSetChanged. Replacing the list object would leave the adapter showing
	 * the old rows.
	 */
	private ArrayList<AccountBean> AccountBeanList = new ArrayList<AccountBean>();
	private PopupWindow addAccountPopMenu;
	private TextView btn_zhifubao_account, btn_add_yinglian_account;
	private View picView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		mMyApplication.addActivity(this);
		init();
	}
	
	@Override
	protected void onResume() 
	{
		// Fetching here rather than in onCreate reloads the list each time the screen returns to
		// the front, e.g. after an account is added in ActivityAccountAdd.
		super.onResume();
		// 获取账号信息
		showProgressDialog("");
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("key", mMyApplication.http_key);
		hm.put("memberId", SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
		hm.put("status", "0");
		httpRequestForPost(hm, mMyApplication.app_server_account,
				mMyApplication.app_server_account, responseListenerAccount(),
				errorListener());
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mMyApplication.removeActivity(this);
	}

	public void init() 
	{
		btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.account);
		more = (TextView) findViewById(R.id.more);
		more.setText(R.string.person_info);
		more.setVisibility(View.VISIBLE);
		more.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		mCommonAdapter = new CommonAdapter<AccountBean>(this, AccountBeanList, R.layout.layout_listview_item_account) {
			@Override
			public void convert(ViewHolder helper, AccountBean item) 
			{
				// The type comes from optString, so a missing type gives "" and equals never sees
				// null. Only "alipay" and "unionpay" have an icon; other types get none.
				if (item.getType().equals("alipay"))
				{
					helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_alipay);
				}
				else if (item.getType().equals("unionpay"))
				{
					helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_yl);
				}
				else
				{
					helper.setImageResourceTextView(R.id.pay_account_type, 0);
				}
				helper.setText(R.id.pay_account, item.getAccount());
			}
		};
		listView.setAdapter(mCommonAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Intent toActivityAccountInfo = new Intent(getApplicationContext(),
						ActivityAccountInfo.class);
				// AccountBean implements Parcelable, so it goes in as a Parcelable extra.
				toActivityAccountInfo.putExtra("AccountBean", AccountBeanList.get(position));
				// The number of rows at the moment of the tap is saved under "accountCount", e.g.
				// 3 when three accounts are listed.
				int accountCount = AccountBeanList.size();
				SharedPreferencesUtil.saveInt(mMyApplication,"accountCount", accountCount);
				startActivity(toActivityAccountInfo);
			}
		});
		// The empty view wraps the list, and its button goes through mErrorClickListener to the
		// add screen.
		mEmptyLayout = new EmptyLayout(this, listView);
		mEmptyLayout.setEmptyButtonClickListener(mErrorClickListener);
		//添加账号
		btn_add_account = (TextView) findViewById(R.id.btn_add_account);
		btn_add_account.setOnClickListener(this);
	}

	private View.OnClickListener mErrorClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent toActivityAccountAdd = new Intent(mMyApplication,
					ActivityAccountAdd.class);
			startActivity(toActivityAccountAdd);
		}
	};

	public Response.Listener<String> responseListenerAccount() 
	{
		return new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response) {
				try 
				{
					//关闭加载动画
					closeDialog();
					// A null response, "" and "[]" all count as no accounts. They empty the list,
					// show the empty view with a bind button and hide the header add button.
					if ((response != null && !response.equals("")) && !response.equals("[]")) 
					{
						LogUtil.Log(response);
						// A body that is not a JSON array throws JSONException, which the catch
						// below handles.
						JSONArray mJSONArray = new JSONArray(response);
						AccountBeanList.clear();
						// A zero-length array can still arrive, e.g. "[ ]" with a space passes the
						// check above, and in that case the header button is hidden.
						if (mJSONArray.length() > 0)
						{
							btn_add_account.setVisibility(View.VISIBLE);
						}
						else
						{
							btn_add_account.setVisibility(View.GONE);
						}
						for (int i = 0; i < mJSONArray.length(); i++) 
						{
							JSONObject mJSONObject = mJSONArray.optJSONObject(i);
							AccountBean ob = new AccountBean();
							// For a missing key, optString yields "" and optLong and optInt yield
							// 0, so absent fields do not throw.
							ob.setId(mJSONObject.optString("id"));
							ob.setMemberId(mJSONObject.optString("memberId"));
							ob.setType(mJSONObject.optString("type"));
							ob.setAccount(mJSONObject.optString("account"));
							ob.setTel(mJSONObject.optString("tel"));
							ob.setToken(mJSONObject.optString("token"));
							ob.setCreateTime(mJSONObject.optLong("createTime"));
							ob.setUpdateTime(mJSONObject.optLong("updateTime"));
							ob.setStatus(mJSONObject.optInt("status"));
							ob.setStatusName(mJSONObject.optString("statusName"));
							AccountBeanList.add(ob);
						}
						mCommonAdapter.notifyDataSetChanged();
					}
					else 
					{
						AccountBeanList.clear();
						mCommonAdapter.notifyDataSetChanged();
						mEmptyLayout.setEmptyMessage("您还没有绑定任何账号");
						mEmptyLayout.showEmpty();
						// The empty view's button is found through the id that EmptyLayout reports
						// and is relabelled to invite binding.
						Button btn_set = (Button) findViewById(mEmptyLayout.getEmptyViewButtonId());
						btn_set.setText("马上绑定！");
						btn_add_account.setVisibility(View.GONE);
					}
				} 
				catch (JSONException e) 
				{
					// The dialog was already closed at the top of the try, so only the error
					// message is left to show.
					e.printStackTrace();
					showMsgErro("获取账号信息失败");
				}
			}
		};
	}

	/**
	 * Overrides the base listener so the dialog closes first. Volley leaves networkResponse null
	 * when no HTTP reply arrived, e.g. on a timeout or with no connection, and that case gets a
	 * generic message. Otherwise the message comes from ErroUtil.Log on that response.
	 */
	@Override
	protected Response.ErrorListener errorListener() 
	{
		return new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				closeDialog();
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null) 
				{
					showMsgErro(ErroUtil.Log(networkResponse));
				} 
				else 
				{
					showMsgErro("未知错误");
				}
			}
		};
	}
	
	@Override
	public void onClick(View v) 
	{
		// Back closes the screen, the header's more button opens the personal-info screen, and the
		// add button opens ActivityAccountAdd.
		switch (v.getId()) 
		{
		case R.id.btn_back:
			finish();
			break;
		case R.id.more:
			Intent toActivityPersonInfo = new Intent(this,
					ActivityPersonInfo.class);
			startActivity(toActivityPersonInfo);
			break;
		case R.id.btn_add_account:
			Intent toActivityAccountAdd = new Intent(mMyApplication,
					ActivityAccountAdd.class);
			startActivity(toActivityAccountAdd);
			break;
		default:
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showAddAccountSelectMenu() 
	{
		// The menu is inflated and configured only on the first call and reused after that.
		if (addAccountPopMenu == null) 
		{
			picView = View.inflate(this, R.layout.layout_add_account_menu, null);
			btn_zhifubao_account = (TextView) picView .findViewById(R.id.btn_zhifubao_account);
			btn_add_yinglian_account = (TextView) picView.findViewById(R.id.btn_add_yinglian_account);
			btn_zhifubao_account.setOnClickListener(this);
			btn_add_yinglian_account.setOnClickListener(this);
			addAccountPopMenu = new PopupWindow(this);
			addAccountPopMenu.setWidth(LayoutParams.MATCH_PARENT);
			addAccountPopMenu.setHeight(LayoutParams.WRAP_CONTENT);
			// A background drawable is set so that, with outside touch enabled, a tap outside the
			// popup dismisses it.
			addAccountPopMenu.setBackgroundDrawable(new BitmapDrawable());
			addAccountPopMenu.setFocusable(true);
			addAccountPopMenu.setOutsideTouchable(true);
			addAccountPopMenu.setContentView(picView);
		}
		// Showing the menu only when it is not already visible keeps repeated calls from showing
		// it twice. It appears at the bottom of the window that holds more.
		if (!addAccountPopMenu.isShowing()) 
		{
			addAccountPopMenu.showAtLocation(more, Gravity.BOTTOM, 0, 0);
			addAccountPopMenu.update();
		}
	}
}
