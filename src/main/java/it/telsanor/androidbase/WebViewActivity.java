/*
 * Shows a full-screen WebView for the url extra, with a custom action bar styled from the JSON in
 * the valori extra. A loading dialog is shown before the content is set, and it is dismissed when
 * a page finishes loading. Links open inside the same WebView, and URLs ending in .pdf are loaded
 * through the embedded Google Docs viewer. Tapping the back image or the home item finishes the
 * activity.
 */
package it.telsanor.androidbase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewActivity extends SherlockActivity {
	
	private static final String MYTAG = "TELSANOR";

	protected ProgressDialog loading = null;
	
	protected TelsaNorService telsaNorService;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the loading one yields null.
		Dialog dialog = null;
		switch (id) {
		// The loading dialog. While it is showing it is reused, so a repeated showDialog
		// does not create a second one.
		case PageActivity.DIALOG_LOADING:
			if (loading != null && loading.isShowing()) {
				dialog = loading;
				break;
			}
			loading = new ProgressDialog(this);

			loading.setMessage("Caricamento in corso...");
			loading.setIndeterminate(true);
			loading.setCancelable(false);
			loading.setCanceledOnTouchOutside(false);
			dialog = loading;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	/**
	 * Subclasses can override this to supply a different layout, which onCreate inflates as the
	 * action bar's custom view.
	 */
	protected int getActionBarLayout() {
        return R.layout.action_bar;
}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		// Hides the status bar, so the action bar and WebView use the whole screen.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Shown before the layout is set, so it covers the whole first load; HelloWebViewClient
		// dismisses it.
		showDialog(PageActivity.DIALOG_LOADING);
		setContentView(R.layout.activity_webview);
		final ActionBar actionBar =  getSupportActionBar();
		
		

		// If valori is missing or is not JSON, or lacks a key read below, or holds a colour that
		// Color.parseColor rejects, the catch hides the action bar instead of styling it.
		String jsonPage = getIntent().getExtras().getString("valori");
		JSONObject valori = null;
		try {
			valori = new JSONObject(jsonPage);
			if(valori!=null){
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		 
		 		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setCustomView(getActionBarLayout());
				actionBar.getCustomView().setBackgroundColor( Color.parseColor(valori.getString("colorNavigationBar")));
				ImageView img = (ImageView)  actionBar.getCustomView().findViewById(R.id.titleMenu);
				TextView titleView = (TextView)  actionBar.getCustomView().findViewById(R.id.titleText);
				titleView.setTextColor(Color.parseColor(valori.getString("colorTextNavigationBar")));
				
				titleView.setText(getIntent().getExtras().getString("title"));
				
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				Typeface typeNormal = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
				titleView.setTypeface(typeNormal);
				
				 
				// imageButtonBack is taken as a path relative to the basesiteurl string resource.
				String imgSite = getString(R.string.basesiteurl)+ valori.getString("imageButtonBack");
				Picasso.with(this)
		        .load(imgSite)
		        .into(img);
				actionBar.setDisplayShowHomeEnabled(false);
			} 
 
		} catch (Exception e) {
			actionBar.hide();
		}
 
		 
	
	
		
		// The .pdf test is a plain suffix match, so a URL with a query string after .pdf goes
		// straight to loadUrl.
		String url = getIntent().getExtras().getString("url");
		WebView webView =  (WebView) findViewById(R.id.container_web);
		webView.getSettings().setJavaScriptEnabled(true);
 
		webView.setWebViewClient(new HelloWebViewClient());
		Map<String,String> extraHeaders = new HashMap<String,String>();
		Log.i(MYTAG,"LOAD:" + url);
		// The header is sent only on this direct load. The PDF path and links followed through
		// shouldOverrideUrlLoading do not carry it.
		extraHeaders.put("isAppMobile","yes");
		if(url.endsWith(".pdf")){
			// The target URL is appended as it is, as the viewer's url parameter.
			webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
		}else{
			webView.loadUrl(url,extraHeaders);
		}	 
	}
	

	private class HelloWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				
				// Throws if the loading dialog was never shown. The exception is ignored because
				// onPageFinished can fire more than once.
				dismissDialog(PageActivity.DIALOG_LOADING);
			} catch (Exception e) {

			}
		}
		
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 // Loading the URL here and returning true keeps every link inside this WebView
			 // instead of handing it to another app.
			 view.loadUrl(url);
			 
	         return true;
	     }
	}
	
	
	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         boolean result;
         switch (item.getItemId()) {
             // The home item closes this activity, the same as tapping the back image.
             case android.R.id.home:
                 this. finish();
                 result = true;
                 break;
             
          
             default:
                 result = super.onOptionsItemSelected(item);
         }

         return result;
     }

	
}
