/*
 * These Robolectric tests open the main screen with a second, map tab enabled and check the Google
 * Map it shows: one marker per spot, the pin icons, the zoom and the legend. Tapping a marker's
 * info window either plays a free spot's voice, with the marker snippet following the player
 * state, or starts the purchase screen for a closed spot. setUp writes an empty voice file and
 * gives the shadow media player a fixed duration so that playback can start; tearDown puts the tab
 * count back to one.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
	private Context context;

	@Before
	public void twoTabs() throws Exception {
		System.setProperty("paopao.server", AppDriver.NO_SERVER);
		context = RuntimeEnvironment.getApplication();
		// A static count, so it is restored to 1 in tearDown.
		BaseApplication.FRAGMENT_COUNT = 2;
		Utils.getSharedPreference(context).edit().putString("LANG_TYPE", "kr").commit();
		// The voice of free spot 1, as a download leaves it; the media player takes any file.
		File voice = new File(Utils.getFilePath(context) + "kr/CO0001/1.mp3");
		// An empty file at the path the free spot's voice is read from for the kr language.
		voice.getParentFile().mkdirs();
		voice.createNewFile();
		// Every media source reports 60000 ms, so even the empty file can be played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void oneTab() throws Exception {
		// The static tab count goes back to 1 before the app is reset.
		BaseApplication.FRAGMENT_COUNT = 1;
		AppDriver.resetApp();
	}

	private static Marker marker(GoogleMap map, String spotNo) {
		for (Marker m : map.getMarkers()) {
			// Titles start with the spot number and a "|". The separator keeps spot "1" from
			// matching the title of spot "10".
			if (m.getTitle().startsWith(spotNo + "|")) {
				return m;
			}
		}
		throw new AssertionError("no marker for spot " + spotNo);
	}

	@Test
	public void mapTabShowsPinsLegendAndPlaysOrSellsASpotFromItsWindow() throws Exception {
		AlipayMainActivity main = AppDriver.openMain();
		assertNotNull("main screen opened", main);
		// 110 rounds let the spot list load before the map tab is opened.
		AppDriver.settle(110, 100);
		View radioMap = main.findViewById(R.id.radioMap);
		assertEquals(View.VISIBLE, radioMap.getVisibility());
		radioMap.performClick();
		AppDriver.settle(2, 100);
		// The map is the second page of the pager.
		assertEquals(1, main.mViewPager.getCurrentItem());

		SpotMapFragment fragment = main.mMapFragment;
		GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(10, map.getMarkers().size());
		// Spot 1 uses pin 1 and spot 9 uses pin 5, so the icon is picked by something other than
		// the spot number alone.
		assertEquals(R.drawable.btn_pin_1, marker(map, "1").getIcon().getResourceId());
		assertEquals(R.drawable.btn_pin_5, marker(map, "9").getIcon().getResourceId());
		assertEquals(13f, map.getCameraZoom(), 0);
		ViewGroup legend = (ViewGroup) fragment.getView().findViewById(R.id.layout_pininfo);
		assertEquals(5, legend.getChildCount());
		assertEquals("궁문", AppDriver.texts(legend).get(0));

		// Free spot 1: its window shows number, name and play; a tap plays, another stops.
		Marker free = marker(map, "1");
		// Clicking a marker builds its info window, which the asserts below read.
		map.clickMarker(free);
		View window = map.getInfoWindowView();
		assertEquals("1", AppDriver.texts(window).get(0));
		assertEquals(View.VISIBLE, window.findViewById(R.id.btn_play).getVisibility());
		map.clickInfoWindow();
		AppDriver.settle(3, 100);
		assertTrue(VoicePlayerManager.mVoicePlayer.isPlaying());
		// The snippet follows the player: PLAY while playing, STOP once a second tap stops it.
		assertEquals("PLAY", free.getSnippet());
		map.clickInfoWindow();
		AppDriver.settle(3, 100);
		assertFalse(VoicePlayerManager.mVoicePlayer.isPlaying());
		assertEquals("STOP", free.getSnippet());

		// Closed spot 2: no play button; a tap opens the purchase screen for it.
		map.clickMarker(marker(map, "2"));
		// A closed spot's window hides the play button.
		assertEquals(View.GONE, map.getInfoWindowView().findViewById(R.id.btn_play).getVisibility());
		map.clickInfoWindow();
		Intent purchase = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BaseApplication.PURCHASE_CLASS.getName(), purchase.getComponent().getClassName());
		// The purchase intent carries the tapped spot as the SPOT_ITEM extra.
		assertEquals("2", ((SpotItem) purchase.getParcelableExtra("SPOT_ITEM")).spot_no);
	}
}
