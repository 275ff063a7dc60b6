/*
 * Base for fragment-hosting activities that gives subclasses a window with no title, the
 * MyApplication object, the support FragmentManager, one shared dialog slot, one shared card-toast
 * slot and Volley POST helpers. Alert and progress dialogs replace each other through the dialog
 * field, and each message dismisses the card toast shown before it. Every request helper sets the
 * application's timeout, one retry and empty headers, then queues through executeRequest under a
 * tag with RequestManager. Failures reach errorListener, which shows a toast that carries the HTTP
 * status when a reply arrived.
 */
package com.evrerix.android.qibutingche;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evrerix.android.qibutingche.dialog.AlertDialogForText;
import com.evrerix.android.qibutingche.dialog.ProgressDialog;
import com.evrerix.android.qibutingche.http.RequestManager;
import com.evrerix.android.qibutingche.http.VolleyErrorHelper;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast.Animations;
import com.github.johnpersano.supertoasts.SuperToast.Background;
import com.github.johnpersano.supertoasts.SuperToast.Duration;
import com.github.johnpersano.supertoasts.SuperToast.Icon.Dark;
import com.github.johnpersano.supertoasts.SuperToast.IconPosition;
import com.github.johnpersano.supertoasts.SuperToast.TextSize;
import com.github.johnpersano.supertoasts.SuperToast.Type;
import com.quadaren.emptylayout.EmptyLayout;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * One slot for both the alert and the progress dialog, so showing one replaces the other.
	 */
	Dialog dialog;
    public Activity mActivity;
    public MyApplication mMyApplication;
	public EmptyLayout mEmptyLayout;
	/**
	 * fm is available once onCreate has run; ft stays null until a subclass assigns it.
	 */
	public FragmentManager fm;
	public FragmentTransaction ft;
	
	/**
	 * Only the tag of the latest request is kept here; executeRequest overwrites it on every call.
	 */
	public String volley_request_tag = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       // Called before super.onCreate because Android only accepts window features before any
       // content is added.
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mActivity = this;
        mMyApplication = (MyApplication) getApplication();
        fm = getSupportFragmentManager();


    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * The yes label and listener are placed on the negative button, and the no label and listener
     * on the positive button.
     * A showing dialog, such as a progress dialog, is closed first.
     */
    public void showAlertDialog(String text, String yes, DialogInterface.OnClickListener yes_click, String no, DialogInterface.OnClickListener no_click) {
        closeDialog();
        dialog = new AlertDialogForText.Builder(this).setMessage(text).setTitle("提示").setNegativeButton(yes, yes_click).setPositiveButton(no, no_click).create();
        dialog.setOwnerActivity(this);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width=LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        dialog.show();
    }
    /**
     * Any existing dialog is dismissed whether or not it is showing, and the progress dialog then
     * covers the full window until closeDialog runs.
     */
    public void showProgressDialog(String text) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new ProgressDialog(this, text, R.style.Dialog);
        dialog.setOwnerActivity(this);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width=LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        dialog.show();
    }
    /**
     * Only a showing dialog is cancelled and cleared; cancel also triggers any cancel listener
     * attached to it.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {//如果有就关闭
                dialog.cancel();
                dialog = null;
        }
    }
    
    /**
     * Holds the one visible card toast; both message methods dismiss it before they create a new
     * one.
     */
    SuperCardToast superCardToast = null;
    public void showMsgErro(String msg){     
    	if(superCardToast!=null){
    	 superCardToast.dismiss();
    	 superCardToast = null;	
    	}
     try {
      superCardToast = new SuperCardToast(mActivity, Type.STANDARD);
      superCardToast.setText(msg);
      superCardToast.setAnimations( Animations.POPUP);
      superCardToast.setTextSize(TextSize.MEDIUM);
      superCardToast.setBackground(Background.RED);
     
      superCardToast.setDuration(Duration.LONG);
     
      superCardToast.setAnimations(Animations.FLYIN);
      superCardToast.setIcon(Dark.INFO, IconPosition.LEFT);
      superCardToast.show();
    } catch (Exception e) {
     e.printStackTrace();
     // On any failure to build or show the card toast, the same text appears as a short plain
     // Toast.
     Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }
    }
    /**
     * Works like showMsgErro, with a green background in place of red.
     */
    public void showMsgForSuccess(String msg){
     if(superCardToast!=null){
      superCardToast.dismiss();
      superCardToast = null;
     }
     try {
      superCardToast = new SuperCardToast(mActivity, Type.STANDARD);
      superCardToast.setText(msg);
      superCardToast.setAnimations( Animations.POPUP);
      superCardToast.setTextSize(TextSize.MEDIUM);
   
      superCardToast.setBackground(Background.GREEN);
     
      superCardToast.setDuration(Duration.LONG);
     
      superCardToast.setAnimations(Animations.FLYIN);
      superCardToast.setIcon(Dark.INFO, IconPosition.LEFT);
      superCardToast.show();
    } catch (Exception e) {
     e.printStackTrace();
     Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }
    
    }


	/**
	 * POSTs the params as form fields; replies go to the application's shared string listener and
	 * errors to errorListener. A null map becomes an empty one, so no fields are sent.
	 */
	protected void httpRequestForPost(final HashMap parmas, String url,String Tag){
		StringRequest mMyStringRequest = new StringRequest(Method.POST, url, mMyApplication.responseListener(), errorListener()) {
			
		    @Override
		    protected Map<String, String> getParams(){  
		    	return parmas != null?parmas:new HashMap();
		    }
			// Always decodes as UTF-8, ignoring the response charset, whereas the stock
			// StringRequest uses the header charset and falls back to ISO-8859-1.
			@Override
		    protected Response<String> parseNetworkResponse(NetworkResponse response) {

		        String parsed;
		        try {
		            parsed = new String(response.data, "UTF-8");
		        } catch (UnsupportedEncodingException e) {
		            return Response.error(new VolleyError(e));
		        }
		        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		    }
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> header = new HashMap<String, String>();
				return header;
			}
		};
		//设置超时
		RetryPolicy retryPolicy = new DefaultRetryPolicy(
				mMyApplication.http_quest_timeout,//默认超时时间
				1,//默认最大尝试次数
				1.0f);
		// The 1 is a retry count after the first try, so at most two sends happen; a 10000 ms
		// timeout grows to 10000 + 10000 × 1.0 = 20000 ms for the retry.
		mMyStringRequest.setRetryPolicy(retryPolicy);
		executeRequest(mMyStringRequest, Tag);
	}
	/**
	 * Same request as the shorter overload, but with listeners chosen by the caller and a log line
	 * for each request.
	 */
	protected void httpRequestForPost(final HashMap<String,String> parmas, final String url, String Tag,Response.Listener listener,Response.ErrorListener errorlistener) {
      StringRequest mMyStringRequest = new StringRequest(Method.POST, url, listener,errorlistener) {

       @Override
       protected Map<String, String> getParams() {
         // getParams runs while Volley builds the body, which is when the log is written; url u
         // with params {a=1} logs "Request:u?a=1&", unencoded and in HashMap order.
         if (parmas != null) {
          StringBuffer sb = new StringBuffer();
          sb.append(url + "?");
          Iterator iter = parmas.entrySet().iterator();
          while (iter.hasNext()) {
           Entry<String, String> entry = (Entry<String, String>) iter.next();
           String key = entry.getKey();
           String value = entry.getValue();
           sb.append(key).append("=").append(value).append("&");
          }
          LogUtil.Log("Request:" + sb.toString());
          return parmas;
         } else {
          LogUtil.Log("Request:" + url);
          return new HashMap();
         }
       }
       @Override
       protected Response<String> parseNetworkResponse(NetworkResponse response) {

           String parsed;
           try {
               parsed = new String(response.data, "UTF-8");
           } catch (UnsupportedEncodingException e) {
               return Response.error(new VolleyError(e));
           }
           return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
       }
       @Override
       public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> header = new HashMap<String, String>();
        return header;
       }
      };
      //设置超时
  		RetryPolicy retryPolicy = new DefaultRetryPolicy(
  				mMyApplication.http_quest_timeout,//默认超时时间
  				1,//默认最大尝试次数
  				1.0f);
  		mMyStringRequest.setRetryPolicy(retryPolicy);
      executeRequest(mMyStringRequest, Tag);
     }
	/**
	 * Because the JSONObject handed to JsonObjectRequest is never null, the method is POST; null
	 * params send {}.
	 */
	protected void httpRequestForPostJson(final HashMap parmas, String url,String Tag){
		// The params go as the JSON body of a POST. Results are delivered to the application's
		// shared JSON listener.
		JsonObjectRequest mMyJsonRequest = new JsonObjectRequest(url, new JSONObject(parmas != null?parmas:new HashMap()),mMyApplication.responseJsonListener(), errorListener()){
		    @Override
		    protected Map<String, String> getParams(){  
		    	return parmas != null?parmas:new HashMap();
		    }
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> header = new HashMap<String, String>();
				return header;
			}
		};
		//设置超时
		RetryPolicy retryPolicy = new DefaultRetryPolicy(
				mMyApplication.http_quest_timeout,//默认超时时间
				1,//默认最大尝试次数
				1.0f);
		mMyJsonRequest.setRetryPolicy(retryPolicy);
		executeRequest(mMyJsonRequest, Tag);
	}
	/**
	 * The request is queued with RequestManager under this tag, which is also stored as the latest
	 * tag.
	 */
	protected void executeRequest(final Request<?> request,String Tag) {
		volley_request_tag = Tag;
		RequestManager.addRequest(request, volley_request_tag);
	}
	/**
	 * Returns a new listener each time, tied to this activity for its toasts.
	 */
	protected Response.ErrorListener errorListener() {

		return new Response.ErrorListener() {

			// For a 404 reply the toast reads "网络请求失败，请稍后再试！404"; with no reply the code is
			// omitted.
			@Override
			public void onErrorResponse(VolleyError error) {

				// The helper's result is not used.
				VolleyErrorHelper.getMessage(error, mActivity);
				// 超时或无网络时没有 networkResponse
				Toast.makeText(mActivity, "网络请求失败，请稍后再试！"+(error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : ""), Toast.LENGTH_LONG).show();
			}
		};
	}

}
