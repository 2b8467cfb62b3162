/*
 * Builds one screen from a JSON page description passed as the "page" intent extra. It sets up the
 * action bar from the page's "valori" and then takes one of two paths. If any layout child has
 * tipo "maps", it draws a Google map with an optional ground overlay and markers filtered by tag
 * and date. Otherwise it lays each layout box on an 8-column grid and fills it with views chosen
 * by each child's "tipo". Blocking loads (Picasso get, the service's getData) run on worker
 * threads or AsyncTasks, and view changes go back through runOnUiThread or onPostExecute. The
 * filter lists drive which markers are drawn, the marker list and link map tie markers to their
 * links, and links route through elaboraLink.
 */
package it.telsanor.androidbase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import it.telsanor.androidbase.images.RoundedTransformation;
import it.telsanor.androidbase.views.UnaTextView;
import it.telsanor.androidbase.views.UnaView;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that renders a single page. From onCreate on, it is also the process-wide default
 * handler for uncaught exceptions.
 */
@SuppressLint("DefaultLocale")
public class PageActivity extends SherlockFragmentActivity implements UncaughtExceptionHandler {
	private final static String MYTAG = "TELSANOR";
	
	/**
	 * Delay in milliseconds before a splash page opens page index 1 of the site and closes itself.
	 */
	private static final long SPLASH_DISPLAY_LENGTH = 3000; 
	/**
	 * Dialog id passed to showDialog and dismissDialog. onCreateDialog turns it into the progress
	 * dialog shown while table boxes load.
	 */
	public static final int DIALOG_LOADING = 2;
	protected TelsaNorService telsaNorService;
	
	/**
	 * The page's "layout" array of boxes, assigned in elaboraJSON before any box is processed.
	 */
	JSONArray layout;
	protected ProgressDialog loading = null;
	/**
	 * Read from the "TOHOME" extra. When true, both back and the action bar image open
	 * MainActivity before this activity finishes.
	 */
	Boolean tohome = false;
	
	/**
	 * The page's data.valori object. It holds title, colors and flags, and is forwarded as a
	 * string extra to WebViewActivity.
	 */
	JSONObject valori = null; 
	
	/**
	 * Active tag filters, always stored in lower case. News POIs are tag-filtered only when the
	 * list is non-empty. Configured POIs are drawn only when the list is non-empty and matches.
	 */
	List<CharSequence> filtriAttivi = new ArrayList<CharSequence>();
	/**
	 * Selected date filters from the fixed keys "day", "week" and "month". They are compared only
	 * with the words of a news item's "period".
	 */
	List<CharSequence> filtriAttiviDate = new ArrayList<CharSequence>();
	/**
	 * Markers added since the last disegnaMappa. Each new marker recenters the camera on the
	 * bounds of all of them.
	 */
	List<Marker> markerAggiuntiList = new ArrayList<Marker>();
	/**
	 * Maps a marker id to its POI's "link" string, which the info window click reads.
	 */
	HashMap<String, String> mLinkHashMap = new HashMap<String, String>();
	/**
	 * Set when a boundsMax box is laid out while the action bar shows. Boxes processed after it
	 * then have their top margin raised by the action bar height.
	 */
	boolean boundsMaxActive = false;

