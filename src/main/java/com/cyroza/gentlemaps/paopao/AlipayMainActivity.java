/*
 * Supplies this build's location and billing hooks for MainActivity. startLocationUpdates only
 * fetches the LocationManager. connectLocationService then marks the service connected, arms the
 * no-fix fallback and registers one listener with every enabled provider;
 * disconnectLocationService undoes all three. Every fix goes to executeOnLocationChanged. Billing
 * runs once per startBillingService on its own thread, and its result reaches the UI only if
 * stopBillingService hasn't come in between.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.Purchase;
import com.cyroza.gentlemaps.paopao.data.SkuDetails;
import com.cyroza.gentlemaps.paopao.db.PurchaseDataUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen of this build: the position comes from the platform LocationManager, and what
 * was bought through Alipay is known from the purchases the app keeps (see
 * AlipayPurchaseActivity.queryInventory).
 */
public class AlipayMainActivity extends MainActivity {
	private static final String TAG = "AlipayMainActivity";

	/**
	 * Null until startLocationUpdates runs; the other location methods check for null, so they do
	 * nothing before then.
	 */
	private LocationManager mLocationManager = null;
	private boolean mLocationConnected = false;
	/**
	 * True once at least one provider has accepted the listener. It stops a second registration
	 * and tells stopPeriodicUpdates whether there is anything to remove.
	 */
	private boolean mUpdatesRequested = false;
	/**
	 * The billing thread of the latest start, cleared on stop. A finished run compares itself to
	 * this field to decide between refreshing now and refreshing later.
	 */
	private Thread mBillingThread = null;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged:" + location.getProvider());
			executeOnLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	@Override
	protected void startLocationUpdates() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void startPeriodicUpdates() {
		if (mLocationManager == null || mUpdatesRequested) {
			return;
		}
		// Only enabled providers are asked, each with 0 as the minimum distance, so fixes come by
		// time alone. A provider that refuses is logged and skipped; if all refuse, the flag stays
		// false and a later call retries.
		for (String provider : mLocationManager.getProviders(true)) {
			try {
				mLocationManager.requestLocationUpdates(provider,
						PaoPao.UPDATE_INTERVAL_IN_MILLISECONDS, 0, mLocationListener);
				mUpdatesRequested = true;
			} catch (SecurityException e) {
				Log.e(TAG, "no location permission for " + provider);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "no location provider " + provider);
			}
		}
	}

	@Override
	protected void stopPeriodicUpdates() {
		if (mLocationManager != null && mUpdatesRequested) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		// Cleared even without a manager, so the next start registers again.
		mUpdatesRequested = false;
	}

	@Override
	protected boolean servicesConnected() {
		return mLocationManager != null && mLocationConnected;
	}

	/**
	 * Started with the screen. While there is no position yet, the fallback is armed: without a
	 * fix within LOCATION_UPDATE_FAIL_MILLISECONDS the last saved or the default position is used.
	 */
	@Override
	protected void connectLocationService() {
		mLocationConnected = mLocationManager != null;
		if (mCurrentLocation == null) {
			// Removing first leaves a single pending fallback when connect runs more than once.
			noLocationHandler.removeCallbacks(noLocationTask);
			noLocationHandler.postDelayed(noLocationTask, PaoPao.LOCATION_UPDATE_FAIL_MILLISECONDS);
		}
		startPeriodicUpdates();
	}

	@Override
	protected void disconnectLocationService() {
		stopPeriodicUpdates();
		// The fallback is cancelled so it can't fire after disconnect.
		noLocationHandler.removeCallbacks(noLocationTask);
		mLocationConnected = false;
	}

	/**
	 * Makes each spot's type match what was bought, off the UI thread, and reloads the list when
	 * a type changed.
	 */
	@Override
	protected void startBillingService() {
		final Context context = getApplicationContext();
		mBillingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<SkuDetails> skuList = new ArrayList<SkuDetails>();
				List<Purchase> purchaseList = new ArrayList<Purchase>();
				AlipayPurchaseActivity.queryInventory(context, skuList, purchaseList);
				boolean changed = PurchaseDataUpdate.checkAll(context, skuList, purchaseList);
				Log.d(TAG, "purchases:" + purchaseList.size() + ", types changed:" + changed);
				if (!changed) {
					return;
				}
				// The running thread is captured so the UI step can tell whether a stop or a newer
				// start has replaced it.
				final Thread self = Thread.currentThread();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroyed) {
							return;
						}
						if (mBillingThread == self) {
							refresh();
						} else {
							// Paused in between: the list is reloaded with the next position.
							isNeedRefresh = true;
						}
					}
				});
			}
		});
		mBillingThread.start();
	}

	@Override
	protected void stopBillingService() {
		// The thread is not stopped: it finishes its query, and any change it finds then only sets
		// isNeedRefresh.
		mBillingThread = null;
	}
}
