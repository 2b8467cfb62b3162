/*
 * Runs HTTP GET and form POST calls, keeps the site JSON, maps view type keys to view classes, and
 * matches nearby beacons against pages to post a notification. The instance, site, context and
 * view map are static, so they are shared by everyone who calls getInstance. getInstance creates
 * the instance lazily and fills the view map once. sendPostData wraps each reply in an
 * AsyncResponse, and sendNotificationId uses it to send a push token. searchBeacon reads the app
 * JSON from default shared preferences and uses calculateAccuracy to keep only near beacons. In
 * the same preferences it records when each beacon was last notified, then posts the page through
 * postNotificationIntent.
 */
package it.telsanor.androidbase;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.estimote.sdk.Beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelsaNorService {
	/**
	 * Read timeout in milliseconds (180 s). getData uses it directly, and it also seeds
	 * readTimeout.
	 */
	protected static final int READ_TIMEOUT = 180000;
	/**
	 * Connection timeout in milliseconds (20 s).
	 */
	protected static final int CONNECT_TIMEOUT = 20000;

	/**
	 * sendPostData reads these fields, so it waits on a reply as long as getData, which uses
	 * READ_TIMEOUT directly.
	 */
	private int readTimeout = READ_TIMEOUT;
	private int connectTimeout = CONNECT_TIMEOUT;
	/**
	 * Created on the first getInstance call and shared by all callers after that.
	 */
	private static TelsaNorService instance;
	/**
	 * Static, so a site set through updateSite is seen by every caller. It stays null until
	 * updateSite is called, so getPage throws NullPointerException before then.
	 */
	private static JSONObject site = null;

	private static final String MYTAG = "TELSANOR";
	/**
	 * Replaced on every getInstance call, so it holds the context of the most recent caller.
	 */
	static Context mContext;
	/**
	 * Fixed ID, so each notification posted through postNotificationIntent replaces the previous
	 * one.
	 */
	private final static int NOTIFICATION_ID = 123;
	/**
	 * Maps the view type keys used in the page JSON to view classes. It is filled once, when the
	 * instance is first created.
	 */
	private static HashMap<String, Class<?>> viewReflection = new HashMap<String, Class<?>>();
	/**
	 * Minimum gap in milliseconds between two notifications for the same beacon: 7,200,000 ms is
	 * two hours.
	 */
	Long timeLimit = 7200000L;
 
	/**
	 * Returns the body text of a 200 or 201 reply. It returns null for any other status, for an
	 * empty entity, or after any exception, which is logged.
	 */
	public String getData(String strURL) {
		Log.i(MYTAG, "GET: " + strURL);
		String returString = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established. 
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
			// Socket timeout: a read that waits longer than READ_TIMEOUT for data fails with an
			// exception, which is caught below.
			HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT);
			
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
 
		
			HttpGet method = new HttpGet(strURL);
			HttpResponse response = httpclient.execute(method);
			 
			HttpEntity resEntity = response.getEntity();
			// Only 200 and 201 count as success. Any other code logs the body and leaves the
			// result null.
			if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 201 ) {
				Log.e(MYTAG, "Response non 200 ->" + response.getStatusLine().getStatusCode());
				Log.i(MYTAG, EntityUtils.toString (resEntity) );
			} else {
				if (resEntity != null) {
					try {
						returString = EntityUtils.toString(resEntity);
					} catch (Exception e) {
						
						Log.e(MYTAG,"Errore",e);
					}	
	
				}
				
				if (resEntity != null) {
					// Releases the entity stream before the connection manager is shut down.
					resEntity.consumeContent();
				}
		 
				// Each call builds its own client, so its connection manager is shut down once the
				// reply has been read.
				httpclient.getConnectionManager().shutdown();
				
			}
		} catch (Exception e) {
			Log.e(MYTAG,"Errore",e);
		}

		return returString;
	}


 


 

	/**
	 * Posts mparams as a URL-encoded form and returns an AsyncResponse. On 200 or 201 the body
	 * goes into stringData and status stays null. Any other code becomes the status, with the body
	 * as the message. Any exception, including a null mparams, sets status -1 with the exception
	 * message.
	 */
	public AsyncResponse sendPostData(String strURL, HashMap<String, String> mparams)  {

		AsyncResponse aresponse = new AsyncResponse();
		// Start time for the duration that is logged in finally.
		Long startTime = System.currentTimeMillis();
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established. 
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		try {
			
			HashMap<String, String> headers = new HashMap<String, String>();

			HttpPost httppost = new HttpPost(strURL);
 
			for (String keyHead : headers.keySet())
				httppost.addHeader(keyHead, headers.get(keyHead));

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();

			for (String key : mparams.keySet()) {
				paramList.add(new BasicNameValuePair(key, mparams.get(key)));
			}
			httppost.setEntity(new UrlEncodedFormEntity(paramList));

			HttpResponse response = httpclient.execute(httppost);

			HttpEntity resEntity = response.getEntity();

			if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 201) {

				// Storing the HTTP code makes AsyncResponse.isOk return false for this reply.
				aresponse.setStatus(response.getStatusLine().getStatusCode());

				aresponse.setStatusMessage(EntityUtils.toString(resEntity));
				Log.i(MYTAG, strURL + "=>ko:"+ aresponse.getStatus() + "=>" + aresponse.getStatusMessage());

			} else {
				String returString = null;

				if (resEntity != null) {

					try {

						returString = EntityUtils.toString(resEntity);

						
					} catch (Exception e) {

						e.printStackTrace();

					}

				}

				if (resEntity != null) {

					resEntity.consumeContent();

				}

				// Null if the entity was empty or could not be read. Status still stays null, so
				// isOk is true even then.
				aresponse.setStringData(returString);
				UnLog.i(MYTAG, strURL + "=>ok:" + returString);
			}

	

		} catch (Exception e) {

			// -1 marks an exception rather than an HTTP code, since HTTP codes are positive.
			aresponse.setStatus(-1);

			aresponse.setStatusMessage(e.getMessage());
			UnLog.e(MYTAG, strURL + "=>errore", e);

		} finally {
			// Runs on every path, so each call's client is shut down even after an exception.
			httpclient.getConnectionManager().shutdown();
			Long endTime = System.currentTimeMillis();
			// Logs the elapsed milliseconds: for example, a start of 1000 and an end of 1450 log
			// 450.
			UnLog.i(MYTAG, strURL + "=>" + (endTime - startTime));
		}

		return aresponse;

	}

	/**
	 * Creates the instance and fills the view map only on the first call. Every call stores ctx as
	 * the shared context, so the last caller's context wins.
	 */
	public static TelsaNorService getInstance(Context ctx) {
		if (instance == null) {
			// Create the instance
			instance = new TelsaNorService();
			viewReflection.put("image", it.telsanor.androidbase.views.UnaImageView.class);
			viewReflection.put("images", it.telsanor.androidbase.views.UnaSlideView.class);
			viewReflection.put("label", it.telsanor.androidbase.views.UnaLabelView.class);
			viewReflection.put("text", it.telsanor.androidbase.views.UnaTextView.class);
			viewReflection.put("link", it.telsanor.androidbase.views.UnaLinkView.class);
			viewReflection.put("webview", it.telsanor.androidbase.views.UnaWebView.class);
			viewReflection.put("table", it.telsanor.androidbase.views.UnaListView.class);
		}
		TelsaNorService.mContext = ctx;
		return TelsaNorService.instance;
	}

	
	public void updateSite(JSONObject site) {
		TelsaNorService.site = site;
	}
	
	public JSONObject getSite() {
 		return TelsaNorService.site;
	}
	
	/**
	 * Returns null for a key that is not in the map, for example any key other than the seven
	 * registered in getInstance.
	 */
	public Class<?> getViewClass(String key) {
		return viewReflection.get(key);
	}
	
	/**
	 * Estrai l'oggetto di una specifica pagina
	 * 
	 * @param idpage
	 * @throws JSONException
	 */
	public JSONObject getPage(String idpage) throws JSONException {
		
		
		// Throws JSONException if the site has no pages array.
		JSONArray aPages = getSite().getJSONArray("pages");
		
		for (int i = 0; i < aPages.length(); i++) {
			JSONObject page = aPages.getJSONObject(i);
			// A page without idpage makes getString throw, which ends the search for every later
			// page too.
			String id_pagina = page.getString("idpage");
			if (idpage.equals(id_pagina)) {
				return page;
			}
		}

		// No page has that id.
		return null;

	}

	
	
	
	
	
	
	
	
	
	/**
	 * Estimates distance from the ratio rssi/txPower. Both are negative dBm values, so a weaker
	 * signal gives a larger ratio. Below 1 the ratio is raised to the 10th power; otherwise the
	 * fitted curve 0.89976·ratio^7.7095+0.111 is used. Example with txPower -59: rssi -50 gives
	 * ratio 0.847 and about 0.19, while rssi -59 gives ratio 1.0 and 1.011.
	 */
	protected static double calculateAccuracy(int txPower, double rssi) {
		double accuracy = -1.0d;
		if (rssi == 0) {
			accuracy = -1.0;
		} else {
			double ratio = rssi * 1.0 / txPower;
			if (ratio < 1.0) {
				accuracy = Math.pow(ratio, 10.0);
			} else {
				accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
			}
		}
		return accuracy;
	}

	/**
	 * Scans the app JSON cached under the pref key TELSANOR for pages that carry a beacon. The first
	 * nearby beacon matching UUID-major-minor, and not notified within timeLimit, gets its time
	 * recorded and a notification, and the method returns true. Otherwise it returns false,
	 * including on JSON errors.
	 */
	public Boolean searchBeacon(final Context mContext, List<Beacon> arrayBeacons) {

		Boolean foundBeacon = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		JSONObject appdata;
		
		// If nothing is stored under this key, the scan is skipped and false is returned.
		String txtAppdata = prefs.getString("TELSANOR", null);
		if (txtAppdata != null) {
			JSONArray arrayAppdata;
			try {
				appdata = new JSONObject(txtAppdata);

				arrayAppdata = appdata.getJSONArray("pages");

				for (int i = 0; i < arrayAppdata.length(); i++) {
					final JSONObject pageData = arrayAppdata.getJSONObject(i);
					// Every page must have data.valori; otherwise getJSONObject throws, and the
					// whole scan ends with false.
					JSONObject objValori = pageData.getJSONObject("data").getJSONObject("valori");

					if (objValori.has("beacon")) {
						// The stored UUID is lowercased, but the scanned UUID is compared as the
						// beacon object returns it, so a match needs that one in lowercase too.
						String beaconUUID = objValori.getString("beacon").toLowerCase();
						// Integer.valueOf drops leading zeros, so "007" becomes 7 and matches the
						// int the beacon reports. A non-numeric value throws
						// NumberFormatException, which is not a JSONException and is not caught
						// here.
						int beaconMajor = Integer.valueOf(objValori.getString("beaconMajor"));
						int beaconMinor = Integer.valueOf(objValori.getString("beaconMinor"));
						// Key of the form UUID-major-minor, for example abc-1-2. The same string
						// is the preference key for the time this beacon was last notified.
						String beaconComposite = beaconUUID + "-" + beaconMajor + "-" + beaconMinor;

						for (Beacon beac : arrayBeacons) {

							// rssi 0 gives -1: the distance is unknown, and the beacon is not near.
							double distanceCurrentBeacon = calculateAccuracy(beac.getMeasuredPower(), beac.getRssi());
							String beaconCompositeCurrent = beac.getProximityUUID() + "-" + beac.getMajor() + "-"
									+ beac.getMinor();

							// Only beacons estimated closer than 1.0 count as near.
							if (distanceCurrentBeacon >= 0 && distanceCurrentBeacon < 1.0) {

								if (beaconComposite.equals(beaconCompositeCurrent)) {

									// skip beacons already notified within timeLimit
									if (prefs.contains(beaconCompositeCurrent)) {
										long lastSaved = prefs.getLong(beaconCompositeCurrent, 0);
										// If the last notice was within two hours, for example 30
										// minutes ago, this beacon is skipped and the next scanned
										// beacon is checked.
										if (System.currentTimeMillis() - lastSaved < timeLimit)
											continue;
									}
									final SharedPreferences.Editor editor = prefs.edit();
									editor.putLong(beaconCompositeCurrent, System.currentTimeMillis());
									// The time is saved synchronously before notifying, so a
									// repeated scan within timeLimit skips this beacon even if no
									// notification ends up being shown.
									editor.commit();

									final Intent viewPage = new Intent(mContext,PageActivity.class);
									viewPage.putExtra("TOHOME",true);
									viewPage.putExtra("page",pageData.toString());
									Log.i(MYTAG,"trovato pagina" + pageData);
									
									String testotradotto = PageActivity
											.getTestoTradotto(objValori.getJSONObject("text"), mContext);

									// With no translated text no notification is posted, yet the
									// method still returns true and the time stays recorded.
									if (testotradotto != null && testotradotto.length() > 0) {

										postNotificationIntent(mContext, testotradotto, "", viewPage);
										
									}

								
									// Stops at the first match, so each call posts at most one
									// notification.
									return true;

								}

							}

						}

					}

				}

			

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	
		
		return foundBeacon;
	}






	/**
	 * Posts an auto-cancelling notification that opens i. SINGLE_TOP reuses the target activity
	 * when it is already on top. Request code 0 with FLAG_UPDATE_CURRENT makes an existing
	 * matching pending intent take the new extras.
	 */
	@SuppressLint("NewApi")
	public void postNotificationIntent(Context currentContext,String title, String msg,Intent i) {
		 
		
		NotificationManager notificationManager = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivities(currentContext, 0, new Intent[] { i },  PendingIntent.FLAG_UPDATE_CURRENT);
  		Notification notification = new Notification.Builder(currentContext)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
        .setContentText(msg)
        .setAutoCancel(true)  
        .setContentIntent(contentIntent).build();
        // The defaults are OR-ed in after build, so sound and lights are added to whatever the
        // builder set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	
		/**
	 * Mandare al server TelsaNor i dati push, con regid di gcm ..
	 * 
	 * @param regid
	 * @param urlNotificationTELSANOR
	 * @param language
	 * @param APP_ID
	 */
	public void sendNotificationId(String regid, String urlNotificationTELSANOR, String language, String APP_ID) {
		try {

			HashMap<String, String> data = new HashMap<String, String>();
			data.put("token", regid);
			data.put("lang", language);
			data.put("idapp", APP_ID);
	 
			// device is always sent as android, next to the token, language and app id.
			data.put("device", "android");
			Log.i("TELSANOR-NOTIFICA", data.toString());
			// The returned AsyncResponse is discarded, so a failed send only shows up in
			// sendPostData's own log.
			sendPostData(urlNotificationTELSANOR, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
 

	}
 
	
	/**
	 * Log wrapper, enabled by LOG
	 */
	public static class UnLog {

		/**
		 * Compile-time constant: setting it to false turns every wrapper below into a no-op.
		 */
		static final boolean LOG = true;

		public static void i(String tag, String string) {
			if (LOG)
				Log.i(tag, string);
		}

		public static void e(String tag, String string, Throwable tr) {

			if (LOG)
				Log.e(tag, string, tr);
		}

		public static void e(String tag, String string) {
			if (LOG)
				Log.e(tag, string);
		}

		public static void d(String tag, String string) {
			if (LOG)
				Log.d(tag, string);
		}

		public static void v(String tag, String string) {
			if (LOG)
				Log.v(tag, string);
		}

		public static void w(String tag, String string) {
			if (LOG)
				Log.w(tag, string);
		}

	}
	
	
	
}
