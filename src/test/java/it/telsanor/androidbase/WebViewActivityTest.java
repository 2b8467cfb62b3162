/*
 * Opens WebViewActivity with a "valori" JSON string, a title and a url. It checks how the action
 * bar is styled from valori, which URL and header the WebView loads, that the bar's titleMenu view
 * finishes the activity, and how a PDF link and a colour that cannot be parsed are handled.
 */
package it.telsanor.androidbase;

import static it.telsanor.androidbase.SiteServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * The title extra is always "News"; the callers vary only valori and url.
	 */
	static WebViewActivity open(String valori, String url) {
		return SiteServer.open(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
				.putExtra("valori", valori).putExtra("title", "News").putExtra("url", url));
	}

	@Test
	public void loadsThePageUnderABarStyledFromValori() {
		String url = app().getString(R.string.basesiteurl) + "/pages/news.html";
		WebViewActivity activity = open("{\"colorNavigationBar\":\"#102030\",\"colorTextNavigationBar\":\"#FFFF00\",\"imageButtonBack\":\"/images/back.png\"}", url);
		View bar = activity.getSupportActionBar().getCustomView();
		TextView title = bar.findViewById(R.id.titleText);
		assertEquals("News", title.getText().toString());
		// #FFFF00 has no alpha, so it is expected as the opaque ARGB value 0xFFFFFF00.
		assertEquals(0xFFFFFF00, title.getCurrentTextColor());
		assertEquals(0xFF102030, ((ColorDrawable) bar.getBackground()).getColor());
		WebView web = (WebView) activity.findViewById(R.id.container_web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Each load is expected to carry the extra request header isAppMobile with the value yes.
		assertEquals("yes", shadowOf(web).getLastAdditionalHttpHeaders().get("isAppMobile"));

		bar.findViewById(R.id.titleMenu).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsAPdfThroughTheViewerAndHidesTheBarOnBadValori() {
		// "blue-ish" is not a colour, and the bar is expected to be hidden rather than the
		// activity failing. The PDF address goes unencoded after url= in the viewer link.
		WebViewActivity activity = open("{\"colorNavigationBar\":\"blue-ish\"}", "http://example.org/a.pdf");
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals("http://docs.google.com/gview?embedded=true&url=http://example.org/a.pdf",
				shadowOf((WebView) activity.findViewById(R.id.container_web)).getLastLoadedUrl());
	}
}
