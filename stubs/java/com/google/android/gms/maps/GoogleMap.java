// Stand-in for Google Maps' GoogleMap (a renderer, not rebuilt here): it draws nothing and keeps
// the markers, ground overlays, camera and info-window listener that it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<GroundOverlayOptions> groundOverlays = new ArrayList<GroundOverlayOptions>();
	private OnInfoWindowClickListener infoWindowClickListener;
	private LatLng cameraTarget;
	private float cameraZoom;
	private int nextMarkerId;

	public final void clear() {
		markers.clear();
		groundOverlays.clear();
	}

	/** There is no device location here: nothing to show. */
	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * The camera takes the new target and zoom at once in this stub, whereas Google Maps animates
	 * the move over time.
	 */
	public final void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + (nextMarkerId++), options);
		markers.add(marker);
		return marker;
	}

	public final void addGroundOverlay(GroundOverlayOptions options) {
		groundOverlays.add(options);
	}

	/** The user taps the info window of a marker. */
	public void tapInfoWindow(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<GroundOverlayOptions> getGroundOverlays() {
		return groundOverlays;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}
}
