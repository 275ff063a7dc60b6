/*
 * Shows and edits the signed-in member's profile: phone, car plate, email and avatar. Initial
 * values come from shared preferences, and server replies are written back there. The title-bar
 * "more" button's text doubles as the mode flag. "编辑" opens a popup offering edit and logout and
 * switches the text to "保存"; tapping "保存" validates the fields and posts an update. A new phone
 * number needs an SMS code from btn_get_code, which a countdown timer then locks. Picked or
 * captured photos are cropped, written to a temporary file and uploaded; successful updates post a
 * LoginEvent on EventBus.
 */
package com.evrerix.android.qibutingche;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.event.LoginEvent;
import com.evrerix.android.qibutingche.util.BitmapUtil;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.MatcherUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.jarrah.photo.ImageUtil;
import com.jarrah.photo.PhotoPicker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

//个人信息
public class ActivityPersonInfo extends BaseActivity implements View.OnClickListener {
    ImageView img_person;
    TextView text_name;
    EditText input_phone, input_code, input_car_no, input_email;
    TextView btn_get_code, more;
    TextView line;
    /**
     * Built lazily on the first showEditePopWin call and reused afterwards, so it is null until
     * the user first taps "编辑"; onDestroy and the two popup buttons dismiss it.
     */
    private PopupWindow editeMenuPopMenu;
    private View editeView;
    private TextView btn_edite;
    private TextView btn_logout;
    /**
     * ll_code and line_code form the SMS-code row; the text watcher, the get-code click and a
     * finished update toggle them between VISIBLE and GONE.
     */
    private LinearLayout ll_code;
    private TextView line_code;

