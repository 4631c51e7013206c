/*
 * Static helpers shared by the app's screens. They read the default shared preferences (the
 * language choice and a kept device id), apply the chosen language to the resources, find the
 * folder for voice files, load pictures from a web address or a file, and format coordinates and
 * player times. getLanguage and setLocale both read the LANG_TYPE preference, but only setLocale
 * changes the process default locale and the resource configuration. makeTimeString is the one
 * instance method, so callers reach it through the object getInstance creates on first use;
 * everything else is static.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.PaoPao;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.UUID;

public class Utils {
	private static final String DEVICE_ID = "DEVICE_ID";

	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	private static Utils utils = null;

	public static Utils getInstance() {
		if (utils == null) {
			utils = new Utils();
		}
		return utils;
	}

	public static SharedPreferences getSharedPreference(Context context) {
		// Going through the application context gives every caller, activity or service, the same
		// default preferences file.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/**
	 * The language chosen on the language screen ("kr" or "ch"). Before any choice it follows the
	 * device: Chinese gives "ch", anything else "kr".
	 */
	public static String getLanguage(Context context, SharedPreferences prefs) {
		String lang = prefs.getString(PaoPao.PREF.LANG_TYPE, null);
		if (lang == null) {
			// Only the language part is compared, so zh_CN and zh_TW both give the Chinese choice.
			lang = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
					? PaoPao.LANG.CH : PaoPao.LANG.KR;
		}
		return lang;
	}

	public static String getLanguage(Context context) {
		return getLanguage(context, getSharedPreference(context));
	}

	/**
	 * Applies the stored language to the resources; nothing changes before a language is chosen.
	 */
	public static void setLocale(Context context, SharedPreferences prefs) {
		String lang = prefs.getString(PaoPao.PREF.LANG_TYPE, null);
		if (lang != null) {
			setLocale(context, lang);
		}
	}

	public static void setLocale(Context context, String lang) {
		// Any value other than the Chinese constant, including an unknown code, falls back to
		// Korea.
		Locale locale = PaoPao.LANG.CH.equals(lang) ? Locale.CHINA : Locale.KOREA;
		Locale.setDefault(locale);
		Resources res = context.getResources();
		// The code works on a copy, so the configuration object the resources hand out is not
		// changed in place before updateConfiguration applies the new one.
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Root folder of the voice files, ending with a separator.
	 */
	public static String getFilePath(Context context) {
		// This is null when shared storage is not available, and the private files folder takes
		// its place. The test helpers append "kr/<category>/<spot>.mp3" to the result.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath() + File.separator;
	}

	public static int getResourceId(Context context, String name, String type) {
		// Returns 0 when no resource of that name and type exists in this package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network, and that counts as
		// offline.
		return info != null && info.isConnected();
	}

	public static boolean isNumeric(String str) {
		// Only ASCII digits pass, and there must be at least one: "" and "-1" give false. A long
		// digit string passes even if it would not fit an int.
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * Loads a picture from an http(s) address or a file path. Returns null when there is none or
	 * it cannot be read.
	 */
	public static Bitmap loadBitmapFromStream(Context context, String src) {
		if (src == null || src.length() == 0) {
			return null;
		}
		InputStream is = null;
		try {
			if (src.startsWith("http://") || src.startsWith("https://")) {
				URLConnection conn = new URL(src).openConnection();
				conn.setConnectTimeout(PaoPao.CONNECTION_TIMEOUT_MILLISECONDS);
				conn.setReadTimeout(PaoPao.CONNECTION_TIMEOUT_MILLISECONDS);
				is = conn.getInputStream();
				// decodeStream returns null for data it cannot decode, and the caller sees that
				// the same as a failed load.
				return BitmapFactory.decodeStream(is);
			}
			// decodeFile opens and closes its own stream, so is stays null on this path.
			return BitmapFactory.decodeFile(src);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static String getLatLng(Context context, Location location) {
		return context.getString(R.string.latitude_longitude, location.getLatitude(), location.getLongitude());
	}

	/**
	 * The device's ANDROID_ID; without one, an id made once and kept in preferences.
	 */
	public static String getDeviceId(Context context) {
		// Settings.Secure.getString can give null or an empty string. Both cases fall through to
		// the id kept in preferences.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences prefs = getSharedPreference(context);
			id = prefs.getString(DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is returned and every
				// later call finds the same one.
				prefs.edit().putString(DEVICE_ID, id).commit();
			}
		}
		return id;
	}

	/**
	 * Enables or disables every view inside the group; the group itself keeps its state, so a
	 * disabled row can still be tapped.
	 */
	public static void setViewEnabled(ViewGroup group, boolean enabled) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				// The recursion also disables nested groups themselves; only the group passed in
				// at the top keeps its own state.
				setViewEnabled((ViewGroup) child, enabled);
			}
		}
	}

	public static String ucfirst(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		// Locale.US keeps the upper-casing independent of the device language. For example, "lua"
		// becomes "Lua" and the rest is left as it was.
		return str.substring(0, 1).toUpperCase(Locale.US) + str.substring(1);
	}

	/**
	 * Player time text for a position in milliseconds: "mm:ss", or "h:mm:ss" from one hour on.
	 */
	public String makeTimeString(Context context, long millis) {
		// Worked numbers: 90000 ms is 90 s, which gives 0 hours, 1 minute and 30 seconds, so
		// "01:30". 3725 s gives 1 hour, 2 minutes and 5 seconds, so "1:02:05". Integer division
		// drops fractions of a second.
		long secs = millis / PaoPao.MILLISECONDS_PER_SECOND;
		long hours = secs / 3600;
		long mins = (secs / 60) % 60;
		secs = secs % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs);
		}
		return String.format(Locale.US, "%02d:%02d", mins, secs);
	}
}
