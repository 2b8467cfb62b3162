/*
 * Checks MainActivity against the server reached through SiteServer. The first test follows the
 * intent that launch returns and checks the stored site, the page lookup and the push registration
 * the server recorded. The second test stops the server to see the toast shown when no copy is
 * stored, then the fallback to a stored copy.
 */
package it.telsanor.androidbase;

import static it.telsanor.androidbase.SiteServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensTheFirstPageKeepsTheSiteAndRegistersForPush() throws Exception {
		Intent page = launch();

		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("1", new JSONObject(page.getStringExtra("page")).getString("idpage"));
		assertEquals(read("app/site.json"), PreferenceManager.getDefaultSharedPreferences(app()).getString("TELSANOR", null));
		assertEquals("3", TelsaNorService.getInstance(app()).getPage("3").getString("idpage"));
		// Compares against the id that a second register call returns for the same app. The
		// server's posts.txt must record it together with idapp 1 and lang en.
		String regid = GoogleCloudMessaging.getInstance(app()).register("x");
		waitFor(() -> {
			try {
				return read("posts.txt").contains("/app/notification {idapp=1, lang=en, device=android, token=" + regid + "}");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void fallsBackToTheStoredSiteOrOpensNothing() throws Exception {
		start();
		// With the server stopped and nothing stored, the site can't load. The finally block
		// restarts the server for the tests that follow.
		stop();
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(app().getString(R.string.site_unavailable), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app()).getNextStartedActivity());

			PreferenceManager.getDefaultSharedPreferences(app()).edit()
					.putString("TELSANOR", "{\"pages\":[{\"idpage\":\"9\"}]}").commit();
			Robolectric.buildActivity(MainActivity.class).setup();
			Intent page = nextStarted();
			assertEquals("9", new JSONObject(page.getStringExtra("page")).getString("idpage"));
		} finally {
			start();
		}
	}
}
