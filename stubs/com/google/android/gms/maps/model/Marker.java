package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Google Maps SDK's Marker (a map renderer): a marker kept by the GoogleMap
 * stand-in, whose info window is opened and closed through that map.
 */
public final class Marker {
	private final GoogleMap mMap;
	private final LatLng mPosition;
	private final String mTitle;
	private String mSnippet;
	private final BitmapDescriptor mIcon;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
		mIcon = options.icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			mMap.showInfoWindow(null);
		}
	}

	public boolean isInfoWindowShown() {
		return mMap.getInfoWindowMarker() == this;
	}
}
