/*
 * Tests how PageActivity draws a page from its JSON: the action bar, the grid of boxes, each box
 * type, localised texts, links, table rows, the slide show, the splash page and the error dialog.
 * page takes a header, then alternating box layout and content strings, and openPage starts
 * PageActivity with the result. box reaches the inner view of the box at a given index in the
 * container. The grid is 8 cells across the screen width, so cell, set before each test, turns
 * grid positions into pixels.
 */
package it.telsanor.androidbase;

import static it.telsanor.androidbase.SiteServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.telsanor.androidbase.views.*;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {
	String base;
	/**
	 * The intent that launch returns, for the page the start opens; the splash test opens it
	 * again.
	 */
	Intent splash;
	int cell;

	@Before
	public void loadSite() throws Exception {
		splash = launch();
		base = app().getString(R.string.basesiteurl);
		// One eighth of the screen width is the side of a grid cell; for example, a screen 480 px
		// wide gives a cell of 60.
		cell = app().getResources().getDisplayMetrics().widthPixels / 8;
	}

	static ViewGroup box(PageActivity activity, int index) {
		// Each child of the container is an outer frame placed on the grid. Its first child is the
		// inner box that holds the margins, background and contents.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(index)).getChildAt(0);
	}

	@Test
	public void drawsTheMasterPage() throws Exception {
		PageActivity activity = openPage(TelsaNorService.getInstance(app()).getPage("2"));
		View bar = activity.getSupportActionBar().getCustomView();
		TextView title = bar.findViewById(R.id.titleText);
		assertEquals("Home", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals(0xFF1565C0, ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals(0xFFFAFAFA, ((ColorDrawable) activity.findViewById(R.id.container).getBackground()).getColor());

		// The third box: col 5, row 3, 4x4 cells, inset by its margins of 4.
		RelativeLayout.LayoutParams outer = (RelativeLayout.LayoutParams) ((View) box(activity, 2).getParent()).getLayoutParams();
		RelativeLayout.LayoutParams inner = (RelativeLayout.LayoutParams) box(activity, 2).getLayoutParams();
		// Col 5 and row 3 count from 1, so the frame sits 4 cells in and 2 cells down. With a 60
		// px cell that is 240 and 120, and the frame is 240 square.
		assertArrayEquals(new int[] { 4 * cell, 2 * cell, 4 * cell, 4 * cell }, new int[] { outer.leftMargin, outer.topMargin, outer.width, outer.height });
		assertEquals(4, inner.leftMargin);
		// A margin of 4 on each side takes 8 from the width: with a 60 px cell, 240 - 8 = 232.
		assertEquals(4 * cell - 8, inner.width);
		// The first box's background is drawn as a GradientDrawable, not as a plain colour.
		assertTrue(box(activity, 0).getBackground() instanceof GradientDrawable);

		View page = activity.findViewById(R.id.container);
		UnaLabelView label = views(page, UnaLabelView.class).get(0);
		UnaImageView image = views(page, UnaImageView.class).get(0);
		assertEquals("Welcome to the park", label.getText().toString());
		assertTrue(views(page, UnaTextView.class).get(0).getText().toString().startsWith("Open every day"));
		assertNotNull(views(page, UnaLinkView.class).get(0).getCompoundDrawables()[2]);
		// Images arrive in the background, so the test waits for the image view and for the
		// label's and third box's backgrounds.
		waitFor(() -> image.getDrawable() != null && label.getBackground() instanceof BitmapDrawable
				&& box(activity, 2).getBackground() instanceof BitmapDrawable);
		assertEquals(0xFFFFF59D, ((BitmapDrawable) label.getBackground()).getBitmap().getPixel(0, 0));
		// opacityBackground 30: the box's image keeps 70% of its alpha.
		assertEquals(178, Color.alpha(((BitmapDrawable) box(activity, 2).getBackground()).getBitmap().getPixel(0, 0)));

		// The menu button in the title bar closes the page.
		bar.findViewById(R.id.titleMenu).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "it")
	public void textsAreInTheDeviceLanguageOrElseInEnglish() throws Exception {
		// The it qualifier makes the Italian text the device language's choice. The second label
		// has only en, so it falls back to English.
		PageActivity activity = openPage(page("'text':{'en':'News','it':'Notizie'}",
				"1,2,", "{'tipo':'label','text':{'en':'One','it':'Uno'},'fontSize':'12'},{'tipo':'label','text':{'en':'Two'},'fontSize':'12'}"));
		assertEquals("Notizie", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.titleText)).getText().toString());
		List<UnaLabelView> labels = views(activity.findViewById(R.id.container), UnaLabelView.class);
		assertEquals("Uno", labels.get(0).getText().toString());
		assertEquals("Two", labels.get(1).getText().toString());
	}

	@Test
	public void drawsWebViewsNewsListsAndTheGridRules() throws Exception {
		PageActivity activity = openPage(page("'text':{'en':''}",
				"1,2,", "{'tipo':'webview','text':{'en':''},'src':'" + base + "/pages/news.html'}",
				"3,2,", "{'tipo':'webview','text':{'en':'" + base + "/doc.pdf'}}",
				"5,1,,'boundsMax':'on','anchorBottom':'on'", "{'tipo':'table','value':'" + base + "/news/api/news'}",
				"6,1,", "{'tipo':'chart'}"));
		// An empty title, as in this page's header, hides the action bar.
		assertFalse(activity.getSupportActionBar().isShowing());
		List<UnaWebView> webs = views(activity.findViewById(R.id.container), UnaWebView.class);
		assertEquals(base + "/pages/news.html", shadowOf(webs.get(0)).getLastLoadedUrl());
		assertEquals("yes", shadowOf(webs.get(0)).getLastAdditionalHttpHeaders().get("isAppMobile"));
		// A text that is a PDF link is shown through the Google Docs viewer, with its URL encoded
		// as a query value.
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(base + "/doc.pdf", "UTF-8"),
				shadowOf(webs.get(1)).getLastLoadedUrl());
		// The unknown type chart shows a toast that names it, and the rest of the page is still
		// drawn.
		assertTrue(ShadowToast.showedToast("Page type chart unmanaged"));

		// boundsMax: the screen's height less the other rows; anchorBottom: at the bottom.
		RelativeLayout.LayoutParams bounded = (RelativeLayout.LayoutParams) ((View) box(activity, 2).getParent()).getLayoutParams();
		// With 5 rows of cells above, the boundsMax box takes the screen height less 5 cells; for
		// example, 800 px with 60 px cells gives 500.
		assertEquals(app().getResources().getDisplayMetrics().heightPixels - 5 * cell, bounded.height);
		assertEquals(RelativeLayout.TRUE, bounded.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		// Under an action bar the boundsMax box loses the bar's height, and a later row moves up by as much.
		PageActivity underBar = openPage(page("'text':{'en':'Grid'}", "1,2,,'boundsMax':'on'", "", "3,1,", ""));
		TypedValue barSize = new TypedValue();
		underBar.getTheme().resolveAttribute(android.R.attr.actionBarSize, barSize, true);
		int bar = TypedValue.complexToDimensionPixelSize(barSize.data, app().getResources().getDisplayMetrics());
		// The later row would start at 2 cells; the action bar's height is taken from that margin.
		assertEquals(2 * cell - bar, ((RelativeLayout.LayoutParams) ((View) box(underBar, 1).getParent()).getLayoutParams()).topMargin);

		UnaListView list = views(box(activity, 2), UnaListView.class).get(0);
		// The table's rows come from the news API in the background; two items are expected.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// getView builds row 1 directly. Clicking it opens the item's link and title in
		// WebViewActivity.
		list.getAdapter().getView(1, null, list).performClick();
		Intent web = nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Summer concerts", web.getStringExtra("title"));
		assertEquals(base + "/pages/news.html", web.getStringExtra("url"));
	}

	@Test
	public void theSplashPageOpensTheMasterPageAfterThreeSeconds() throws Exception {
		PageActivity activity = open(PageActivity.class, splash);
		assertFalse(activity.getSupportActionBar().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent master = nextStarted();
		assertEquals("2", new JSONObject(master.getStringExtra("page")).getString("idpage"));
		assertTrue(activity.isFinishing());
		assertFalse(open(PageActivity.class, master).getSupportActionBar().isShowing());
	}

	@Test
	public void boxLinksOpenPagesTheBrowserAndShares() throws Exception {
		// Six boxes, one per link type: a page with a param, browser, twitter, facebook, the
		// unknown type mail, and the missing page 99.
		PageActivity activity = openPage(page("", "1,1,,'link':'page$3$Bar'", "", "2,1,,'link':'browser$http://example.org/a'", "",
				"3,1,,'link':'twitter$Hello'", "", "4,1,,'link':'facebook$Hi'", "", "5,1,,'link':'mail$x'", "", "6,1,,'link':'page$99'", ""));
		box(activity, 0).performClick();
		Intent page = nextStarted();
		assertEquals("3", new JSONObject(page.getStringExtra("page")).getString("idpage"));
		// The third part of page$3$Bar becomes the param extra.
		assertEquals("Bar", page.getStringExtra("param"));

		box(activity, 1).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/a", browser.getDataString());

		box(activity, 2).performClick();
		// The twitter link starts an intent that wraps the tweet under EXTRA_INTENT.
		Intent tweet = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hello", tweet.getStringExtra(Intent.EXTRA_TEXT));

		box(activity, 3).performClick();
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Hi", share.getStringExtra(Intent.EXTRA_TEXT));

		// An unknown type, and a page that the site lacks, open nothing.
		box(activity, 4).performClick();
		box(activity, 5).performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());
		// So does a page link while the site's pages can't be read.
		TelsaNorService.getInstance(app()).updateSite(json("{'pages':[{}]}"));
		box(activity, 0).performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void tableBoxesMakeARowPerNewsItem() throws Exception {
		// The table with src news and query 5 reads news/api/news/5.json, which is written here
		// before the page opens.
		write("news/api/news/5.json", "{\"data\":[{\"title\":\"Five\",\"link\":\"" + base + "/pages/news.html\"}]}");
		PageActivity activity = openPage(page("'text':{'en':'News'},'colorNavigationBar':'#000000'",
				"1,4,,'tipo':'table','src':'news','query':'5','separatore':'#FF0000'", "{'tipo':'label','text':{'en':'Item {title}'},'fontSize':'12'}",
				"5,4,,'tipo':'table','src':'" + base + "/news/api/news','separatore':'#FF0000'", "{'tipo':'label','text':{'en':'{title}'},'fontSize':'12'}"));
		View page = activity.findViewById(R.id.container);
		// Three rows in all: one from the written file and two from the full news list.
		waitFor(() -> views(page, UnaLabelView.class).size() == 3);
		List<UnaLabelView> rows = views(page, UnaLabelView.class);
		// Item {title} takes the title of the row's item, giving Item Five.
		assertEquals("Item Five", rows.get(0).getText().toString());
		assertEquals("Night at the museum", rows.get(1).getText().toString());
		assertEquals("Summer concerts", rows.get(2).getText().toString());

		((View) rows.get(0).getParent().getParent()).performClick();
		// The row's grandparent takes the click and opens the item's link with its title.
		Intent web = nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Five", web.getStringExtra("title"));
		assertEquals(base + "/pages/news.html", web.getStringExtra("url"));
		// The page's colorNavigationBar reaches WebViewActivity inside the valori extra.
		assertEquals("#000000", new JSONObject(web.getStringExtra("valori")).getString("colorNavigationBar"));
	}

	@Test
	public void imagesShowAsASlideShow() throws Exception {
		// Two comma-separated paths give two slides.
		PageActivity activity = openPage(page("", "1,4,", "{'tipo':'images','src':'/images/logo.png,/images/poi.png'}"));
		UnaSlideView slides = views(activity.findViewById(R.id.container), UnaSlideView.class).get(0);
		assertEquals(2, slides.getAdapter().getCount());
		waitFor(() -> {
			List<ImageView> images = views(slides, ImageView.class);
			return !images.isEmpty() && images.get(0).getDrawable() != null;
		});
		ImageView first = slides.findViewById(R.id.id_preview_photo_image);
		assertEquals(0xFFE65100, ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(32, 32));
		// The slide show advances by itself, so the wait ends once slide 1 is current.
		waitFor(() -> slides.getCurrentItem() == 1);

		// A slide show taken off the screen stops its timer.
		Field timer = UnaSlideView.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((ViewGroup) slides.getParent()).removeView(slides);
		// A cancelled Timer throws IllegalStateException on schedule, which shows that removing
		// the view cancelled it.
		assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(slides)).schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void anUncaughtErrorShowsTheErroreDialogThatClosesThePage() throws Exception {
		PageActivity activity = openPage(TelsaNorService.getInstance(app()).getPage("2"));
		// An exception thrown on another thread reaches the app's uncaught handler, which shows
		// the dialog on this page.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("broken");
		});
		thread.start();
		thread.join();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Errore", shadowOf(dialog).getTitle().toString());
		assertEquals("broken", shadowOf(dialog).getMessage().toString());
		// The neutral button is visible, and pressing it closes the page.
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(activity::isFinishing);
	}
}
