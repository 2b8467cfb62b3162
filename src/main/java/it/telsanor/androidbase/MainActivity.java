/*
 * Loads the app's start in two background tasks that onCreate starts together, after the beacon
 * manager is created from the application context and the launching intent. One task fetches the
 * site, stores it, hands its first page to PageActivity and closes this screen. The other
 * registers the device for push messages and reports the id to the server. The two tasks share
 * only telsaNorService, so getInstance must run before either task starts.
 */
package it.telsanor.androidbase;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.telsanor.androidbase.manager.EstimoteManager;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The app's start: loads the site JSON, keeps the last copy under the pref key TELSANOR, opens its
 * first page, starts the beacons and registers for push.
 */
public class MainActivity extends Activity {
	private final static String MYTAG = "TELSANOR";

	protected TelsaNorService telsaNorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		telsaNorService = TelsaNorService.getInstance(this);
		EstimoteManager.Create(getApplicationContext(), getIntent());
		new SiteLoader().execute();
		new PushRegistration().execute();
	}

	class SiteLoader extends AsyncTask<Void, String, JSONObject> {

		/**
		 * A body that came back replaces the stored copy; the stored copy is then used, so an
		 * unreachable server falls back to the last one. Returns null when there is none.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			// The URL is basesiteurl followed by siteurl. A null result means nothing came back
			// and leaves the stored copy untouched.
			String data = telsaNorService.getData(getString(R.string.basesiteurl) + getString(R.string.siteurl));
			if (data != null) {
				prefs.edit().putString("TELSANOR", data).commit();
			}
			try {
				// With no stored copy, null reaches the parser, which throws; the catch below then
				// leads to the null return.
				JSONObject site = new JSONObject(prefs.getString("TELSANOR", null));
				telsaNorService.updateSite(site);
				return site;
			} catch (Exception e) {
				Log.e(MYTAG, "Errore", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject site) {
			try {
				Intent intent = new Intent(MainActivity.this, PageActivity.class);
				// Only the first entry of pages is opened, passed as its JSON text under the extra
				// page. A null site or an empty pages array throws here, which ends in the toast,
				// and this activity stays open.
				intent.putExtra("page", site.getJSONArray("pages").getJSONObject(0).toString());
				startActivity(intent);
				finish();
			} catch (Exception e) {
				Log.e(MYTAG, "Errore", e);
				Toast.makeText(MainActivity.this, R.string.site_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	}

	class PushRegistration extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String regid = GoogleCloudMessaging.getInstance(MainActivity.this).register(getString(R.string.gcm_sender_id));
				// The lower-cased device language is sent along with the registration id, the
				// notification URL and idapp. An IOException from registering is only logged, so
				// no id is sent and nothing tries again.
				String language = getResources().getConfiguration().locale.getLanguage().toLowerCase();
				telsaNorService.sendNotificationId(regid, getString(R.string.basesiteurl) + getString(R.string.notificationurl), language, getString(R.string.idapp));
			} catch (IOException e) {
				Log.e(MYTAG, "GCM", e);
			}
			return null;
		}
	}
}
