package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's CameraUpdate (a map renderer): the zoom a camera move goes
 * to. The stand-in draws nothing, so the move's target is not kept.
 */
public final class CameraUpdate {
	final float zoom;

	CameraUpdate(float zoom) {
		this.zoom = zoom;
	}
}
