/*
 * Sets the shared configuration values of BaseApplication for this build: the main and purchase
 * activities, the currency symbol, one tab and the map button image. It also builds a Google Maps
 * directions URL that starts from the last saved location when one exists.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.SharedPreferences;

import com.cyroza.gentlemaps.paopao.util.Utils;

import java.util.Locale;

public class PaoPaoApplication extends BaseApplication {
    
  	@Override
  	public void onCreate() {
  		super.onCreate();

  		// These values are assigned after super.onCreate returns.
  		MAIN_CLASS = AlipayMainActivity.class;
  		PURCHASE_CLASS = AlipayPurchaseActivity.class;
  		CURRENCY_SYMBOL = "$";
  		FRAGMENT_COUNT = 1; // tab 1개
  		
  		MAP_BUTTON_IMAGE_ID = R.drawable.btn_googlemap;
  		
  	}
  	
  	@Override
  	public String getMapAppUrl(float destLatitude, float destLongitude){
  		String mapAppUrl = "";
  		
  		SharedPreferences pref = Utils.getSharedPreference(getApplicationContext());
  		
  		float latitude =  pref.getFloat("LAST_LATITUDE", 0);
  		float longitude = pref.getFloat("LAST_LONGITUDE", 0);
  		
  		// A coordinate of 0 is the default for a missing preference, so 0 in either one drops the
  		// start point.
  		if(latitude != 0 && longitude !=0){
  			// Locale.US keeps a decimal point in the numbers, where some locales would write a
  			// comma.
  			mapAppUrl = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", latitude, longitude, destLatitude, destLongitude);
  		}
  		else{
  			mapAppUrl = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", destLatitude, destLongitude);
  		}
  		
  		return mapAppUrl;
  	}

}