    private TextView btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        // Paired with removeActivity in onDestroy, so the application's activity list holds this
        // screen only while it is alive.
        mMyApplication.addActivity(this);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup is dismissed so its window does not outlive the activity. The timer is
        // cancelled so onTick and onFinish stop writing to btn_get_code after destruction.
        if (editeMenuPopMenu != null)
            editeMenuPopMenu.dismiss();
        if (mc != null)
            mc.cancel();
        mMyApplication.removeActivity(this);
    }

    public void init() {
        //title
        ((TextView) findViewById(R.id.title)).setText(R.string.person_info);
        more = (TextView) findViewById(R.id.more);
        more.setText("编辑");
        more.setVisibility(View.VISIBLE);
        more.setOnClickListener(this);
        btn_back = (TextView) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        img_person = (ImageView) findViewById(R.id.img_person);
        img_person.setOnClickListener(this);
        text_name = (TextView) findViewById(R.id.text_name);
        ll_code= (LinearLayout) findViewById(R.id.ll_code);
        line_code= (TextView) findViewById(R.id.line_code);
        input_phone = (EditText) findViewById(R.id.input_phone);
        input_code = (EditText) findViewById(R.id.input_code);
        btn_get_code = (TextView) findViewById(R.id.btn_get_code);
        btn_get_code.setOnClickListener(this);
        line = (TextView) findViewById(R.id.line);
        input_car_no = (EditText) findViewById(R.id.input_car_no);
        input_email = (EditText) findViewById(R.id.input_email);
        // Only afterTextChanged acts. It re-evaluates the whole field on every edit, so the code
        // row follows the current text rather than the last keystroke.
        input_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Outside save mode the watcher does nothing, so setText during init never shows
                // the code row. In save mode with saved tel "13800000000", typing "13900000000"
                // (11 chars, different) shows the row; reverting or deleting a digit hides it.
                if (more.getText().toString().trim().equals("保存")){
                if (input_phone.getText().toString().trim().length()==11){
                    if (!input_phone.getText().toString().trim().equals(SharedPreferencesUtil.getString(getApplicationContext(), "tel"))){
                        ll_code.setVisibility(View.VISIBLE);
                        line_code.setVisibility(View.VISIBLE);
                    }else{
                        ll_code.setVisibility(View.GONE);
                        line_code.setVisibility(View.GONE);
                    }
                }else{
                    ll_code.setVisibility(View.GONE);
                    line_code.setVisibility(View.GONE);
                }
            }
            }
        });
        // The saved tel serves both as the heading and as the editable value; the update listener
        // refreshes the heading from preferences after saving.
        text_name.setText(SharedPreferencesUtil.getString(getApplicationContext(), "tel"));
        input_phone.setText(SharedPreferencesUtil.getString(getApplicationContext(), "tel"));
        // The update listener stores optString results, and org.json's optString turns a JSON null
        // into the text "null". That text is mapped back to an empty field here for car number and
        // email.
        input_car_no.setText(SharedPreferencesUtil.getString(getApplicationContext(), "carNo").equals(
                "null") ? "" : SharedPreferencesUtil.getString(getApplicationContext(), "carNo"));
        input_email.setText(SharedPreferencesUtil.getString(getApplicationContext(), "email").equals(
                "null") ? "" : SharedPreferencesUtil.getString(getApplicationContext(), "email"));
        // The avatar URL carries the key, member id and icon name. The entry is removed from
        // IMAGE_CACHE before get(), so the picture is fetched again rather than served stale after
        // an avatar change. The view's tag holds the same URL.
        String img_url = mMyApplication.app_server_icon + "?key=" + mMyApplication.http_key + "&id=" + SharedPreferencesUtil.getString(
                mMyApplication, "memberId") + "&icon=" + SharedPreferencesUtil.getString(
                mMyApplication, "icon");
        img_person.setTag(img_url);
        MyApplication.IMAGE_CACHE.remove(img_url);
        MyApplication.IMAGE_CACHE.get(img_url, img_person);
        // These three underline views are looked up here, although their fields are declared
        // further down; edit mode turns them green and a finished update turns them gray.
        line_phone = (TextView) findViewById(R.id.line_phone);
        line_car_no = (TextView) findViewById(R.id.line_car_no);
        line_email = (TextView) findViewById(R.id.line_email);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_code:
                // A code is requested only for a well-formed number that differs from the saved
                // tel. Anything else hides the code row instead of sending, so the unchanged
                // number never gets a code.
                if (MatcherUtil.isPhone(input_phone.getText().toString().trim())
                        && !input_phone.getText().toString()
                            .trim()
                            .equals(SharedPreferencesUtil.getString(getApplicationContext(), "tel"))) {
                    showProgressDialog("");
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("id", SharedPreferencesUtil.getString(getApplicationContext(), "memberId"));
                    hm.put("tel", input_phone.getText().toString().trim());
                    hm.put("key", mMyApplication.http_key);
                    // The reply goes to responseListenerGetPhoneCode, which starts the 60-second
                    // lock on this button; failures go to errorListener and leave the button
                    // enabled.
                    httpRequestForPost(hm, mMyApplication.app_server_member_update_notify,
                            mMyApplication.app_server_member_update_notify, responseListenerGetPhoneCode(), errorListener());
                }else {
                    ll_code.setVisibility(View.GONE);
                    line_code.setVisibility(View.GONE);
                }
                break;
            case R.id.img_person:
                popup(this);
                break;
            // Fields become editable only here. The "more" text already reads "保存" once the popup
            // opens, so tapping save without choosing edit validates and submits the current,
            // still-disabled values.
            case R.id.btn_edite://编辑
                input_phone.setEnabled(true);
                input_car_no.setEnabled(true);
                input_email.setEnabled(true);
                line_phone.setBackgroundColor(getResources().getColor(R.color.app_color_green));
                line_car_no.setBackgroundColor(getResources().getColor(R.color.app_color_green));
                line_email.setBackgroundColor(getResources().getColor(R.color.app_color_green));
                editeMenuPopMenu.dismiss();
                break;
            // Logout clears every stored preference, including memberId and tel, before the
            // application restarts.
            case R.id.btn_logout://退出登录
                editeMenuPopMenu.dismiss();
                SharedPreferencesUtil.clean(mMyApplication);
                mMyApplication.restarApp();
                break;
            case R.id.btn_back://返回
                finish();
                break;

            case R.id.more:
                // The button's visible text is the only record of the mode, so any change to these
                // two strings must be mirrored in the text watcher and the update listener.
                if (more.getText().toString().equals("编辑")) {
                    showEditePopWin();
                    more.setText("保存");
                } else {//调用接口 保存
                    // This branch runs when the phone is a valid number that differs from the
                    // saved one. That change must be confirmed with the SMS code. Any other
                    // changed number is refused, and the unchanged one saves without a code.
                    if (MatcherUtil.isPhone(input_phone.getText().toString().trim())
                            && !input_phone.getText().toString().trim().equals(SharedPreferencesUtil.getString(getApplicationContext(), "tel"))) {
                        if (MatcherUtil.isCarNo(input_car_no.getText().toString().trim())) {
                            // Email is optional: an empty field passes, and only non-empty text
                            // must satisfy isEmail. The empty if-body is the success path, and the
                            // else returns before anything is sent.
                            if (input_email.getText().toString().trim().length() > 0) {
                                if (MatcherUtil.isEmail(input_email.getText().toString().trim())) {
                                } else {
                                    showMsgErro("请输入正确的邮箱");
                                    return;
                                }
                            }
                            // The SMS code must be exactly four characters after trimming; only
                            // then is the request sent, with "code" included alongside tel, carNo
                            // and email.
                            if (input_code.getText().toString().trim().length() == 4) {
                                showProgressDialog("");
                                HashMap<String, String> updatePersonInfo = new HashMap<>();
                                updatePersonInfo.put("id", SharedPreferencesUtil.getString(getApplicationContext(), "memberId"));
                                updatePersonInfo.put("tel", input_phone.getText().toString().trim());
                                updatePersonInfo.put("carNo", input_car_no.getText().toString().trim());
                                updatePersonInfo.put("code", input_code.getText().toString().trim());
                                updatePersonInfo.put("email", input_email.getText().toString().trim());
                                updatePersonInfo.put("key", mMyApplication.http_key);
                                httpRequestForPost(updatePersonInfo, mMyApplication.app_server_member_update,
                                        mMyApplication.app_server_member_update, responseListenerUpdatePerson(), errorListener());
                            } else {
                                showMsgErro("请输入正确的短信验证码");
                            }
                        } else {
                            showMsgErro("请输入正确的车牌");
                        }
                    } else if (!input_phone.getText().toString().trim().equals(SharedPreferencesUtil.getString(getApplicationContext(), "tel"))) {
                        showMsgErro("请输入正确的手机号码");
                    } else {
                        // Unchanged phone: the same car and email checks apply, but the payload
                        // carries no "code" key because the number needs no confirmation.
                        if (MatcherUtil.isCarNo(input_car_no.getText().toString().trim())) {
                            if (input_email.getText().toString().trim().length() > 0) {
                                if (MatcherUtil.isEmail(input_email.getText().toString().trim())) {
                                } else {
                                    showMsgErro("请输入正确的邮箱");
                                    return;
                                }
                            }
                            showProgressDialog("");
                            HashMap<String, String> updatePersonInfo = new HashMap<>();
                            updatePersonInfo.put("id", SharedPreferencesUtil.getString(
                                    getApplicationContext(), "memberId"));
                            updatePersonInfo.put("tel", input_phone.getText().toString().trim());
                            updatePersonInfo.put("carNo", input_car_no.getText().toString().trim());
                            updatePersonInfo.put("email", input_email.getText().toString().trim());
                            updatePersonInfo.put("key", mMyApplication.http_key);
                            httpRequestForPost(updatePersonInfo, mMyApplication.app_server_member_update,
                                    mMyApplication.app_server_member_update, responseListenerUpdatePerson(), errorListener());
                        } else {
                            showMsgErro("请输入正确的车牌");
                        }
                    }
                }
                break;
        }
    }

    /**
     * The popup is neither focusable nor outside-touchable, so tapping elsewhere does not close
     * it. It closes through the edit or logout buttons or onDestroy, and a second call while it is
     * showing changes nothing.
     */
    public void showEditePopWin() {
        if (editeMenuPopMenu == null) {
            editeView = View.inflate(
                    getApplicationContext(),
                    R.layout.layout_edite_menu,
                    null);
            btn_edite = (TextView) editeView.findViewById(R.id.btn_edite);
            btn_logout = (TextView) editeView.findViewById(R.id.btn_logout);
            editeMenuPopMenu = new PopupWindow(this);
            editeMenuPopMenu.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            editeMenuPopMenu.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            editeMenuPopMenu.setBackgroundDrawable(null);
            editeMenuPopMenu.setFocusable(false);
            editeMenuPopMenu.setOutsideTouchable(false);
            editeMenuPopMenu.setContentView(editeView);
            btn_edite.setOnClickListener(this);
            btn_logout.setOnClickListener(this);
        }
        if (!editeMenuPopMenu.isShowing()) {
            // Anchored below the "more" button; update() applies the width, height and other
            // settings to the window now on screen.
            editeMenuPopMenu.showAsDropDown(more);
            editeMenuPopMenu.update();
        }
    }

    // 获取验证码
    public Response.Listener<String> responseListenerGetPhoneCode() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                // Any non-empty reply other than "[]" counts as a sent code; the body itself is
                // only logged, not parsed.
                if (response != null & !response.equals("") & !response.equals("[]")) {
                    LogUtil.Log(response);
                    showMsgForSuccess("验证码已下发，请注意查收");
                    // 60000 ms in 1000 ms steps. Each new timer replaces the field, and onDestroy
                    // cancels whichever timer the field holds last.
                    mc = new MyCountDownTimerRengou(60000, 1000, btn_get_code);
                    mc.start();
                } else {
                    showMsgErro("验证码发送失败，请稍后再试");
                }
            }
        };
    }

    // 修改资料
    public Response.Listener<String> responseListenerUpdatePerson() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeDialog();
                if (response != null & !response.equals("") & !response.equals("[]")) {
                    LogUtil.Log(response);
                    try {
                        // Every profile value in preferences is overwritten from the reply.
                        // optString yields "" for a missing key, so a reply without, say, "email"
                        // clears the stored email.
                        JSONObject result = new JSONObject(response);
                        String memberId = result.optString("id");
                        SharedPreferencesUtil.saveString(mMyApplication, "memberId", memberId);
                        String tel = result.optString("tel");
                        SharedPreferencesUtil.saveString(mMyApplication, "tel", tel);
                        String carNo = result.optString("carNo");
                        SharedPreferencesUtil.saveString(mMyApplication, "carNo", carNo);
                        String real_name = result.optString("name");
                        SharedPreferencesUtil.saveString(mMyApplication, "real_name", real_name);
                        String icon = result.optString("icon");
                        SharedPreferencesUtil.saveString(mMyApplication, "icon", icon);
                        String email = result.optString("email");
                        SharedPreferencesUtil.saveString(mMyApplication, "email", email);
                        String recommendCode = result.optString("recommendCode");
                        SharedPreferencesUtil.saveString(mMyApplication, "recommendCode", recommendCode);
                        showMsgForSuccess("修改成功！");
                        // The LoginEvent tells EventBus subscribers that the stored profile
                        // changed, so screens listening for it can reload.
                        EventBus.getDefault().post(new LoginEvent());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMsgErro("修改失败");
                        return;
                    }
                }
                // Edit mode is left unless the reply fails to parse. A Volley error goes to
                // errorListener instead and leaves the fields editable.
                more.setText("编辑");
                input_phone.setEnabled(false);
                input_car_no.setEnabled(false);
                input_email.setEnabled(false);
                // The heading is read back from preferences rather than the input, so it shows
                // what the server returned, or the old tel if the reply was empty.
                text_name.setText(SharedPreferencesUtil.getString(getApplicationContext(), "tel"));
                line_phone.setBackgroundColor(getResources().getColor(R.color.app_color_gray));
                line_car_no.setBackgroundColor(getResources().getColor(R.color.app_color_gray));
                line_email.setBackgroundColor(getResources().getColor(R.color.app_color_gray));
                ll_code.setVisibility(View.GONE);
                line_code.setVisibility(View.GONE);
            }
        };
    }

    private TextView line_phone;
    private TextView line_car_no;
    private TextView line_email;
    /**
     * Holds the current SMS countdown so onDestroy can cancel it; null until a code has been
     * requested.
     */
    private MyCountDownTimerRengou mc;

    /**
     * The constructor disables the target view immediately, and onFinish re-enables it with its
     * original label. No second code can be requested through that button until the countdown
     * ends.
     */
    class MyCountDownTimerRengou extends CountDownTimer {
        private TextView tv;

        public MyCountDownTimerRengou(long millisInFuture, long countDownInterval, TextView tv) {
            super(millisInFuture, countDownInterval);
            this.tv = tv;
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
            // Integer division truncates, so 42,300 ms left shows "重新发送(42)"; the label counts
            // down once per second.
            tv.setText("重新发送(" + millisUntilFinished / 1000 + ")");
        }
    }

    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // When the server answered, ErroUtil builds the message from the network response;
                // with no response (for example no connection), a fixed unknown-error text is
                // shown. The progress dialog closes either way.
                closeDialog();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    showMsgErro(ErroUtil.Log(networkResponse));
                }
                else
                    showMsgErro("未知错误");
            }
        };
    }

    @Override
    protected void onGalleryComplete(String path) {
        super.onGalleryComplete(path);
        // Gallery and camera results both feed the same crop call with identical arguments, so
        // onCropComplete handles either source.
        PhotoPicker.startCrop(this, path, 663574, false);
    }

    @Override
    protected void onCaptureComplete(File captureFile) {
        super.onCaptureComplete(captureFile);
        PhotoPicker.startCrop(this, captureFile.getAbsolutePath(), 663574, false);
    }

    @Override
    protected void onCropComplete(Bitmap bitmap) {
        super.onCropComplete(bitmap);
        // 调用修改头像的接口，上传图片
        File fileTemp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
        // The file sits in the external storage root and is named by the current time to the
        // second, so two crops within one second share one name.
        if (!fileTemp.exists()) {
            // 创建文件
            try
            {
                // If creation fails, the error is only printed; the upload below stops when no
                // file was written.
                fileTemp.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The preview is reloaded from the compressed file rather than the cropped bitmap, so the
        // avatar shows what will actually be uploaded.
        BitmapUtil.compressBmpToFile(bitmap, fileTemp);
        Bitmap b = ImageUtil.getResizedImage(fileTemp.getAbsolutePath(), null, 90, true, 360);
        img_person.setImageBitmap(b);
        showProgressDialog("");
        RequestParams params = new RequestParams();
        params.put("key", mMyApplication.http_key);
        params.put("id", SharedPreferencesUtil.getString(getApplicationContext(), "memberId"));
        try
        {
            // RequestParams checks that the file exists; if it does not, the dialog closes and no
            // upload starts.
            params.put("icon", fileTemp);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            closeDialog();
            showMsgErro("头像保存失败！");
            return;
        }
        mMyApplication.httpImageUploard(mMyApplication.app_server_img_uploard, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // 主要是（已写的字节数，字节总数）
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                showMsgForSuccess("头像保存成功！");
                if (content != null & !content.equals("") & !content.equals("[]"))
                {
                    try
                    {
                        JSONObject result = new JSONObject(content);
                        String icon = result.optString("icon");
                        SharedPreferencesUtil.saveString(mMyApplication, "icon", icon);
                        showMsgForSuccess("修改成功！");
                        EventBus.getDefault().post(new LoginEvent());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                LogUtil.Log(content);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                showMsgErro("头像保存失败！");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                closeDialog();
                fileTemp.delete();
            }
        });
    }

    boolean isCheckPhone = false;
}
