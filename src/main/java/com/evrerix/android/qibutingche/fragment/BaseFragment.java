/*
 * Gives fragments shared helpers for sending Volley requests. onCreate caches the owning
 * activity's application as MyApplication, which the helpers need for the timeout and default
 * listeners, so the helpers may run only after onCreate. Each helper builds a form POST or JSON
 * POST request with no extra headers and applies the application's timeout. It then hands the
 * request to executeRequest, which records the tag and queues it through RequestManager. Failures
 * on the default paths go to errorListener, which shows a fixed toast.
 */
package com.evrerix.android.qibutingche.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evrerix.android.qibutingche.MyApplication;
import com.evrerix.android.qibutingche.http.RequestManager;
import com.evrerix.android.qibutingche.http.VolleyErrorHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseFragment extends Fragment {

    public MyApplication mMyApplication;
    public MyApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyApplication = (MyApplication) getActivity().getApplication();
        // Both fields refer to the same application object.
        app = mMyApplication;

    }

    //volley请求tag
    public String volley_request_tag = "";

    /**
     * http请求(传递表单数据)
     */
    protected void httpRequestForPost(final HashMap parmas, String url, String tag) {

        // Form POST whose success goes to the application's shared string listener and whose
        // failure goes to this fragment's errorListener().
        final StringRequest mMyStringRequest = new StringRequest(Request.Method.POST, url, this.mMyApplication.responseListener(), this.errorListener()) {

            @Override
            protected Map<String, String> getParams() {
                // A null map becomes an empty one, so an empty form body is sent. The raw map is
                // returned as Map<String, String>, so its keys and values must be Strings.
                return parmas != null ? parmas : new HashMap<String, String>();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> result;

                try {
                    // Decodes the body as UTF-8 whatever charset the response headers name, so the
                    // bytes E4 B8 AD become the single character 中. Cache headers are still taken
                    // from the response.
                    String dataString = new String(response.data, "UTF-8");
                    result = Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    result = Response.error(new VolleyError(e));
                }

                return result;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A new, empty map on each call, so no extra headers are sent.
                HashMap<String, String> header = new HashMap<>();
                return header;
            }
        };

        // The timeout comes from the application, and each retry adds timeout × backoff
        // multiplier, so 10000 ms with a multiplier of 1 becomes 20000 ms for the retry.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(mMyApplication.http_quest_timeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        mMyStringRequest.setRetryPolicy(retryPolicy);

        executeRequest(mMyStringRequest, tag);

    }

    /**
     * Body decoding, headers and retry policy match the three-argument overload; only the
     * listeners differ.
     */
    protected void httpRequestForPost(final HashMap parmas, String url, String tag,
                                      Response.Listener listener,
                                      Response.ErrorListener
                                              errorListener) {

        // This overload reports to the listeners the caller passes in.
        final StringRequest mMyStringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                return parmas != null ? parmas : new HashMap<String, String>();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> result;

                try {
                    String dataString = new String(response.data, "UTF-8");
                    result = Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    result = Response.error(new VolleyError(e));
                }

                return result;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> header = new HashMap<>();
                return header;
            }
        };

        RetryPolicy retryPolicy = new DefaultRetryPolicy(mMyApplication.http_quest_timeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        mMyStringRequest.setRetryPolicy(retryPolicy);

        executeRequest(mMyStringRequest,tag);

    }


    /**
     * http请求(只发送单一Json内容)
     */
    protected void httpRequestForPostGson(final HashMap parmas, String url, String tag) {

        // The params go as the JSON body of a POST. Responses go to the application's JSON
        // listener.
        final JsonObjectRequest mMyJsonRequest = new JsonObjectRequest(url, new JSONObject(parmas != null ? parmas : new HashMap<String, String>()), this.mMyApplication.responseJsonListener(), this.errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                return parmas != null ? parmas : new HashMap<String, String>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> header = new HashMap<>();
                return header;
            }
        };

        RetryPolicy retryPolicy = new DefaultRetryPolicy(mMyApplication.http_quest_timeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        mMyJsonRequest.setRetryPolicy(retryPolicy);

        // A non-null JSON body makes Volley send a POST, so a null params map still posts, with
        // the body {}.
        executeRequest(mMyJsonRequest, tag);

    }

    /**
     * 执行http请求
     */
    protected void executeRequest(Request<?> request, String tag) {
        // Overwrites the fragment's stored tag, so after several requests it holds only the latest
        // one.
        this.volley_request_tag = tag;
        RequestManager.addRequest(request, this.volley_request_tag);
    }

    /**
     * 网络错误监听器
     */
    protected Response.ErrorListener errorListener() {
        // Builds a new listener on each call.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The helper's return value is discarded, and the user always sees the same
                // generic toast, which needs the fragment to still be attached to an activity.
                VolleyErrorHelper.getMessage(error, BaseFragment.this.getActivity());
                Toast.makeText(BaseFragment.this.getActivity(), "网络请求失败，请稍后再试！", Toast.LENGTH_LONG).show();//设置错误提示
            }
        };
    }

}
