/*
 * Shows one parking reservation with a payment flow that confirms each charge with an SMS code,
 * and lets the user switch the bound payment account the order charges. On creation the activity
 * requests the user's bound accounts (type "unionauthpay") and the order itself. Each order
 * response rebuilds the shared field ob, chooses the panel and commit-button state from status and
 * payStatus, and starts a request for the order's bound account. The commit button reads ob to
 * choose between cancel, request-SMS and pay requests, and each response re-renders from a fresh
 * order. Picking an account in the side drawer is posted through EventBus back to this activity,
 * which asks the server to repoint the order's payId.
 */
package com.evrerix.android.qibutingche;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.common.util.ViewUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.AccountBean;
import com.evrerix.android.qibutingche.bean.OrderBean;
import com.evrerix.android.qibutingche.qrcode.QRCodeUtil;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.evrerix.android.qibutingche.util.TimeUtils;
import com.quadaren.emptylayout.EmptyLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the last fetched order in ob and reads it on every commit click, so a click before the
 * first order response does nothing.
 */
public class ActivityOrderInfoForPayUnionauthpay extends BaseActivity implements View.OnClickListener {
    private LinearLayout btn_add_alipay, btn_add_baidu, btn_add_wechat, btn_add_yl;
    private TextView btn_back, more, btn_commit;
    private ListView listview_account;
    private EditText input_phone, input_code;
    private LinearLayout ll_pay, ll_card;
    private TextView btn_get_code;

    private TextView text_qrcode, text_park_name, text_car_no, text_booktime, text_parking_time_unit, text_card,
            text_enter_time, text_exit_time, text_amount, text_coupon, text_pay_amount, text_status, text_pay_method, img_arrow_right;
    private LinearLayout ll_rightmenu;
    private DrawerLayout mDrawerLayout;
    /**
     * Draws rows from AccountBeanList, which it shares by reference, so refilling that list and
     * calling notifyDataSetChanged is enough to refresh the drawer.
     */
    private CommonAdapter<AccountBean> mCommonAdapter;
    public boolean isFristOpen = true;
    /**
     * Filled only by responseListenerAccount, and cleared first on each load so repeated loads
     * replace the rows rather than append to them.
     */
    private ArrayList<AccountBean> AccountBeanList = new ArrayList<>();
    /**
     * Order id from the launching Intent's "orderId" extra; every order, SMS, pay and update
     * request sends it as "id".
     */
    private String orderId;

