/*
 * Static build settings shared by all screens. The class and currency fields stay null until a
 * subclass assigns them, while the tab count defaults to 1 and the map button to hidden.
 */
package com.cyroza.gentlemaps.paopao;

import android.app.Application;

/**
 * Holds what a build configures: the main and purchase screens, the currency symbol, the number
 * of tabs on the main screen and the map button image. The subclass sets them in onCreate.
 */
public abstract class BaseApplication extends Application {

	public static Class<?> MAIN_CLASS;
	public static Class<?> PURCHASE_CLASS;
	public static String CURRENCY_SYMBOL;
	public static int FRAGMENT_COUNT = 1;
	// 0 hides the map button on the spot screen.
	public static int MAP_BUTTON_IMAGE_ID = 0;

	/**
	 * URL that opens a map app with directions to the given destination.
	 */
	public abstract String getMapAppUrl(float destLatitude, float destLongitude);
}