	/**
	 * May be called on any thread, so the dialog is built and shown on the UI thread. Pressing OK
	 * finishes this activity.
	 */
	public void uncaughtException(Thread thread, final Throwable ex) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				Builder builder = new AlertDialog.Builder(
						PageActivity.this);
				builder.setTitle("Errore");
				builder.setMessage(ex.getMessage());
				builder.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								finish();
							}
						});
				builder.show();
			}
		};
		runOnUiThread(runner);
	}

	/**
	 * Reuses the progress dialog while it is still showing. Otherwise it builds a new
	 * indeterminate one that neither back nor outside touches can cancel, so it stays until
	 * dismissDialog is called.
	 */
	@Override protected Dialog onCreateDialog(int id) { 
		switch(id) { 
		case DIALOG_LOADING : 
			if(loading!=null && loading.isShowing()) return loading;
			loading = new ProgressDialog(this);
			loading.setMessage("Caricamento in corso..."); 
			loading.setIndeterminate(true);
			loading.setCancelable(false);
			loading.setCanceledOnTouchOutside(false);
			return loading;
		default:
			return null; 
		} 
	}

	@Override
	public void onBackPressed() {
			// With tohome set, back opens MainActivity instead of returning to the previous
			// screen.
			Log.i(MYTAG, "BACK PRESSED" + tohome);
			if(tohome){
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();			
			} else {
				super.onBackPressed();
			}
	}

	/**
	 * The intent must carry extras, and "page" must be a JSON string. getExtras() is used without
	 * a null check.
	 */
	@SuppressLint("DefaultLocale") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        // The content view and the service must both be set before elaboraJSON, which looks up
        // R.id.container and calls telsaNorService.
        setContentView(R.layout.activity_main);
        telsaNorService = TelsaNorService.getInstance(this);
        // Replaces the default handler for every thread in the process, so any crash shows this
        // activity's error dialog.
        Thread.setDefaultUncaughtExceptionHandler(this);

		if(this.getIntent().getExtras().containsKey("TOHOME"))   
			tohome = this.getIntent().getExtras().getBoolean("TOHOME");
		
		String jsonPage = this.getIntent().getExtras().getString("page");
		// A malformed page only prints the stack trace, which leaves the screen empty.
		try {
			elaboraJSON(new JSONObject(jsonPage));
        } catch (JSONException e) {
			e.printStackTrace();
		}  
		
		Boolean isMasterPage = false;
		try {
			isMasterPage = this.getIntent().getExtras().getBoolean("isMaster");
		} catch (Exception e){}
		
		// Runs after elaboraJSON, so a master page stays without an action bar even when the page
		// has a title.
		ActionBar actionBar = getSupportActionBar();
		if(isMasterPage) actionBar.hide();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home item closes only this activity and ignores tohome.
	    if (item.getItemId() == android.R.id.home) {
	    	finish();
	        return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Subclasses may override this to supply another action bar layout. That layout must contain
	 * an ImageView titleMenu and a TextView titleText.
	 */
	protected int getActionBarLayout() {
	   return R.layout.action_bar;
	}
	
	/**
	 * Configures the action bar, then chooses between the map path and the box grid path. It
	 * throws JSONException when "data", "valori" or "layout" is missing, or a box lacks "child" or
	 * a child lacks "tipo".
	 */
	@SuppressLint({ "DefaultLocale", "InlinedApi" })
	protected void elaboraJSON(JSONObject page) throws JSONException {
		JSONObject data = page.getJSONObject("data");
		
        
	    valori = data.getJSONObject("valori");

	    // Only the string "1" enables the splash. After the delay, page 1 of the site opens as a
	    // master page and this one finishes.
	    if(valori.has("isSplashScreen") && valori.getString("isSplashScreen").equals("1")){
	    	new Handler().postDelayed(new Runnable(){ 
	            @Override 
	            public void run() { 
    				try {
						JSONArray pages = telsaNorService.getSite().getJSONArray("pages");
						Intent intent = new Intent(PageActivity.this, PageActivity.class);
						intent.putExtra("page", pages.getJSONObject(1).toString());
						intent.putExtra("isMaster", true);
    					startActivity(intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
            } 
    	}, SPLASH_DISPLAY_LENGTH); 
	    }
	    
	    ActionBar actionBar = getSupportActionBar();
	    
	    String tit = null;
	    // The title is looked up under the current language key. If it is missing, tit stays null
	    // and the action bar is hidden.
	    try {
	    	tit = valori.getJSONObject("text").getString(getLang());
	    } catch(Exception e){}
	    
	    if(tit!=null && tit.length() > 0){
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(getActionBarLayout());
			// Color strings go through Color.parseColor, for example "#336699". An unparseable
			// value throws IllegalArgumentException, which is not caught here.
			if(valori.has("colorNavigationBar"))
				actionBar.getCustomView().setBackgroundColor(Color.parseColor(valori.getString("colorNavigationBar")));
			
			ImageView imageView = (ImageView)actionBar.getCustomView().findViewById(R.id.titleMenu);
			TextView titleView = (TextView)actionBar.getCustomView().findViewById(R.id.titleText);
			if(valori.has("colorTextNavigationBar"))
				titleView.setTextColor(Color.parseColor(valori.getString("colorTextNavigationBar")));
			
			titleView.setText(tit);
			// Tapping the title image always finishes this activity, and it opens MainActivity
			// first when tohome is set.
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(tohome){
						Intent intent = new Intent(PageActivity.this, MainActivity.class);
						startActivity(intent);
					}
					finish();
				}
			});
			Typeface typeNormal=Typeface.createFromAsset(getAssets(),
	                 "fonts/Roboto-Light.ttf");
			titleView.setTypeface(typeNormal);
			
			if(valori.has("imageButtonBack")){
				// The image path is relative and is prefixed with the basesiteurl string resource.
				String path = getString(R.string.basesiteurl)+valori.getString("imageButtonBack");
				Picasso.with(this)
					.load(path)
					.into(imageView);
			}

			actionBar.setDisplayShowHomeEnabled(false);
	    } else {
	    	actionBar.hide();
	    }
		
		layout = page.getJSONArray("layout");
		
		Boolean map = false;
		JSONObject childMappa = null;
		
		// Scans the boxes for the first child with tipo "maps". Both loops stop there, and once a
		// map is found no box of the layout is rendered.
		for(int i=0;i<layout.length();i++){
			JSONObject box = layout.getJSONObject(i);
			
			JSONArray childs = box.getJSONArray("child");
			for( int j=0;j<childs.length();j++){
				JSONObject child = childs.getJSONObject(j);
				String tipo = child.getString("tipo");
				
				if(tipo.equals("maps")){
					map = true;
					childMappa = child;
					break;
				}
				
			}
			if(map) break;
		}
		
		if(map){
			setContentView(R.layout.mappa);
			
			// tagFilter is required on the map child; if it is missing, getJSONArray throws out of
			// elaboraJSON.
			JSONArray tagFilter = childMappa.getJSONArray("tagFilter");
			
			for(int i=0;i<tagFilter.length();i++){
				JSONObject t = tagFilter.getJSONObject(i);
				// Default tags are added in lower case, as every comparison is, split on commas.
				if(t.has("tagDefault") && t.getString("tagDefault").equals("1")) filtriAttivi.addAll(Arrays.asList(t.getString("tag").toLowerCase().split(",")));
			}
			
			// A non-empty "param" extra discards the tagDefault filters and uses its
			// comma-separated tags, in lower case, instead.
			if(this.getIntent().getExtras().containsKey("param") && this.getIntent().getExtras().getString("param").length() > 0){
				filtriAttivi.clear();
				String[] filtriAttivis = this.getIntent().getExtras().getString("param").toLowerCase().split(",");
				filtriAttivi.addAll(Arrays.asList(filtriAttivis));
			}			
			
			disegnaMappa(childMappa);
		} else {
			RelativeLayout container = (RelativeLayout)findViewById(R.id.container);
			// A present but empty "bgcolor" keeps the layout's own background. A missing "bgcolor"
			// sets white.
			if(valori.has("bgcolor")){
				String bgcolorString = valori.getString("bgcolor");
				if(bgcolorString!=null && bgcolorString.length() > 0)
					container.setBackgroundColor(Color.parseColor(bgcolorString));
			} else container.setBackgroundColor(Color.WHITE);
			
			// Boxes are processed in array order. That order matters because boundsMaxActive only
			// affects boxes after the boundsMax one.
			for(int i=0;i<layout.length();i++){
				JSONObject box = layout.getJSONObject(i);
				elaboraBox(container, box,i, layout);
			}
		}
	}

	/**
	 * Two-letter lower-case language code of the current locale, used as the key into every
	 * translated JSON object.
	 */
	protected String getLang() {
		return getResources().getConfiguration().locale.getLanguage().toLowerCase();
	}
	
	/**
	 * Clears the map, the marker list and the link map first, so redrawing after a filter change
	 * starts empty. Then it rebinds the filter button and draws the overlay and POIs. The filter
	 * dialog's OK button calls this method again.
	 */
	@SuppressLint("DefaultLocale") 
	private void disegnaMappa(JSONObject config){

		GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		map.clear();
		markerAggiuntiList.clear();
		mLinkHashMap.clear();
		impostaFiltri(config);
		map.setMyLocationEnabled(true);
		
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				// A link starting with "http" opens WebViewActivity. Anything else is split on "$"
				// or "##". For example, "page$12" gives type "page" and id "12", and the empty
				// param lets the target page use its tagDefault filters. Any exception, such as a
				// missing link or separator, is ignored.
				try {
					Log.i(MYTAG,"IDFOUND"+marker.getId());
					String link = mLinkHashMap.get(marker.getId());
					if(link.startsWith("http")){
						Intent intent = new Intent(PageActivity.this, WebViewActivity.class);
						if(valori!=null){
							intent.putExtra("valori", valori.toString());
							intent.putExtra("url", link);
						}
						intent.putExtra("title", marker.getTitle());
						startActivity(intent);
					} else {
						Log.i(MYTAG,"link"+link);
						String idpage = link.replace("$", "##").split("##")[1];
						String type = link.replace("$", "##").split("##")[0];
						elaboraLink(type, idpage,"");
					}
				} catch (Exception e){
				}
			}
		});
		
		// Becomes true only when the overlay coordinates parse. It makes POI zoom 15 instead of
		// 13.
		Boolean inresort = false;
		try {
			String overlayString = config.getString("overlay");
			
			// Each coordinate is a "lat,lng" string. A missing "overlay" key throws and skips both
			// the overlay and the camera move.
			final String[] overlayCoord1 = config.getString("overlayCoord1").split(",");
			final String[] overlayCoord2 = config.getString("overlayCoord2").split(",");
			
			Float a = Float.valueOf(overlayCoord2[0]);
			Float b = Float.valueOf(overlayCoord2[1]);
			Float c = Float.valueOf(overlayCoord1[0]);
			Float d = Float.valueOf(overlayCoord1[1]);
			
			// Midpoint of the two corners. For example, c=45.0 and a=45.2 give cm=45.1.
			Float cm = c+(a-c)/2;
			Float dm = d+(b-d)/2;
			
			map.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(cm, dm) , 15.0f) );
			
			disegnaGroundOverlay(map, overlayString, overlayCoord1, overlayCoord2);
			inresort=true;
		} catch (Exception e){
		}
		
		try { 
			// Any failure in POI setup, such as a missing "poi" array, is ignored and leaves only
			// the overlay.
			disegnaPoi(config,map,inresort);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on a new thread because Picasso get() blocks. The image is cut into a top half and a
	 * bottom half. The top half is placed between latitudes cm and a, the bottom half between c
	 * and cm, and both span longitudes d to b. overlayCoord1 must be the south-west corner and
	 * overlayCoord2 the north-east, because LatLngBounds rejects a south latitude above the north
	 * one.
	 */
	protected void disegnaGroundOverlay(final GoogleMap map,
			final String overlayString, final String[] overlayCoord1,
			final String[] overlayCoord2) {
		Runnable t0 = new Runnable() {
			public void run() {
				try {
					final Bitmap mBitmap = Picasso.with(PageActivity.this)
							.load(getString(R.string.basesiteurl)+overlayString).get();
					// For an image 1000 pixels tall, the top half takes rows 0 to 499 and the
					// bottom half takes rows 500 to 999.
					Bitmap mBitmapSu = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight() / 2);
					 final BitmapDescriptor bitmapSu = BitmapDescriptorFactory.fromBitmap(mBitmapSu);
					 
						Float a = Float.valueOf(overlayCoord2[0]);
						Float b = Float.valueOf(overlayCoord2[1]);
						Float c = Float.valueOf(overlayCoord1[0]);
						Float d = Float.valueOf(overlayCoord1[1]);
						
						Float cm = c+(a-c)/2;
					 
					 LatLngBounds boundsSu = new LatLngBounds(new LatLng(cm, d), new LatLng(a, b));

					  final GroundOverlayOptions overlaySu = new GroundOverlayOptions()
					     .image(bitmapSu)
					     .positionFromBounds(boundsSu);

					  // Map objects may only be changed on the UI thread, so each half is added
					  // through runOnUiThread.
					  Runnable t1 = new Runnable() {
							public void run() {
								map.addGroundOverlay(overlaySu);
							}
						};
						runOnUiThread(t1);
						
						Bitmap mBitmapGiu = Bitmap.createBitmap(mBitmap, 0, mBitmap.getHeight() / 2, mBitmap.getWidth(), mBitmap.getHeight() / 2);
						 final BitmapDescriptor bitmapGiu = BitmapDescriptorFactory.fromBitmap(mBitmapGiu);
						 
						 LatLngBounds boundsGiu = new LatLngBounds(new LatLng(c, d), new LatLng(cm, b));

						  final GroundOverlayOptions overlayGiu = new GroundOverlayOptions()
						     .image(bitmapGiu)
						     .positionFromBounds(boundsGiu);
						  
						t1 = new Runnable() {
							public void run() {
								map.addGroundOverlay(overlayGiu);
							}
						};
						runOnUiThread(t1);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		new Thread(t0).start();
	}

	/**
	 * Builds the filter dialog's labels: one translated title per tagFilter entry, then three date
	 * labels when filterDate is "1". Item i below the tag count maps to tagFilter[i], and later
	 * items map to filtriDate[i - tag count]. For example, 4 tags with dates give 7 items, and
	 * item 5 is "week". Any missing key stops the setup silently.
	 */
	protected void impostaFiltri(final JSONObject config) {
		try {
			final JSONArray tagFilter = config.getJSONArray("tagFilter");

			List<CharSequence> filtri = new ArrayList<CharSequence>();
			for(int i=0;i<tagFilter.length();i++){
				filtri.add(tagFilter.getJSONObject(i).getJSONObject("title").getString(getLang()));
			}
			final String[] filtriDate;
			if(config.has("filterDate") && config.getString("filterDate").equals("1")){		
				// These keys stay in English because they are compared with the words of news
				// "period" values.
				filtriDate = new String[]{"day", "week", "month"}; //lasciare in inglese 
				
				filtri.add(getString(R.string.filter_day));
				filtri.add(getString(R.string.filter_week));
				filtri.add(getString(R.string.filter_month));
			}
			else {
				filtriDate = new String[]{};
			}
				
			final CharSequence[] items = filtri.toArray(new CharSequence[filtri.size()]);
			
			Button btnFiltra = (Button)findViewById(R.id.btn_filtra);
			
			btnFiltra.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PageActivity.this);
					builder.setTitle("Imposta filtro");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							disegnaMappa(config);
						}
					});
					
					// A tag item starts checked when any of its comma-separated tags is already
					// active.
					boolean[] checkeds = new boolean[items.length];
					for(int i=0;i<items.length;i++){
						try {
							if(i<(items.length-filtriDate.length) ){
								String[] tagString = tagFilter.getJSONObject(i).getString("tag").toLowerCase().split(",");
								for (String aString : tagString )
									if(filtriAttivi.contains(aString)) checkeds[i] = true;
							} else {
								String aString = filtriDate[i-tagFilter.length()];
								if(filtriAttiviDate.contains(aString))
									checkeds[i] = true; 								
							}
						} catch (JSONException e) {
						}		
					}
					
					// Each toggle changes the shared lists at once, but the map is only redrawn on
					// OK. Unchecking uses removeAll, which drops every occurrence of those tags,
					// including tags shared with another checked item.
					builder.setMultiChoiceItems(items, checkeds,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									try {
										if(which<(items.length-filtriDate.length) ){
											if (isChecked) 
												filtriAttivi
												.addAll(Arrays.asList(tagFilter.getJSONObject(which).getString("tag").toLowerCase().split(",")));
											else 
												filtriAttivi.removeAll(Arrays.asList(tagFilter.getJSONObject(which).getString("tag").toLowerCase().split(",")));
										} else {
											if (isChecked) 
												filtriAttiviDate.add(filtriDate[which-tagFilter.length()]);
											else 
												filtriAttiviDate.remove(filtriDate[which-tagFilter.length()]);
										}
									} catch (JSONException e) {
									}				
								}
					});

					builder.show();
				}
			});
		} catch (Exception e) {
		}
	
	}

	/**
	 * When src is "news", one thread fetches and filters news items. A second thread always goes
	 * through the configured "poi" array. Each marker is added on the UI thread, and the camera
	 * then centers on all markers added so far.
	 */
	protected void disegnaPoi(final JSONObject config, final GoogleMap map,
			final Boolean inresort) throws JSONException {
			
		if(config.has("src") && config.getString("src").equals("news")) {
			Runnable tRunnable1;
			tRunnable1 = new Runnable() {
		        public void run() {
		        	try {

						// For example, basesiteurl + "/news/api/news?lng=it".
						String url = getString(R.string.basesiteurl)+"/news/api/news?lng="+getLang();
						String data = TelsaNorService.getInstance(PageActivity.this).getData(url);
						if(data != null) {
							JSONArray result = new JSONObject(data).getJSONArray("data");
							
							for(int i=0;i<result.length();i++){
							    try {
								    JSONObject poi = result.getJSONObject(i);
								    
								    // "period" is split on spaces. For example, "week month"
								    // passes when "week" is an active date filter.
								    if(!filtriAttiviDate.isEmpty()){
										String[] poiTags = poi.getString("period").toLowerCase().split(" ");
										Boolean trovatoBoolean = false;
										for (String poiTag : poiTags){
											Log.i(MYTAG,"COntrollo "+poiTag+" in: "+filtriAttiviDate);
											if(filtriAttiviDate.contains(poiTag)) trovatoBoolean = true;
										}
											
								    	if(!trovatoBoolean) continue;
								    }
								    
						        	if(!filtriAttivi.isEmpty()){
										// Tags are split on commas and not trimmed, so "bar, pool"
										// yields " pool" with a leading space.
										String[] poiTags = poi.getString("tag").toLowerCase().split(",");
										Boolean trovatoBoolean = false;
										for (String poiTag : poiTags){
											if(filtriAttivi.contains(poiTag)) trovatoBoolean = true;
										}
											
								    	if(!trovatoBoolean) continue;
						        	}
					        	
						    		final String title = poi.getString("title");
						    		final String coords = poi.getString("lat") + "," + poi.getString("lon");
					    			final String image = poi.getString("image");
					    			final String sn = poi.getString("link");
					        		final LatLng coordinate = new LatLng(Float.valueOf(coords.split(",")[0]), Float.valueOf(coords.split(",")[1]));
					        		
					        		// The icon is sized against a 320-pixel-wide reference. On a
					        		// 720-pixel screen the factor is 2.25, giving a 157-pixel
					        		// square cropped round with radius 78.
					        		float factor = getResources().getDisplayMetrics().widthPixels/320f;
					        		// The news image URL is used as given, whereas configured POIs
					        		// prefix basesiteurl.
					        		final Bitmap mpin = Picasso.with(PageActivity.this)
										.load(image).centerCrop().resize((int)(70f*factor), (int)(70f*factor))
										.transform(new RoundedTransformation((int)(35f*factor), 0)).get();
					        		
					        		Runnable t1 = new Runnable() {
										public void run() {
							        		Marker mPoi = map.addMarker(new MarkerOptions()
													.position(coordinate)
													.title(title)
													.icon(BitmapDescriptorFactory.fromBitmap(mpin)));
							        		Log.i(MYTAG,"ID"+mPoi.getId());
							        		mLinkHashMap.put(mPoi.getId(), sn);
											markerAggiuntiList.add(mPoi);
											// The bounds are rebuilt from every added marker, so
											// each addition moves the camera to the center of all
											// markers.
											LatLngBounds.Builder builder = new LatLngBounds.Builder();
						            	    for (Marker marker : markerAggiuntiList) {
						            	        builder.include(marker.getPosition());
						            	    }
						            	    LatLngBounds bounds = builder.build();
											if(inresort){
												map.animateCamera(CameraUpdateFactory.newLatLngZoom( bounds.getCenter() , 15.0f) );
											} else {
												map.animateCamera(CameraUpdateFactory.newLatLngZoom( bounds.getCenter() , 13.0f) );
											}
										}
									};
									runOnUiThread(t1);
								} catch(Exception e){}
							}
						}
					} catch (JSONException e) {
					}
	        	}

			};

			new Thread(tRunnable1).start();
		}

		// "poi" is required. If it is missing, the exception leaves disegnaPoi even though the
		// news thread has already started.
		final JSONArray pois = config.getJSONArray("poi");
		
		Runnable tRunnable = new Runnable() {
	        public void run() {
				for(int i=0;i<pois.length();i++){
				    try {
					    final JSONObject poi = pois.getJSONObject(i);
				    	
					    
				    	// With no active tag filter, no configured POI is drawn.
				    	if(!filtriAttivi.isEmpty()){
				    		
				    		
							String[] poiTags = poi.getString("tag").toLowerCase().split(",");
							Boolean trovatoBoolean = false;
							for (String poiTag : poiTags){
								if(filtriAttivi.contains(poiTag)) trovatoBoolean = true;
							}
								
					    	if(trovatoBoolean){
				        		// A missing translation throws, and the catch skips only that POI.
				        		final String title = poi.getJSONObject("title").getString(getLang());

					    		final String coords = poi.getString("coord");
				    			final String icon = poi.getString("icon");
				    			final String image = poi.getString("image");
				    			final String sn = poi.getString("link");
				        		final LatLng coordinate = new LatLng(Float.valueOf(coords.split(",")[0]), Float.valueOf(coords.split(",")[1]));
				        		
				        		final Bitmap pin;
				        		
				        		// A non-empty "icon" is loaded at its natural size and scaled on
				        		// the UI thread. Otherwise "image" is cropped into a round pin, as
				        		// in the news case.
				        		if(icon!=null && icon.length()>=1){
				        			pin = Picasso.with(PageActivity.this)
											.load(getString(R.string.basesiteurl)+icon).get();
				        		} else {
					        		float factor = getResources().getDisplayMetrics().widthPixels/320f;
					        		pin = Picasso.with(PageActivity.this)
										.load(getString(R.string.basesiteurl)+image).centerCrop().resize((int)(70f*factor), (int)(70f*factor))
										.transform(new RoundedTransformation((int)(35f*factor), 0)).get();
				        		}	
				        		
				        		Runnable t1 = new Runnable() {
									public void run() {
										
										// Half of the icon's size times widthPixels/640. For
										// example, an 80x100 icon on a 720-pixel screen becomes
										// 45x56.
										float factor = getResources().getDisplayMetrics().widthPixels/640f;
										
										Bitmap mpin;
										if(icon!=null && icon.length()>=1){
						        			float pinw = pin.getWidth()/2;
							        		float pinh = pin.getHeight()/2;
											mpin = Bitmap.createScaledBitmap(pin,(int)(pinw*factor) ,(int)(pinh*factor), true);											
										} else {
											mpin = pin;
										}
										Marker mPoi = map.addMarker(new MarkerOptions()
												.position(coordinate)
												.title(title)
												.icon(BitmapDescriptorFactory.fromBitmap(mpin)));
										Log.i(MYTAG,"ID"+mPoi.getId());
										mLinkHashMap.put(mPoi.getId(), sn);
										markerAggiuntiList.add(mPoi);
										LatLngBounds.Builder builder = new LatLngBounds.Builder();
					            	    for (Marker marker : markerAggiuntiList) {
					            	        builder.include(marker.getPosition());
					            	    }
					            	    LatLngBounds bounds = builder.build();
										if(inresort){
											map.animateCamera(CameraUpdateFactory.newLatLngZoom( bounds.getCenter() , 15.0f) );
										} else {
											map.animateCamera(CameraUpdateFactory.newLatLngZoom( bounds.getCenter() , 13.0f) );
										}
									}
								};
								runOnUiThread(t1);
							}
				    	}
					
					} catch(Exception e){}
				}
			}
        };

		new Thread(tRunnable).start();
	}
	
	/**
	 * DST_IN keeps each pixel scaled by the alpha of the fill color, so opacity 128 roughly halves
	 * every pixel's alpha. Only the low 8 bits of opacity are used. An immutable bitmap is first
	 * copied as ARGB_8888.
	 */
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
	{
		Bitmap mutableBitmap = bitmap.isMutable()
	                               ? bitmap
	                               : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		
	    Canvas canvas = new Canvas(mutableBitmap);
	    int colour = (opacity & 0xFF) << 24;
	    canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
	    return mutableBitmap;
	}
	
	/**
	 * Places one box on a grid whose cell size boxdim is one eighth of the screen width. col and
	 * row are 1-based cells, and sizex and sizey count cells. The outer contenitoreCompleto fills
	 * the whole cell area. The inner contenitore sits inside it with margins given in 320x480
	 * reference units.
	 */
	protected void elaboraBox(RelativeLayout container, JSONObject box, int index, JSONArray layout) throws JSONException{
		String col = box.getString("col");
		String row = box.getString("row");
		String sizex = box.getString("sizex");
		String sizey = box.getString("sizey");
		
		String top_s = box.getString("top");
		String right_s = box.getString("right");
		String bottom_s = box.getString("bottom");
		String left_s = box.getString("left");

		float factor = getResources().getDisplayMetrics().widthPixels/320f;
		float factorY = getResources().getDisplayMetrics().heightPixels/480f;
		
		// On a 720x1280 screen, factor is 2.25 and factorY about 2.67, so a top of "10" becomes 26
		// pixels.
		Integer top = (int) (factorY * Integer.valueOf(top_s));
		Integer right = (int) (factor * Integer.valueOf(right_s));
		Integer bottom = (int) (factorY * Integer.valueOf(bottom_s));
		Integer left = (int) (factor * Integer.valueOf(left_s));

		String bgcolor = box.getString("bgcolor");
		final String link = box.getString("link");

		RelativeLayout contenitore = new RelativeLayout(this);
		RelativeLayout contenitoreCompleto = new RelativeLayout(this);
		
		if(bgcolor != null && bgcolor.length() > 0)
			contenitore.setBackgroundColor(Color.parseColor(bgcolor));
		else
			contenitore.setBackgroundColor(Color.TRANSPARENT);		
		
		GradientDrawable shape = null;
		// A radius or border turns the background into a shape that also carries bgcolor. The
		// stroke is factor pixels wide, one reference pixel truncated.
		if(box.has("borderRadius") && box.getString("borderRadius").length() > 0){
			shape =  new GradientDrawable();
			shape.setCornerRadius( (factor) * Integer.valueOf(box.getString("borderRadius")) );
			if(bgcolor != null && bgcolor.length() > 0)
				shape.setColor(Color.parseColor(bgcolor));
		}
		if(box.has("borderColor") && box.getString("borderColor").length() > 0){
			if(shape==null) shape =  new GradientDrawable();
			if(bgcolor != null && bgcolor.length() > 0)
				shape.setColor(Color.parseColor(bgcolor));
							shape.setStroke((int) factor, Color.parseColor(box.getString("borderColor")));
		}
		if(shape!=null) contenitore.setBackgroundDrawable(shape);
		float boxdim = getResources().getDisplayMetrics().widthPixels / 8f;

		// For example, sizex 4 with boxdim 90 and left and right margins of 22 gives 360 - 44 =
		// 316.
		int sizeXint = (int) (Integer.valueOf(sizex)*boxdim-left-right);
		int sizeYint = (int) (Integer.valueOf(sizey)*boxdim-bottom-top);
		if(box.has("bgimage") && box.getString("bgimage").length() > 0) {
			// The background image loads asynchronously at the inner size computed above.
			new BackgroundAsyncTask().execute(new Object[]{box, contenitore, sizeXint, sizeYint});
		}
		
		// The height becomes the screen height minus the full height of every other row, with each
		// row counted once and other boundsMax boxes left out. For example, 1280 minus a row of
		// sizey 2 (180) and a row of sizey 1 (90) gives 1010.
		if(box.has("boundsMax") && box.getString("boundsMax").equals("on")){

			sizeYint = getResources().getDisplayMetrics().heightPixels;
			List<String> rowCancellateList = new ArrayList<String>();
			for(int i=0;i<layout.length();i++){
				JSONObject boxint = layout.getJSONObject(i);
				if( (!boxint.has("boundsMax") || !boxint.getString("boundsMax").equals("on") ) &&
						(rowCancellateList.isEmpty() || !rowCancellateList.contains(boxint.getString("row")))){
					int sizeYinternal = (int) (Integer.valueOf(boxint.getString("sizey")) * boxdim);
					sizeYint -= sizeYinternal;
					rowCancellateList.add(boxint.getString("row"));
				}				
			}
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizeXint,sizeYint);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		if(box.has("anchorBottom") && box.getString("anchorBottom").equals("on")){
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		params.leftMargin = left;
		params.topMargin = top;
		params.rightMargin = right;
		params.bottomMargin = bottom;


		int sizeXintCompleto = (int) (Integer.valueOf(sizex)*boxdim);
		int sizeYintCompleto = (int) (Integer.valueOf(sizey)*boxdim);
		if(box.has("boundsMax") && box.getString("boundsMax").equals("on"))  sizeYintCompleto = sizeYint;
		RelativeLayout.LayoutParams paramsGrande = new RelativeLayout.LayoutParams(sizeXintCompleto,sizeYintCompleto);
		// While the action bar shows, the outer area takes the inner width and loses the action
		// bar height.
		if(box.has("boundsMax") && box.getString("boundsMax").equals("on") ){
			if(getSupportActionBar().isShowing()){
			    int actionBarHeight = 0;
			    TypedValue tv = new TypedValue();
			    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			    {
			        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			    }				
				paramsGrande = new RelativeLayout.LayoutParams(sizeXint,sizeYint - actionBarHeight);
				boundsMaxActive=true;
			}
		}
		paramsGrande.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		if(box.has("anchorBottom") && box.getString("anchorBottom").equals("on")){
			paramsGrande.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		
		// For example, col 3 with boxdim 90 places the box 180 pixels from the left.
		paramsGrande.leftMargin = (int) ((Integer.valueOf(col)-1) * boxdim);
		paramsGrande.topMargin = (int)  ((Integer.valueOf(row)-1) * boxdim);
		
		// Boxes processed after an active boundsMax box move up by the action bar height.
		if(boundsMaxActive && (!box.has("boundsMax") || !box.getString("boundsMax").equals("on") )  ){
			if(getSupportActionBar().isShowing()){
			    int actionBarHeight = 0;
			    TypedValue tv = new TypedValue();
			    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			    {
			        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			    }			    
				
				paramsGrande.topMargin = paramsGrande.topMargin - actionBarHeight;
			}
		}
		
		contenitore.setGravity(Gravity.CENTER);

		JSONArray childs = box.getJSONArray("child");
		
		// Table boxes fill asynchronously. The loading dialog is dismissed in
		// UnaListViewLoader.onPostExecute.
		if(box.has("tipo") && box.getString("tipo").equals("table") ){
			// The views are attached right away, and the loader fills contenitore when its data
			// arrives.
			showDialog(DIALOG_LOADING);
			UnaListViewLoader listaViewAsync = new UnaListViewLoader(contenitore, box, sizeYint);
			listaViewAsync.execute();
			
			contenitoreCompleto.addView(contenitore,params);
			container.addView(contenitoreCompleto,paramsGrande);
		} else {
			// Each child is rendered inside this box's inner container.
			for( int i=0;i<childs.length();i++){
				JSONObject child = childs.getJSONObject(i);
				elaboraChild(contenitore, box, child,childs.length(),sizeYint);
			}

			// The link format is "type$id$param", with "##" also accepted as a separator. The
			// third part is optional.
			if(link!=null && link.length() > 0 ){
				contenitore.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String idpage = link.replace("$", "##").split("##")[1];
						String type = link.replace("$", "##").split("##")[0];
						String param = "";
						try {
							param = link.replace("$", "##").split("##")[2];
						} catch(Exception e){}
						elaboraLink(type, idpage,param);
					}
				});
			}
			contenitoreCompleto.addView(contenitore,params);
			container.addView(contenitoreCompleto,paramsGrande);
		}
	}
	
	/**
	 * Fetches list data, and for each item renders the box's child templates with "{key}"
	 * placeholders filled from the item. Rows are separated by 2-pixel dividers in the
	 * "separatore" color. The rows go into a scroll view placed in the box's inner container.
	 */
	class UnaListViewLoader extends AsyncTask<JSONObject, String, JSONObject> {
		
		RelativeLayout contenitore;
		JSONObject box;
		Integer sizeYInt;
		
		public UnaListViewLoader(RelativeLayout contenitore, JSONObject box, Integer sizeYInt) {
			super();
			this.contenitore = contenitore;
			this.box = box;
			this.sizeYInt=sizeYInt;
		}

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			try {
				// A src starting with "news" is prefixed with basesiteurl + "/news/api/", and any
				// other src is used as a full URL. For example, src "news" with query "5" gives
				// base/news/api/news/5?lng=en.
				String url = box.getString("src");
				if(url.startsWith("news")) url = getString(R.string.basesiteurl)+"/news/api/"+url;
				if(box.has("query")) url+="/"+box.getString("query");
				
				url+="?lng="+getLang();
				
				String data = TelsaNorService.getInstance(PageActivity.this).getData(url);
				if(data != null) {
					return new JSONObject(data);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Null here makes onPostExecute skip rendering, though it still dismisses the dialog.
			return null;
		}

		@SuppressLint("NewApi") @Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				// dismissDialog throws IllegalArgumentException for an id that was never shown,
				// hence the try.
				PageActivity.this.dismissDialog(DIALOG_LOADING);
			} catch(Exception e){}
			
			try {
				if(result != null && result.has("data")) {
					final JSONArray resultData = result.getJSONArray("data");
					
					LinearLayout.LayoutParams paramsContenitore = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

					LinearLayout contScr = new LinearLayout(PageActivity.this);
					contScr.setOrientation(LinearLayout.VERTICAL);
					for(int j=0;j<resultData.length();j++){
						final JSONObject data = resultData.getJSONObject(j);
						Log.i(MYTAG, "J"+j+"->"+data.getString("title"));
						JSONArray childs = box.getJSONArray("child");
						RelativeLayout contenitore = new RelativeLayout(PageActivity.this);
						for( int i1=0;i1<childs.length();i1++){
							// The template is copied through its string form, so each row edits
							// its own copy and not the shared box child.
							JSONObject child = new JSONObject(childs.getJSONObject(i1).toString());
							replaceText(data, child);
							replaceSrc(data, child);
							elaboraChild(contenitore, box, child,childs.length(),sizeYInt);
						}
						
						// Each row opens its item's "link" in WebViewActivity. If the item has no
						// title, the click does nothing.
						contenitore.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(PageActivity.this, WebViewActivity.class);
								try {
									if(valori!=null){
										intent.putExtra("valori", valori.toString());
										intent.putExtra("url", data.getString("link"));
									}
									intent.putExtra("title", data.getString("title"));
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}
								PageActivity.this.startActivity(intent);
							}
						});
						contScr.addView(contenitore, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
						
						//divisione
						LinearLayout divider = new LinearLayout(PageActivity.this);
						// A missing "separatore" throws, which ends the loop before the scroll
						// view is attached.
						divider.setBackgroundColor( Color.parseColor( box.getString("separatore") ) );
						contScr.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,2));
					}
					Log.i(MYTAG, "Contenitore: "+contScr.getChildCount());
					final ScrollView scrollamelo = new ScrollView(PageActivity.this);
					scrollamelo.addView(contScr, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
					
					ScrollView parentScroll = (ScrollView)findViewById(R.id.scroll_main);
					
					// The outer scroll view lets its parents intercept touches again. The inner
					// list asks its parents not to intercept, so the list can scroll inside
					// R.id.scroll_main.
					parentScroll.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
					        scrollamelo.getParent()
					            .requestDisallowInterceptTouchEvent(false);
					        return false;
					    }
					});
					
					scrollamelo.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
					        v.getParent()
					            .requestDisallowInterceptTouchEvent(true);
					        return false;
					    }
					});

					contenitore.addView(scrollamelo, paramsContenitore);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Takes the text in the current language, or "en" as a fallback, and replaces each "{key}"
	 * with that key's value from data. It writes the result back under the current language. For
	 * example, "{title} in {place}" with title "A" and place "B" becomes "A in B". If neither
	 * language is present, the text is null and replace throws NullPointerException.
	 */
	protected void replaceText(JSONObject data, JSONObject child) throws JSONException {
		if(child.has("text")){
			String text = getTestoTradotto(child.getJSONObject("text"), this);
			Iterator<String> iterKeys = data.keys();
			while(iterKeys.hasNext()){
				String key = iterKeys.next();
				text = text.replace("{"+key+"}", data.getString(key));
			}
			child.getJSONObject("text").put(getLang(), text);
		}
		
	}

	/**
	 * Returns the value for the context's language, else the "en" value, else null.
	 */
	public static String getTestoTradotto(JSONObject json, Context mContext) {
		String lang = mContext.getResources().getConfiguration().locale.getLanguage().toLowerCase();
		String s = null;
		try {
			s = json.has(lang) ? json.getString(lang) : json.getString("en");
		} catch (Exception e) {
		}
		return s;
	}


	/**
	 * Fills "{key}" placeholders in the child's "src" the same way replaceText does for text.
	 */
	protected void replaceSrc(JSONObject data, JSONObject child) throws JSONException {
		if(child.has("src")){
			String text = child.getString("src");
			Iterator<String> iterKeys = data.keys();
			while(iterKeys.hasNext()){
				String key = iterKeys.next();
				text = text.replace("{"+key+"}", data.getString(key));
			}
			child.put("src", text);
		}
		
	}

	/**
	 * Link types accepted by elaboraLink. valueOf matches these names exactly and
	 * case-sensitively.
	 */
	enum PageType{page, browser, twitter, facebook}
	
	/**
	 * An unknown type or any other exception is ignored, so the tap does nothing.
	 */
	protected void elaboraLink(String type, String idpage, String param) {
		try {
			PageType pageType = PageType.valueOf(type);
			switch(pageType){
				case page:
					Intent intent = new Intent(this, PageActivity.class);
					try {
						// If the page id cannot be resolved, the break skips navigation.
						intent.putExtra("page", telsaNorService.getPage(idpage).toString());
					} catch (JSONException e) {
						break;
					}
					intent.putExtra("param", param);
					startActivity(intent);
					break;
				case browser:
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					// For this type, the id part is itself the URL to open.
					browserIntent.setData(Uri.parse(idpage));
					startActivity(browserIntent);
					break;
				case twitter:
					Intent tweetIntent = new Intent(Intent.ACTION_SEND);
					tweetIntent.putExtra(Intent.EXTRA_TEXT, idpage);
					tweetIntent.setType("image/jpeg");		
					// Looks for an installed activity whose name ends with the given composer
					// class. If none is found, it falls back to a chooser.
					List<ResolveInfo> activities = getPackageManager().queryIntentActivities(tweetIntent,PackageManager.MATCH_DEFAULT_ONLY); 
					boolean resolved = false;
					for(ResolveInfo ri:activities){
					Log.i("TAG",ri.activityInfo.name);
						if(ri.activityInfo.name.endsWith("com.twitter.android.composer.ComposerActivity")){
							tweetIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name); 
							resolved = true;
							break;
						}
					}
					if(!resolved) tweetIntent = Intent.createChooser(tweetIntent,"Choose one");
					startActivity(tweetIntent);
					break;
				case facebook:
					Intent facebookIntent = new Intent(Intent.ACTION_SEND);
					facebookIntent.putExtra(Intent.EXTRA_TEXT, idpage);
					facebookIntent.setType("text/html");			
					// A plain send with no target, so the system decides which app handles it.
					startActivity(facebookIntent);
					break;
			}
		} catch(Exception e){}
	}

	/**
	 * Without "frame", the child fills the whole box. With frame "top,left,width,height" in
	 * 320-wide reference units, it is placed and sized absolutely. For example, "10,20,100,50" on
	 * a 720-pixel screen gives margins of 45 left and 22 top and a size of 225x112.
	 */
	private void elaboraChild(RelativeLayout contenitorePrincipale,
			JSONObject box, JSONObject child, int nbox, int sizeYint)
			throws JSONException {
		float boxdim;
		boxdim = getResources().getDisplayMetrics().widthPixels / 8f;
		String sizex = box.getString("sizex");
		String sizey = box.getString("sizey");
		
		if(child.has("frame")){
			String[] d = child.getString("frame").split(",");
			sizex = d[2];
			sizey = d[3];
			boxdim =  getResources().getDisplayMetrics().widthPixels / 320f;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		if(child.has("frame")){
			String[] d = child.getString("frame").split(",");
			params.leftMargin = (int) (Integer.valueOf(d[1])*boxdim);
			params.topMargin = (int)  (Integer.valueOf(d[0])*boxdim);
		}

		LinearLayout contenitore = new LinearLayout(this);
		LinearLayout.LayoutParams paramsContenitore = new LinearLayout.LayoutParams((int)(Integer.valueOf(sizex)*boxdim),(int)(Integer.valueOf(sizey)*boxdim));

		if(!child.has("frame")){
			paramsContenitore = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
	
		contenitore.setLayoutParams(paramsContenitore);
		contenitore.setBackgroundColor(Color.TRANSPARENT); 
		
		String tipo = child.getString("tipo");
		
		// The view class comes from the service's registry for this tipo. An unknown tipo only
		// shows a toast.
		View view = getViewFromTipo(tipo);
		if(view == null){
			Toast.makeText(this, "Page type "+tipo + " unmanaged", Toast.LENGTH_SHORT).show();
		} else {
			contenitore.addView(view, paramsContenitore);
			if(!child.has("frame")){
				// A text view that fills the box is wrapped in a ScrollView, so long text scrolls
				// inside the box instead of growing it.
				if(view instanceof UnaTextView){
					final ScrollView scrollamelo = new ScrollView(this);
					
					
					ScrollView parentScroll = (ScrollView)findViewById(R.id.scroll_main);
					
					parentScroll.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
					        scrollamelo.getParent()
					            .requestDisallowInterceptTouchEvent(false);
					        return false;
					    }
					});
					
					scrollamelo.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
					        v.getParent()
					            .requestDisallowInterceptTouchEvent(true);
					        return false;
					    }
					});

					scrollamelo.setFillViewport(true);
					scrollamelo.setBackgroundColor(Color.TRANSPARENT);
					scrollamelo.addView(contenitore, paramsContenitore);
					contenitorePrincipale.addView(scrollamelo,params);
				} else {
					contenitorePrincipale.addView(contenitore,params);
				}
			} else {
				contenitorePrincipale.addView(contenitore,params);
			}
			// Every registered view class must implement UnaView. draw runs after the view is in
			// the hierarchy.
			UnaView uView = (UnaView)view;
			uView.draw(child);
		}
	}

	/**
	 * Creates the view by reflection through a public (Context) constructor, and returns null on
	 * any failure.
	 */
	@SuppressLint("NewApi") 
	private View getViewFromTipo(String tipo) {
		View view = null;
		try{
			 view = (View) telsaNorService.getViewClass(tipo).getConstructor(Context.class).newInstance(this);
		} catch(Exception e){
		}
		return view;
	}

	/**
	 * The params must be, in order: the box, its inner container, and the target width and height.
	 * The image is resized to that size and center-cropped. On success the drawable replaces any
	 * color or shape background.
	 */
	@SuppressLint("NewApi") protected class BackgroundAsyncTask extends AsyncTask<Object, String, Drawable> {
		RelativeLayout contenitore;
		@Override
		protected Drawable doInBackground(Object... params) {
			JSONObject box = (JSONObject) params[0];
			contenitore = (RelativeLayout) params[1];
			Integer x = (Integer) params[2];
			Integer y = (Integer) params[3];

			try {
				Bitmap bitmap = Picasso.with(PageActivity.this)
						.load(
								getString(R.string.basesiteurl)
										+ box.getString("bgimage")).resize(x, y).centerCrop()
						.get();
				if (box.has("opacityBackground") && box.getString("opacityBackground").length() > 0) {
					Log.i(MYTAG, "OPACITY:"+box.getString("opacityBackground"));
					try {
						// opacityBackground is a transparency percentage. For example, 30 gives
						// (70/100)*255 = 178.5, which becomes alpha 178.
						float opacity = ((100-Integer.valueOf(box.getString("opacityBackground")))/ 100f) * 255f;
						bitmap = adjustOpacity(bitmap, (int) opacity);
					} catch (Exception e){}
				}

				return new BitmapDrawable(getResources(), bitmap);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On a load or JSON error the task returns null, and onPostExecute sets that null as
			// the background.
			return null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			contenitore.setBackgroundDrawable(result);
		}
	}
}
