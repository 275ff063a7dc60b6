/*
 * Lists the logged-in member's messages, fetched again from the server each time the page comes to
 * the front. onResume empties the list and sends a POST with the stored memberId, and the success
 * listener parses a JSON array into MsgBean objects that a CommonAdapter binds to the ListView
 * rows. An empty reply shows an empty-state message, while a parse or network failure shows an
 * error state through the inherited mEmptyLayout.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.MsgBean;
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

/**
 * 消息列表页面
 */
public class ActivityMsg extends BaseActivity implements View.OnClickListener {
    /**
     * The adapter is built over this same list instance, so rows change only by mutating it and
     * then calling notifyDataSetChanged.
     */
    private ArrayList<MsgBean> MsgBeanList = new ArrayList<MsgBean>();
    private TextView btn_back, more;
    private ListView listView;
    private CommonAdapter<MsgBean> mCommonAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyApplication.addActivity(this);
        setContentView(R.layout.activity_msg_list);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The success listener appends to the list, so it is cleared on every resume to avoid
        // duplicate rows when the page is shown again.
        MsgBeanList.clear();
        mCommonAdapter.notifyDataSetChanged();
        showProgressDialog("");
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("key", mMyApplication.http_key);
        // The memberId is read from SharedPreferences, where the login page stores the member's
        // profile.
        hm.put("memberId", SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));

        httpRequestForPost(hm, mMyApplication.app_server_msg_list, mMyApplication.app_server_discount_list, responseListenerMsgList(), errorListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyApplication.removeActivity(this);
    }


    public void initView() {

        btn_back = (TextView) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.title_msg);

        more = (TextView) findViewById(R.id.more);
        more.setText("添加优惠");
        // The header's right-hand button is given a label and listener but kept invisible, and
        // onClick has no case for it.
        more.setVisibility(View.INVISIBLE);
        more.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.list);

        // convert fills one row per MsgBean: title, content and the createTime value formatted by
        // TimeUtils.
        mCommonAdapter = new CommonAdapter<MsgBean>(this, MsgBeanList, R.layout.layout_listview_item_msg) {

            @Override
            public void convert(ViewHolder helper, MsgBean item) {
                helper.setText(R.id.text_msg_title, item.getTitle());
                helper.setText(R.id.text_msg_content, item.getContent());
                helper.setText(R.id.text_msg_time, TimeUtils.timeForDateAndMonthAndHoursAndSecond(item.getCreatTime()));
            }
        };
        listView.setAdapter(mCommonAdapter);
        // mEmptyLayout is inherited from BaseActivity and wraps the list view so it can show the
        // empty and error states.
        mEmptyLayout = new EmptyLayout(this, listView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 获取消息响应逻辑
     */
    public Response.Listener<String> responseListenerMsgList() {
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                closeDialog();
                LogUtil.Log(response);

                // Only a non-null, non-empty body other than "[]" is parsed. An empty body or "[]"
                // shows "没有消息" instead of parsing.
                try {
                    if (response != null & !response.equals("") & !response.equals("[]")) {
                        JSONArray MsgBeanJSONArray = new JSONArray(response);

                        // Each array element becomes one MsgBean; optInt and optLong give 0 for a
                        // missing id, status or createTime.
                        for (int j = 0; j < MsgBeanJSONArray.length(); j++) {
                            JSONObject mJSONObject = MsgBeanJSONArray.optJSONObject(j);

                            MsgBean mMsgBean = new MsgBean();
                            mMsgBean.setId(mJSONObject.optInt("id"));
                            mMsgBean.setContent(mJSONObject.optString("content"));
                            mMsgBean.setCreatTime(mJSONObject.optLong("createTime"));
                            mMsgBean.setTitle(mJSONObject.optString("title"));
                            mMsgBean.setStatus(mJSONObject.optInt("status"));
                            MsgBeanList.add(mMsgBean);
                        }

                        // The adapter is notified once, after every element has been added.
                        mCommonAdapter.notifyDataSetChanged();
                    } else {
                        mEmptyLayout.setEmptyMessage("没有消息");
                        mEmptyLayout.showEmpty();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON array ends in the same error state as a failed
                    // request.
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
                // A failed request sets the list's error state and also shows a toast, with
                // ErroUtil's message when an HTTP response exists or "未知错误" when it does not.
                mEmptyLayout.setErrorMessage("网络请求失败，请稍后再试！");
                mEmptyLayout.showError();
                NetworkResponse mNetworkResponse = error.networkResponse;
                if (mNetworkResponse != null) {
                    showMsgErro(ErroUtil.Log(mNetworkResponse));
                } else {
                    showMsgErro("未知错误");
                }

            }
        };


    }

}