    /**
     * Registers with EventBus before initView fires its requests, so the drawer's post of an
     * AccountBean always finds this activity as a subscriber.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info_pay_unionauthpay);
        EventBus.getDefault().register(this);
        mMyApplication.addActivity(this);
        orderId = getIntent().getStringExtra("orderId");
        initView();
    }

    /**
     * Unregisters from EventBus and drops any pending 517 message, so a delayed re-query cannot
     * fire against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyApplication.removeActivity(this);
        EventBus.getDefault().unregister(this);
        // Only the delayed order re-query is queued on mHandler, so removing what 517 stands for
        // clears all of its pending work.
        mHandler.removeMessages(517);
    }

    /**
     * Binds views and wires listeners, then fires two requests in a row: the user's bound accounts
     * and the order's details. Their responses can arrive in either order because each one updates
     * its own views.
     */
    public void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.order_info);
        btn_back = (TextView) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        more = (TextView) findViewById(R.id.more);
        more.setText("二维码");
        more.setOnClickListener(this);

        text_qrcode = (TextView) findViewById(R.id.text_qrcode);
        text_park_name = (TextView) findViewById(R.id.text_park_name);
        text_car_no = (TextView) findViewById(R.id.text_car_no);
        text_booktime = (TextView) findViewById(R.id.text_booktime);
        text_parking_time_unit = (TextView) findViewById(R.id.text_parking_time_unit);
        text_enter_time = (TextView) findViewById(R.id.text_enter_time);
        text_exit_time = (TextView) findViewById(R.id.text_exit_time);
        text_amount = (TextView) findViewById(R.id.text_amount);
        text_status = (TextView) findViewById(R.id.text_status);
        text_pay_method = (TextView) findViewById(R.id.text_pay_method);
        text_coupon = (TextView) findViewById(R.id.text_coupon);
        text_pay_amount = (TextView) findViewById(R.id.text_pay_amount);
        ll_pay = (LinearLayout) findViewById(R.id.ll_pay);
        ll_card = (LinearLayout) findViewById(R.id.ll_card);
        text_card = (TextView) findViewById(R.id.text_card);
        img_arrow_right = (TextView) findViewById(R.id.img_arrow_right);
        ll_card.setOnClickListener(this);
        // The card row starts disabled and the drawer starts locked. Only an order response with
        // status 3 and payStatus 3, or status 4 and any payStatus other than 1, unlocks both so
        // the user can switch accounts.
        ll_card.setEnabled(false);

        input_phone = (EditText) findViewById(R.id.input_phone);
        input_code = (EditText) findViewById(R.id.input_code);
        btn_get_code = (TextView) findViewById(R.id.btn_get_code);
        btn_get_code.setOnClickListener(this);
        btn_commit = (TextView) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ll_rightmenu = (LinearLayout) findViewById(R.id.ll_rightmenu);
        listview_account = (ListView) findViewById(R.id.listview_account);
        // Maps each account type to its icon: "alipay", "unionpay", "unionauthpay" and "weixin"
        // each get one. Any other type gets no icon set here and only its account text.
        mCommonAdapter = new CommonAdapter<AccountBean>(ActivityOrderInfoForPayUnionauthpay.this, AccountBeanList, R.layout.layout_listview_item_account) {
            @Override
            public void convert(ViewHolder helper, AccountBean item) {
                if (item.getType().equals("alipay")) {
                    helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_alipay);
                } else if (item.getType().equals("unionpay")) {
                    helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_pay_xyk);
                } else if (item.getType().equals("unionauthpay")) {
                    helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_yl);
                } else if (item.getType().equals("weixin")) {
                    helper.setImageResourceTextView(R.id.pay_account_type, R.drawable.icon_pay_wechat);
                }
                helper.setText(R.id.pay_account, item.getAccount());
            }
        };
        listview_account.setAdapter(mCommonAdapter);
        listview_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int index, long id) {
                // The tapped account is posted to EventBus rather than handled here;
                // onEventMainThread in this same activity receives it, updates the card row and
                // may repoint the order.
                EventBus.getDefault().post(AccountBeanList.get(index));
                mDrawerLayout.closeDrawers();
            }
        });

        // Wraps the account list so responseListenerAccount can show an empty-state message when
        // the server returns nothing.
        mEmptyLayout = new EmptyLayout(this, listview_account);
        btn_add_yl = (LinearLayout) findViewById(R.id.btn_add_yl);
        btn_add_alipay = (LinearLayout) findViewById(R.id.btn_add_alipay);
        btn_add_baidu = (LinearLayout) findViewById(R.id.btn_add_baidu);
        btn_add_wechat = (LinearLayout) findViewById(R.id.btn_add_wechat);
        btn_add_yl.setOnClickListener(this);
        //加载用户绑定的银联账号
        showProgressDialog("");
        // Filters accounts by type "unionauthpay", the current member id from SharedPreferences
        // and status "0"; responseListenerAccount fills the drawer from the reply.
        HashMap<String, String> hm = new HashMap<>();
        hm.put("key", mMyApplication.http_key);
        hm.put("type", "unionauthpay");
        hm.put("memberId", SharedPreferencesUtil.getString(mMyApplication, mMyApplication.SharedPreferences_Key_memberId));
        hm.put("status", "0");
        httpRequestForPost(hm, mMyApplication.app_server_account, mMyApplication.app_server_account, responseListenerAccount(), errorListener());
        showProgressDialog("");
        // Fetches the order by id; responseListenerOrderInfo parses it into ob and renders the
        // whole screen.
        HashMap<String, String> order = new HashMap<>();
        order.put("id", orderId);
        order.put("key", mMyApplication.http_key);
        httpRequestForPost(order, mMyApplication.app_server_yuyue_list, mMyApplication.app_server_yuyue_list, responseListenerOrderInfo(), errorListener());
    }

    /**
     * Dispatches on the clicked view's id. The commit case is the core of the flow: it branches on
     * ob's status and payStatus to cancel, request an SMS code, pay, or show the exit QR code.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Requests an SMS code for this order to the typed phone. The phone must pass
            // MatcherUtil.isPhone after trimming, or nothing is sent.
            case R.id.btn_get_code:
                if (!MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
                    showMsgErro("请填写正确的手机号码");
                    break;
                }
                showProgressDialog("");
                HashMap<String, String> paySms = new HashMap<>();
                paySms.put("id", orderId);
                paySms.put("tel", input_phone.getText().toString().trim());
                paySms.put("key", mMyApplication.http_key);
                httpRequestForPost(paySms, mMyApplication.app_server_yuyue_payNotify, mMyApplication.app_server_yuyue_payNotify, paySmsListenerOrderInfo(), errorListener());
                break;
            // Allows cancelling only when the order status is 0, and asks for confirmation first.
            // The confirm button sends the cancel request; the "点错了" button only closes the
            // dialog.
            case R.id.btn_order_cance:
                if (ob.getStatus() != 0) {
                    showMsgErro("无法取消改订单");
                    break;
                }
                showAlertDialog("您确定要取消当前的订单吗？", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showProgressDialog("");
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("id", ob.getId());
                        hm.put("key", mMyApplication.http_key);
                        httpRequestForPost(hm, mMyApplication.app_server_yuyue_cancel, "mMyApplication.app_server_yuyue_cancel", responseListenerOrderCancel(), errorListener());
                    }
                }, "点错了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            // Opens the account drawer. The tap reaches here only after an order response has
            // enabled ll_card.
            case R.id.ll_card:
                mDrawerLayout.openDrawer(ll_rightmenu);
                break;
            // Status 0 offers cancellation; status 2 reports the order already cancelled; statuses
            // 3 and 4 run the payment branches below. Any other status falls through with no
            // action.
            case R.id.btn_commit:
                if (ob == null) {
                    break;
                }
                if (ob.getStatus() == 0) {
                    showAlertDialog("您确定要取消当前的订单吗？", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showProgressDialog("");
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("id", ob.getId());
                            hm.put("key", mMyApplication.http_key);
                            httpRequestForPost(hm, mMyApplication.app_server_yuyue_cancel, "mMyApplication.app_server_yuyue_cancel", responseListenerOrderCancel(), errorListener());
                        }
                    }, "点错了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                } else if (ob.getStatus() == 2) {
                    // Only a message is shown and no request is sent.
                    showMsgErro("订单已取消");
                } else if (ob.getStatus() == 3) {
                    // A payStatusName of the literal text "null" means no payment record exists
                    // yet. This click reveals the pay panel, relabels the button, and, if the
                    // phone is valid, requests the SMS code the same way btn_get_code does.
                    if (ob.getPayStatusName().equals("null")) {
                        ll_pay.setVisibility(View.VISIBLE);
                        btn_commit.setText("支付");
                        if (!MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
                            showMsgErro("请填写正确的手机号码");
                            break;
                        }
                        showProgressDialog("");
                        HashMap<String, String> paySms_ = new HashMap<>();
                        paySms_.put("id", orderId);
                        paySms_.put("tel", input_phone.getText().toString().trim());
                        paySms_.put("key", mMyApplication.http_key);
                        httpRequestForPost(paySms_, mMyApplication.app_server_yuyue_payNotify, mMyApplication.app_server_yuyue_payNotify, paySmsListenerOrderInfo(), errorListener());
                        break;
                    } else if (ob.getPayStatus() == 0) {
                        // For payStatus 0 the phone is not checked again, only the code. The code
                        // must be exactly 6 characters after trimming; for example "12345 " trims
                        // to 5 and is rejected. payListenerOrderInfo handles the pay response.
                        if (input_code.getText().toString().trim().length() != 6) {
                            showMsgErro("请输入正确的短信验证码");
                            return;
                        }
                        showProgressDialog("");
                        HashMap<String, String> pay = new HashMap<>();
                        pay.put("id", orderId);
                        pay.put("key", mMyApplication.http_key);
                        pay.put("code", input_code.getText().toString().trim());
                        httpRequestForPost(pay, mMyApplication.app_server_yuyue_pay_unoin, mMyApplication.app_server_yuyue_pay_unoin, payListenerOrderInfo(), errorListener());
                    } else if (ob.getPayStatus() == 1) {
                        // Already paid, so the click just shows the exit QR code for the order id
                        // held in ob.
                        showQrcode(ob.getId());
                    } else if (ob.getPayStatus() == 2 || ob.getPayStatus() == 3) {
                        // payStatus 2 and 3 check both the phone and the 6-character code before
                        // sending the same pay request as payStatus 0.
                        if (!MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
                            showMsgErro("请填写正确的手机号码");
                            break;
                        }
                        if (input_code.getText().toString().trim().length() != 6) {
                            showMsgErro("请输入正确的短信验证码");
                            return;
                        }
                        showProgressDialog("");
                        HashMap<String, String> pay = new HashMap<>();
                        pay.put("id", orderId);
                        pay.put("key", mMyApplication.http_key);
                        pay.put("code", input_code.getText().toString().trim());
                        httpRequestForPost(pay, mMyApplication.app_server_yuyue_pay_unoin, mMyApplication.app_server_yuyue_pay_unoin, payListenerOrderInfo(), errorListener());
                    }

                } else if (ob.getStatus() == 4) {

                    // Status 4 checks neither payStatus nor payStatusName. With a valid phone and
                    // a 6-character code it always sends the pay request.
                    if (!MatcherUtil.isPhone(input_phone.getText().toString().trim())) {
                        showMsgErro("请填写正确的手机号码");
                        break;
                    }
                    if (input_code.getText().toString().trim().length() != 6) {
                        showMsgErro("请输入正确的短信验证码");
                        return;
                    }
                    showProgressDialog("");
                    HashMap<String, String> pay = new HashMap<>();
                    pay.put("id", orderId);
                    pay.put("key", mMyApplication.http_key);
                    pay.put("code", input_code.getText().toString().trim());
                    httpRequestForPost(pay, mMyApplication.app_server_yuyue_pay_unoin, mMyApplication.app_server_yuyue_pay_unoin, payListenerOrderInfo(), errorListener());
                }
                break;
            case R.id.more:
                // Uses the id from the Intent, so the QR code is available before the order
                // response arrives.
                showQrcode(orderId);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add_yl:
                // Opens the screen for adding an account. This activity does not reload the
                // account list afterwards.
                Intent toActivityAccountAddForUnionPay = new Intent(mMyApplication, ActivityAccountAddForUnionPay.class);
                startActivity(toActivityAccountAddForUnionPay);
                break;
        }
    }

    /**
     * 显示出场二维码（订单号）
     */
    public void showQrcode(String id) {
        // Builds a new ImageView and dialog on every call. QRCodeUtil draws the id's QR image into
        // the view, which becomes the dialog's whole content.
        ImageView iv_qrcode = new ImageView(this);
        new QRCodeUtil().createQRImage(id, iv_qrcode);
        Dialog qrcodeDialog = new Dialog(this);
        qrcodeDialog.setTitle("预约号:" + id);
        qrcodeDialog.setContentView(iv_qrcode);
        qrcodeDialog.show();
    }

    /**
     * Shared handler for every order fetch: the initial load, the re-query after an SMS request,
     * the 517 poll and the account update. It rebuilds ob from scratch, sets the panel and button
     * for the status, requests the bound account's details, then fills the text fields.
     */
    public Response.Listener<String> responseListenerOrderInfo() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                LogUtil.Log(response);
                try {
                    // An empty string or "[]" counts as no order and shows the network-failure
                    // message; the screen keeps its previous contents.
                    if ((response != null & !response.equals("") & !response.equals("[]")) == true) {
                        JSONObject jsonObject = new JSONObject(response);
                        ob = new OrderBean();
                        ob.setId(jsonObject.optString("id"));
                        ob.setParkingName(jsonObject.optString("parkingName"));
                        ob.setMemberId(jsonObject.optString("memberId"));
                        ob.setCarNo(jsonObject.optString("carNo"));
                        ob.setServeId(jsonObject.optString("serveId"));
                        ob.setMemberId(jsonObject.optString("memberId"));
                        // optDouble returns NaN for a missing amount. The NaN checks below turn
                        // that into a blank field instead of "NaN元".
                        ob.setAmount(jsonObject.optDouble("amount"));
                        ob.setPayAmount(jsonObject.optDouble("payAmount"));
                        // optLong returns 0 for missing times, which is why an enter or exit time
                        // of 0 is shown blank further down.
                        ob.setCreateTime(jsonObject.optLong("createTime"));
                        ob.setBookTime(jsonObject.optLong("bookTime"));
                        ob.setBookPeriod(jsonObject.optInt("bookPeriod"));
                        ob.setEnterTime(jsonObject.optLong("enterTime"));
                        ob.setExitTime(jsonObject.optLong("exitTime"));
                        ob.setTransactionId(jsonObject.optString("transactionId"));
                        ob.setStatus(jsonObject.optInt("status"));
                        ob.setStatusName(jsonObject.optString("statusName"));
                        ob.setPayId(jsonObject.optString("payId"));
                        ob.setCouponId(jsonObject.optString("couponId"));
                        ob.setCouponText(jsonObject.optString("couponText"));
                        // payMethod defaults to -1 when absent, so a missing method is not
                        // mistaken for method 0.
                        ob.setPayMethod(jsonObject.optInt("payMethod", -1));
                        ob.setPayMethodName(jsonObject.optString("payMethodName"));
                        ob.setPayStatus(jsonObject.optInt("payStatus"));
                        ob.setPayStatusName(jsonObject.optString("payStatusName"));
                        // Status 0 hides the pay panel, turns the commit button into cancel, and
                        // clears the hints so empty time and amount fields show nothing.
                        if (ob.getStatus() == 0) {
                            ll_pay.setVisibility(View.GONE);
                            btn_commit.setText("取消订单");
                            text_enter_time.setHint("");
                            text_exit_time.setHint("");
                            text_amount.setHint("");
                            text_parking_time_unit.setHint("");
                        } else if (ob.getStatus() == 3) {
                            // No payment record yet: the button reads "准备付费", and its next click
                            // requests the SMS code that creates one.
                            if (ob.getPayStatusName().equals("null")) {
                                ll_pay.setVisibility(View.GONE);
                                btn_commit.setText("准备付费");
                                text_enter_time.setHint("点击准备付费后可查看");
                                text_exit_time.setHint("点击准备付费后可查看");
                                text_amount.setHint("点击准备付费后可查看");
                                text_parking_time_unit.setHint("点击准备付费后可查看");
                            } else {
                                // payStatus 0 shows the SMS panel but keeps the account drawer
                                // locked, so the account cannot be changed while this charge is
                                // pending.
                                if (ob.getPayStatus() == 0) {
                                    ll_pay.setVisibility(View.VISIBLE);
                                    btn_commit.setText("确认提交");
                                    ll_card.setEnabled(false);
                                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                                    img_arrow_right.setVisibility(View.INVISIBLE);
                                    text_enter_time.setHint("点击获取后可查看");
                                    text_exit_time.setHint("点击获取验证码后可查看");
                                    text_amount.setHint("点击获取验证码后可查看");
                                    text_parking_time_unit.setHint("点击获取验证码后可查看");
                                } else if (ob.getPayStatus() == 1) {
                                    // Disabling the button blocks any further clicks; from then on
                                    // the QR code is reachable only through the "more" button.
                                    ll_pay.setVisibility(View.GONE);
                                    btn_commit.setEnabled(false);
                                    btn_commit.setText("付款成功");
                                } else if (ob.getPayStatus() == 2) {
                                    ll_pay.setVisibility(View.VISIBLE);
                                    btn_commit.setText("确认提交");
                                    ll_card.setEnabled(false);
                                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                                    img_arrow_right.setVisibility(View.INVISIBLE);
                                } else if (ob.getPayStatus() == 3) {
                                    ll_pay.setVisibility(View.VISIBLE);
                                    btn_commit.setText("确认提交");
                                    // payStatus 3 is the only state-3 case that unlocks the drawer
                                    // and shows the arrow, letting the user pick a different
                                    // account before paying again.
                                    ll_card.setEnabled(true);
                                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    img_arrow_right.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (ob.getStatus() == 4) {
                            // Sets the panel and button for each payStatus; the block after it
                            // then overrides every case except 1.
                            if (ob.getPayStatus() == 0) {
                                ll_pay.setVisibility(View.VISIBLE);
                                btn_commit.setText("确认提交");
                            } else if (ob.getPayStatus() == 2) {
                                ll_pay.setVisibility(View.VISIBLE);
                                btn_commit.setText("确认提交");
                            } else if (ob.getPayStatus() == 3) {
                                ll_pay.setVisibility(View.VISIBLE);
                                btn_commit.setText("确认提交");
                            } else if (ob.getPayStatus() == 1) {
                                // Paid orders disable the commit button. Here the text is "支付成功",
                                // while the status-3 path uses "付款成功".
                                ll_pay.setVisibility(View.GONE);
                                btn_commit.setEnabled(false);
                                btn_commit.setText("支付成功");
                            }
                            // Unless paid, the pay panel shows, the button reads "确认提交", and the
                            // card drawer is unlocked, whatever the branch above set.
                            if (ob.getPayStatus() != 1) {
                                ll_pay.setVisibility(View.VISIBLE);
                                btn_commit.setText("确认提交");
                                ll_card.setEnabled(true);
                                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                img_arrow_right.setVisibility(View.VISIBLE);
                            }
                        }

                        // Sent for every order shown, whatever its status. The id sent is ob's
                        // payId, and bankInfoListenerAccount fills the card row and phone from the
                        // reply.
                        HashMap<String, String> bankInfo = new HashMap<>();
                        bankInfo.put("key", mMyApplication.http_key);
                        bankInfo.put("id", ob.getPayId() + "");
                        httpRequestForPost(bankInfo, mMyApplication.app_server_account, mMyApplication.app_server_account, bankInfoListenerAccount(), errorListener());


                        text_qrcode.setText(ob.getId());
                        text_park_name.setText(ob.getParkingName());
                        text_car_no.setText(ob.getCarNo());
                        text_booktime.setText(TimeUtils.timeForDateAndMonthAndHoursAndSecond(ob.getBookTime()));
                        // With no exit time the duration is left blank. Otherwise TimeUtils
                        // computes it from enter and exit time, even when the enter time is 0.
                        if (ob.getExitTime() == 0) {
                            text_parking_time_unit.setText("");
                        } else {
                            text_parking_time_unit.setText(TimeUtils.countTimeBeteenTwoDay(ob.getEnterTime(), ob.getExitTime()));
                        }
                        text_enter_time.setText(ob.getEnterTime() == 0 ? "" : TimeUtils.timeForDateAndMonthAndHoursAndSecond(ob.getEnterTime()));
                        text_exit_time.setText(ob.getExitTime() == 0 ? "" : TimeUtils.timeForDateAndMonthAndHoursAndSecond(ob.getExitTime()));
                        // Appends 元 to the number as Java prints it; for example 12.5 becomes
                        // "12.5元" and 12.0 becomes "12.0元".
                        text_amount.setText(Double.isNaN(ob.getAmount()) ? "" : ob.getAmount() + "元");
                        // optString gives "null" for a JSON null, so that text is blanked rather
                        // than shown.
                        text_coupon.setText(ob.getCouponText().equals("null") ? "" : ob.getCouponText());
                        text_pay_amount.setText(Double.isNaN(ob.getPayAmount()) ? "" : ob.getPayAmount() + "元");
                        text_status.setText(ob.getStatusName());


                        // A missing payment record shows "金额未生成" in place of the pay-method text.
                        text_pay_method.setText(ob.getPayStatusName().equals("null") ? "金额未生成" : ob.getPayStatusName());
                        // Fills the phone from the saved "tel" preference. A bank-info reply that
                        // carries its own tel overwrites this when it arrives.
                        input_phone.setText(SharedPreferencesUtil.getString(mMyApplication, "tel"));
                    } else {
                        showMsgErro("网络请求失败，请稍后再试！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMsgErro("网络请求失败，请稍后再试！");
                }
            }
        };
    }

    /**
     * On a non-empty reply it marks the button cancelled and disables it. It does not reload the
     * order, so ob keeps its old status.
     */
    public Response.Listener<String> responseListenerOrderCancel() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                // An empty or "[]" reply only closes the progress dialog, with no message.
                if ((response != null & !response.equals("") & !response.equals("[]")) == true) {
                    LogUtil.Log(response);
                    showMsgForSuccess("取消成功");
                    btn_commit.setText("已取消");
                    btn_commit.setEnabled(false);
                }
            }
        };
    }

    /**
     * After the SMS is sent, starts the 60-second resend lock on btn_get_code and reloads the
     * order, so the new payment record's state and hints replace the "准备付费" view.
     */
    public Response.Listener<String> paySmsListenerOrderInfo() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                if ((response != null & !response.equals("") & !response.equals("[]")) == true) {
                    LogUtil.Log(response);
                    showMsgForSuccess("验证码已下发，请注意查收");
                    // 60000 ms counting down in 1000 ms steps. The button stays disabled until
                    // onFinish re-enables it.
                    new MyCountDownTimerRengou(60000, 1000, btn_get_code).start();
                    // A new progress dialog for the reload; responseListenerOrderInfo closes it.
                    showProgressDialog("");
                    HashMap<String, String> order = new HashMap<>();
                    order.put("id", orderId);
                    order.put("key", mMyApplication.http_key);
                    httpRequestForPost(order, mMyApplication.app_server_yuyue_list, mMyApplication.app_server_yuyue_list, responseListenerOrderInfo(), errorListener());
                }
            }
        };
    }

    /**
     * null until the first order response, then replaced whole by each order or pay response and
     * read by onClick.
     */
    OrderBean ob = null;

    /**
     * Parses the pay reply into ob like an order fetch, but only acts on payStatus. A 1 confirms
     * payment and shows the QR code. A 0 waits 2 seconds and re-queries through the 517 message.
     * Any other value leaves the screen as it was.
     */
    public Response.Listener<String> payListenerOrderInfo() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                try {
                    // An empty or "[]" reply returns at once after closing the dialog, with no
                    // message and no re-query.
                    if ((response != null & !response.equals("") & !response.equals("[]")) == true) {
                        LogUtil.Log(response);

                        JSONObject jsonObject = new JSONObject(response);
                        ob = new OrderBean();
                        ob.setId(jsonObject.optString("id"));
                        ob.setParkingName(jsonObject.optString("parkingName"));
                        ob.setMemberId(jsonObject.optString("memberId"));
                        ob.setCarNo(jsonObject.optString("carNo"));
                        ob.setServeId(jsonObject.optString("serveId"));
                        ob.setMemberId(jsonObject.optString("memberId"));
                        ob.setAmount(jsonObject.optDouble("amount"));
                        ob.setPayAmount(jsonObject.optDouble("payAmount"));
                        ob.setCreateTime(jsonObject.optLong("createTime"));
                        ob.setBookTime(jsonObject.optLong("bookTime"));
                        ob.setBookPeriod(jsonObject.optInt("bookPeriod"));
                        ob.setEnterTime(jsonObject.optLong("enterTime"));
                        ob.setExitTime(jsonObject.optLong("exitTime"));
                        ob.setTransactionId(jsonObject.optString("transactionId"));
                        ob.setStatus(jsonObject.optInt("status"));
                        ob.setStatusName(jsonObject.optString("statusName"));
                        ob.setPayId(jsonObject.optString("payId"));
                        ob.setCouponId(jsonObject.optString("couponId"));
                        ob.setCouponText(jsonObject.optString("couponText"));
                        ob.setPayMethod(jsonObject.optInt("payMethod", -1));
                        ob.setPayMethodName(jsonObject.optString("payMethodName"));
                        ob.setPayStatus(jsonObject.optInt("payStatus"));
                        ob.setPayStatusName(jsonObject.optString("payStatusName"));
                    } else {
                        return;
                    }
                    // Success: hides the pay panel, relabels the button, and opens the exit QR
                    // code for the order id.
                    if (ob.getPayStatus() == 1) {
                        showMsgForSuccess("您已支付成功，请凭二维码出场");
                        ll_pay.setVisibility(View.GONE);
                        btn_commit.setText("已付款");
                        showQrcode(ob.getId());
                    } else if (ob.getPayStatus() == 0) {
                        // The dialog stays up until the 517 re-query's response closes it. That
                        // response re-renders the screen but does not schedule another re-query,
                        // so each pending pay reply triggers one follow-up fetch.
                        showProgressDialog("等待支付结果");
                        // Two-second delay before the re-query; onDestroy removes it if the
                        // activity closes first.
                        mHandler.sendEmptyMessageDelayed(517, 2000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMsgErro("网络请求失败，请稍后再试！");
                }
            }
        };
    }

    // 517：支付结果未出时，延时重新查询订单
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Re-fetches the order with the same parameters as the initial load, handled by
            // responseListenerOrderInfo.
            if (msg.what == 517) {
                HashMap<String, String> order = new HashMap<>();
                order.put("id", orderId);
                order.put("key", mMyApplication.http_key);
                httpRequestForPost(order, mMyApplication.app_server_yuyue_list, mMyApplication.app_server_yuyue_list, responseListenerOrderInfo(), errorListener());
            }
        }
    };

    /**
     * The account last picked in the drawer, set by onEventMainThread. Within
     * responseListenerAccount a local of the same name shadows it.
     */
    AccountBean ab = null;

    /**
     * Fills the card row with the bound account's number and prefers the phone stored on that
     * account. If that phone is missing, empty or the text "null", it falls back to the saved
     * "tel" preference.
     */
    public Response.Listener<String> bankInfoListenerAccount() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                try {
                    if ((response != null & !response.equals("") & !response.equals("[]")) == true) {

                        LogUtil.Log(response);
                        JSONObject jsonObject = new JSONObject(response);
                        // Overwrites whatever account text was there, including one set from a
                        // drawer pick in onEventMainThread.
                        text_card.setText(jsonObject.optString("account"));
                        String tel_temp = jsonObject.optString("tel");
                        // optString already returns "" for a missing key, and a JSON null gives
                        // "null"; both fall back to the preference value.
                        if (tel_temp != null && !tel_temp.equals("") && !tel_temp.equals("null")) {
                            input_phone.setText(tel_temp);
                        } else {
                            input_phone.setText(SharedPreferencesUtil.getString(mMyApplication, "tel"));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles the bound-accounts request. A non-empty array refills AccountBeanList, resizes the
     * list view to its rows and refreshes the adapter. An empty reply shows the empty-state
     * message.
     */
    public Response.Listener<String> responseListenerAccount() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                try {
                    if ((response != null & !response.equals("") & !response.equals("[]")) == true) {

                        LogUtil.Log(response);
                        JSONArray result = new JSONArray(response);
                        // Cleared before the loop so a reload replaces the rows instead of adding
                        // copies.
                        AccountBeanList.clear();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject jsonObject = result.optJSONObject(i);
                            AccountBean ab = new AccountBean();
                            ab.setId(jsonObject.optString("id"));
                            ab.setMemberId(jsonObject.optString("memberId"));
                            ab.setType(jsonObject.optString("type"));
                            ab.setAccount(jsonObject.optString("account"));
                            ab.setTel(jsonObject.optString("tel"));
                            ab.setToken(jsonObject.optString("token"));
                            ab.setCreateTime(jsonObject.optLong("createTime"));
                            ab.setUpdateTime(jsonObject.optLong("updateTime"));
                            ab.setStatus(jsonObject.optInt("status"));
                            ab.setStatusName(jsonObject.optString("statusName"));
                            AccountBeanList.add(ab);
                        }
                        // Sizes the ListView to fit all its rows, so the whole account list shows
                        // inside the drawer layout.
                        ViewUtils.setListViewHeightBasedOnChildren(listview_account);
                        mCommonAdapter.notifyDataSetChanged();
                    } else {
                        // Shows "您还没有绑定任何账号" when the server returns "" or "[]".
                        mEmptyLayout.setEmptyMessage("您还没有绑定任何账号");
                        mEmptyLayout.showEmpty();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Shared by every request here. It always closes the progress dialog, so a failed request
     * never leaves the spinner up.
     */
    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeDialog();
                // networkResponse is present when the server answered with an error status, and
                // its details go through ErroUtil. Without it, the message says the network is
                // unavailable.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    showMsgErro(ErroUtil.Log(response));
                } else {
                    showMsgErro("当前网络不可用");
                }
            }
        };
    }

    /**
     * EventBus calls this on the main thread for each AccountBean posted, which here comes from a
     * drawer tap. It sets the icon and asks the server to repoint the order only when the picked
     * account differs from the one shown.
     */
    public void onEventMainThread(AccountBean ab) {
        this.ab = ab;
        // There is no branch for "unionpay" here, so that type keeps the previous icon.
        if (ab.getType().equals("unionauthpay")) {
            text_card.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yl, 0, 0, 0);
        } else if (ab.getType().equals("alipay")) {
            text_card.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_alipay, 0, 0, 0);
        } else if (ab.getType().equals("weixin")) {
            text_card.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pay_wechat, 0, 0, 0);
        }
        if (!text_card.getText().toString().trim().equals(ab.getAccount())) {
            showProgressDialog("正在修改订单的");
            HashMap<String, String> order = new HashMap<>();
            order.put("id", orderId);
            order.put("key", mMyApplication.http_key);
            order.put("payId", ab.getId());
            // The update reply goes to responseListenerOrderInfo, so the server's returned order
            // re-renders the screen and re-triggers the bank-info lookup.
            httpRequestForPost(order, mMyApplication.app_server_yuyue_update, mMyApplication.app_server_yuyue_update, responseListenerOrderInfo(), errorListener());
        }
        // Updated right away, before the server replies; a later bank-info reply may overwrite it.
        text_card.setText(ab.getAccount());

    }

    /**
     * Locks a TextView for the countdown and shows the seconds left on it, then restores the
     * "获取验证码" label and enables it when time runs out.
     */
    class MyCountDownTimerRengou extends CountDownTimer {
        private TextView tv;

        public MyCountDownTimerRengou(long millisInFuture, long countDownInterval, TextView tv) {
            super(millisInFuture, countDownInterval);
            this.tv = tv;
            // Disabled in the constructor, so the view is locked even before start() is called.
            tv.setEnabled(false);
        }

        @Override
        public void onFinish() {
            tv.setEnabled(true);
            tv.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            LogUtil.Log(millisUntilFinished + "");
            tv.setText("重新发送" + "(" + millisUntilFinished / 1000 + ")");
        }
    }
}
