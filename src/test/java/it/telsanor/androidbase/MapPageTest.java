/*
 * Tests the map page, page 3 of the loaded site, through the GoogleMap of its SupportMapFragment.
 * It covers which points show for the default and chosen filters, the camera, the round pins, the
 * overlay split in two, and where an info window tap leads. The helpers wait for the markers
 * before reading them, because points arrive in the background. They also sort the titles, so the
 * order in which markers are added doesn't matter.
 */
package it.telsanor.androidbase;

import static it.telsanor.androidbase.SiteServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
	JSONObject mapPage;

	/**
	 * Runs before each test so the site is stored and page 3 can be read from the service.
	 */
	@Before
	public void loadSite() throws Exception {
		launch();
		mapPage = TelsaNorService.getInstance(app()).getPage("3");
	}

	static GoogleMap map(PageActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The titles of the markers, once the map has as many. */
	static List<String> titles(GoogleMap map, int count) {
		// titles waits for the markers as well as returning them, so some tests call it only to
		// wait and ignore the result.
		waitFor(() -> map.getMarkers().size() == count);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		Collections.sort(titles);
		return titles;
	}

	/**
	 * Returns the first marker with the given title, or null when none has it.
	 */
	static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers())
			if (marker.getTitle().equals(title))
				return marker;
		return null;
	}

	@Test
	public void drawsTheOverlayAndThePointsOfTheDefaultFilters() throws Exception {
		GoogleMap map = map(openPage(mapPage));
		// The default filter's tag "Museum" shows the static point and the news item tagged museum.
		assertEquals(List.of("Museum", "Night at the museum"), titles(map, 2));
		assertEquals(45.0705, map.getCameraTarget().latitude, 1e-4);
		assertEquals(7.6755, map.getCameraTarget().longitude, 1e-4);
		assertEquals(15f, map.getCameraZoom(), 0f);

		// A point with no icon gets its image as a round pin.
		Bitmap pin = marker(map, "Museum").getIcon().getBitmap();
		// The transparent corner and the image colour at the centre show that the rounding took
		// place.
		assertEquals(0, Color.alpha(pin.getPixel(0, 0)));
		assertEquals(0xFFC62828, pin.getPixel(pin.getWidth() / 2, pin.getHeight() / 2));

		// The overlay's upper half lies over the northern half of its bounds, the lower over the southern.
		waitFor(() -> map.getGroundOverlays().size() == 2);
		LatLngBounds north = map.getGroundOverlays().get(0).getBounds(), south = map.getGroundOverlays().get(1).getBounds();
		// Each half is 32 px high. The bounds split at latitude 45.07, between 45.06 and 45.08,
		// and both halves keep the longitudes 7.65 to 7.69.
		assertEquals(32, map.getGroundOverlays().get(0).getImage().getBitmap().getHeight());
		assertArrayEquals(new double[] { 45.07, 7.65, 45.08, 7.69, 45.06, 7.65, 45.07, 7.69 }, new double[] { north.southwest.latitude,
				north.southwest.longitude, north.northeast.latitude, north.northeast.longitude, south.southwest.latitude,
				south.southwest.longitude, south.northeast.latitude, south.northeast.longitude }, 1e-4);
	}

	@Test
	public void theFilterDialogChangesTheFiltersAndRedraws() throws Exception {
		PageActivity activity = openPage(mapPage);
		GoogleMap map = map(activity);
		titles(map, 2);
		activity.findViewById(R.id.btn_filtra).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first item, the default filter, becomes checked once the dialog's list has loaded.
		// The second item starts unchecked.
		waitFor(() -> dialog.getListView().isItemChecked(0));
		assertFalse(dialog.getListView().isItemChecked(1));
		shadowOf(dialog).clickOnItem(1);
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Food adds the bar; Today keeps only the news of the day.
		assertEquals(List.of("Bar", "Museum", "Night at the museum"), titles(map, 3));
	}

	@Test
	public void infoWindowTapsOpenThePointsLink() throws Exception {
		GoogleMap map = map(openPage(mapPage));
		titles(map, 2);
		map.tapInfoWindow(marker(map, "Museum"));
		assertEquals("2", new JSONObject(nextStarted().getStringExtra("page")).getString("idpage"));

		// A page link's tags replace the default filters.
		map = map(open(PageActivity.class, new Intent(app(), PageActivity.class).putExtra("page", mapPage.toString()).putExtra("param", "Bar")));
		assertEquals(List.of("Bar", "Summer concerts"), titles(map, 2));
		map.tapInfoWindow(marker(map, "Bar"));
		// A point whose link is a web page opens WebViewActivity with the full URL under
		// basesiteurl and the point's title.
		Intent web = nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(app().getString(R.string.basesiteurl) + "/pages/bar.html", web.getStringExtra("url"));
		assertEquals("Bar", web.getStringExtra("title"));
	}
}
