/*
 * Base activity that gives subclasses a window with no title, a handle to the MyApplication
 * object, one shared dialog slot, one shared card-toast slot and helpers that build POST requests
 * for Volley. Alert and progress dialogs replace each other through the dialog field, and each
 * success or error message dismisses the previous card toast. Every request helper attaches the
 * application's timeout, one retry and empty headers, then goes through executeRequest, which
 * queues it under a tag with RequestManager. Network failures end in errorListener, which shows a
 * toast with the HTTP status when there is one.
 */
package com.evrerix.android.qibutingche;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.jarrah.photo.ActivityPhtotoPop;
import com.quadaren.emptylayout.EmptyLayout;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class BaseActivity extends ActivityPhtotoPop {
	/**
	 * Single slot shared by the alert and progress dialogs, so at most one of them is tracked at a
	 * time.
	 */
	Dialog dialog;
    public Activity mActivity;
    public MyApplication mMyApplication;
	public EmptyLayout mEmptyLayout;
	
	/**
	 * Holds the tag of the most recent request only; each executeRequest call overwrites it.
	 */
	public String volley_request_tag = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       // Runs before super.onCreate because Android accepts window features only before content is
       // added; subclasses call setContentView afterwards.
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mActivity = this;
        mMyApplication = (MyApplication) getApplication();


    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * The yes label and listener go on the negative button, and the no label and listener go on
     * the positive button.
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
     * Dismisses any existing dialog, showing or not, then fills the whole window with the progress
     * dialog; closeDialog removes it again.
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
     * When the dialog exists but is not showing, the reference is kept; cancel also fires any
     * cancel listener set on the dialog.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {//如果有就关闭
                dialog.cancel();
                dialog = null;
        }
    }
    
    /**
     * Only one card toast is kept; each show method dismisses the previous one before it builds
     * the next.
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
     // If the card toast cannot be built or shown, the same text falls back to a short plain
     // Toast.
     Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }
    }
    /**
     * Same flow as showMsgErro, but with a green background instead of red.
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
	 * Sends the params as a form-encoded POST body; the reply goes to the application's shared
	 * string listener and failures go to errorListener. A null map is replaced by an empty one, so
	 * no form fields are sent.
	 */
	protected void httpRequestForPost(final HashMap parmas, String url,String Tag){
		StringRequest mMyStringRequest = new StringRequest(Method.POST, url, mMyApplication.responseListener(), errorListener()) {
			
		    @Override
		    protected Map<String, String> getParams(){  
		    	return parmas != null?parmas:new HashMap();
		    }
			// Decodes the body as UTF-8 whatever charset the response headers name, unlike the
			// stock StringRequest, which follows the header and falls back to ISO-8859-1.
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
		// Volley treats the 1 as retries after the first try, so a timed-out request is sent at
		// most twice; with a 10000 ms timeout the retry waits 10000 + 10000 × 1.0 = 20000 ms.
		mMyStringRequest.setRetryPolicy(retryPolicy);
		executeRequest(mMyStringRequest, Tag);
	}
	/**
	 * Variant for callers that supply their own success and error listeners in place of the shared
	 * ones, and that also logs the request.
	 */
	protected void httpRequestForPost(final HashMap<String,String> parmas, final String url, String Tag,Response.Listener listener,Response.ErrorListener errorlistener) {
      StringRequest mMyStringRequest = new StringRequest(Method.POST, url, listener,errorlistener) {

       @Override
       protected Map<String, String> getParams() {
         // Volley calls getParams while it builds the body, so the log line is written at that
         // point; for url u and params {a=1, b=2} it reads "Request:u?a=1&b=2&", in HashMap order
         // and with no URL-encoding.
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
	 * JsonObjectRequest picks POST because the JSONObject passed to it is never null; null params
	 * give the body {}.
	 */
	protected void httpRequestForPostJson(final HashMap parmas, String url,String Tag){
		// The params go as the JSON body of a POST. Results go to the application's shared JSON
		// listener.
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
	 * RequestManager files the request under this tag, and volley_request_tag keeps only this
	 * latest one.
	 */
	protected void executeRequest(final Request<?> request,String Tag) {
		volley_request_tag = Tag;
		RequestManager.addRequest(request, volley_request_tag);
	}
	/**
	 * Each call builds a new listener bound to this activity for its toasts.
	 */
	protected Response.ErrorListener errorListener() {

		return new Response.ErrorListener() {

			// A 500 reply shows "网络请求失败，请稍后再试！500"; a timeout shows the message with nothing
			// appended.
			@Override
			public void onErrorResponse(VolleyError error) {

				// The helper's return value is discarded.
				VolleyErrorHelper.getMessage(error, mActivity);
				// 超时或无网络时没有 networkResponse
				Toast.makeText(mActivity, "网络请求失败，请稍后再试！"+(error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : ""), Toast.LENGTH_LONG).show();
			}
		};
	}

}
