/*
 * A WebView that loads a page described by JSON. draw shows the activity's loading dialog and
 * takes the URL from the translated "text" object, falling back to "src". It sends the URL with an
 * "isAppMobile: yes" header, or opens ".pdf" URLs through the Google Docs viewer. The inner client
 * closes the dialog when a page finishes and keeps followed links in this view.
 */
package it.telsanor.androidbase.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.telsanor.androidbase.PageActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnaWebView extends WebView implements UnaView {
	
	public UnaWebView(Context context) {
		super(context);
	}

	public UnaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UnaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Asks ancestors such as scroll containers not to intercept this gesture, so the page gets
		// every touch.
		this.requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(ev);
	}

	@Override
	public void draw(JSONObject content){
		// The loading dialog shown here is dismissed in onPageFinished.
		try {
			((Activity)this.getContext()).showDialog(PageActivity.DIALOG_LOADING);
		} catch (Exception e) {
			// if the activity doesnt have a progress dialog
		}
		
		try {
			this.setWebViewClient(new HelloWebViewClient());
			this.getSettings().setJavaScriptEnabled(true);
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("isAppMobile", "yes");
			if(content.has("zoomView") && content.getString("zoomView").equals("1")) {
			}
	    	String urlString = PageActivity.getTestoTradotto(content.getJSONObject("text"), getContext());
	    	// An empty translation counts as missing, so "src" is used instead.
	    	if(urlString == null || urlString.length() == 0){
	    		urlString = content.getString("src");
	    	}
			Log.i("TELSANOR", "LOAD:" + urlString);
			if(urlString.endsWith(".pdf")){
				// The PDF URL is encoded as the viewer's query parameter, and this branch sends no
				// extra header.
				this.loadUrl("http://docs.google.com/gview?embedded=true&url="+URLEncoder.encode(urlString));
			}else{
				this.loadUrl(urlString, extraHeaders);
			}
		} catch (JSONException e) {
			// A missing key is only printed, and nothing is loaded.
			e.printStackTrace();
		}
	}
	
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				((Activity)UnaWebView.this.getContext()).dismissDialog(PageActivity.DIALOG_LOADING);
			} catch (Exception e) {
				// if the activity doesnt have a progress dialog
			}
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Reloading in the same view and returning true keeps links out of an external
			// browser, though these loads carry no extra header.
			view.loadUrl(url);
			return true;
		}
	}
}
