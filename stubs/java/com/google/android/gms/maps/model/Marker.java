// Stand-in for Google Maps' Marker: a pin that its map has placed, with an id unique in that map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private final MarkerOptions options;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return options.title;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}
}
