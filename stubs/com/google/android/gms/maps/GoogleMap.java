package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap (a map renderer): draws nothing. It keeps the
 * markers in a list, the one open info window (built by the InfoWindowAdapter) and the camera zoom.
 * A test plays the user through clickMarker and clickInfoWindow, which call the listeners as the
 * real map does on a tap.
 */
public final class GoogleMap {
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private Marker mInfoWindowMarker;
	private View mInfoWindowView;
	private float mCameraZoom = 2;

	GoogleMap() {
	}

	public interface InfoWindowAdapter {
		public View getInfoWindow(Marker marker);

		public View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		public void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		public boolean onMarkerClick(Marker marker);
	}

	/** The stand-in draws no location dot, so there is nothing to keep. */
	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	/** Removes every marker and closes the info window. */
	public final void clear() {
		showInfoWindow(null);
		mMarkers.clear();
	}

	public final void animateCamera(CameraUpdate update) {
		mCameraZoom = update.zoom;
	}

	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	public final float getCameraZoom() {
		return mCameraZoom;
	}

	/**
	 * Opens the marker's info window (closing any other): the adapter's getInfoWindow, or else its
	 * getInfoContents, builds the view; null closes the window.
	 */
	public final void showInfoWindow(Marker marker) {
		mInfoWindowMarker = marker;
		mInfoWindowView = null;
		if (marker != null && mInfoWindowAdapter != null) {
			mInfoWindowView = mInfoWindowAdapter.getInfoWindow(marker);
			if (mInfoWindowView == null) {
				mInfoWindowView = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
	}

	public final Marker getInfoWindowMarker() {
		return mInfoWindowMarker;
	}

	/** The view the adapter built for the open info window, or null for the default window. */
	public final View getInfoWindowView() {
		return mInfoWindowView;
	}

	/**
	 * A tap on a marker: the listener may consume it; otherwise the marker's info window opens.
	 */
	public final void clickMarker(Marker marker) {
		if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
	}

	/** A tap on the open info window. */
	public final void clickInfoWindow() {
		if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
		}
	}
}
