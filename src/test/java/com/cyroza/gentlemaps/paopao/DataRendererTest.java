/*
 * Tests which spots DataRenderer returns for the filter values saved in preferences, and for a
 * distance limit around a position. Each test starts from the bundled database that
 * DBVersionManager copies, with Korean chosen and a saved last position. load runs one query
 * through a handler on the main looper and returns the spot numbers in the renderer's order.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyroza.gentlemaps.paopao.data.DataRenderer;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.db.DBVersionManager;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The spot query DataRenderer builds from the saved filters, and its distance limit. */
@RunWith(RobolectricTestRunner.class)
public class DataRendererTest {
	private Context context;
	private SharedPreferences prefs;
	/**
	 * The what of the last message the renderer sent; load resets it to 0 before each query.
	 */
	private int lastMessage;

	@Before
	public void seedDatabase() throws Exception {
		context = RuntimeEnvironment.getApplication();
		new DBVersionManager(context).copyDB();
		prefs = Utils.getSharedPreference(context);
		prefs.edit().putString("LANG_TYPE", "kr")
				.putFloat("LAST_LATITUDE", 37.575982f).putFloat("LAST_LONGITUDE", 126.976917f).commit();
	}

	private List<String> load(boolean bookmarksOnly, Location location) {
		lastMessage = 0;
		DataRenderer renderer = new DataRenderer(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				lastMessage = msg.what;
			}
		});
		renderer.getData(bookmarksOnly, location);
		// Pumps the looper in 10 ms steps, at most 100 times, until a message of 8 or more
		// arrives. The tests expect 8 after a non-empty result and 9 after an empty one.
		for (int i = 0; i < 100 && lastMessage < 8; i++) {
			AppDriver.settle(1, 10);
		}
		List<String> out = new ArrayList<String>();
		for (SpotItem item : renderer.getList()) {
			out.add(item.getSpot_no());
		}
		renderer.close();
		return out;
	}

	@Test
	public void eachFilterNarrowsTheQueryAndBookmarksOnlyIgnoreThem() throws Exception {
		prefs.edit().putInt("FILTER_01", 3).commit();
		assertEquals(Arrays.asList("5", "6"), load(false, null));
		prefs.edit().putInt("FILTER_01", 1).putInt("FILTER_03", 1).commit();
		assertEquals(Arrays.asList("2"), load(false, null));
		// The filters add up: FILTER_01 and FILTER_03 still apply, so adding the spot number as
		// well leaves no match.
		prefs.edit().putString("FILTER_SPOT_NO", "3").commit();
		assertEquals(Arrays.asList(), load(false, null));
		assertEquals(9, lastMessage);

		// Flag 0 is OPEN_READWRITE. The bookmark is set directly in the table the renderer reads.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("paopao_v1.db").getPath(), null, 0);
		db.execSQL("update spot_prof set bookmark_ind = 'Y' where spot_no = 9");
		db.close();
		// All three filters are still saved, and the last filtered query returned nothing, yet
		// bookmark-only mode returns spot 9.
		assertEquals(Arrays.asList("9"), load(true, null));
		assertEquals(8, lastMessage);
	}

	@Test
	public void theDistanceLimitKeepsOnlySpotsWithinItFromThePosition() throws Exception {
		prefs.edit().putInt("FILTER_02", 1).commit();
		assertEquals(Arrays.asList("3", "2"), load(false, null));
		prefs.edit().putInt("FILTER_02", 4).commit();
		assertEquals(Arrays.asList("3", "2", "5", "7", "1", "9", "4", "8"), load(false, null));
		Location farEast = new Location("");
		farEast.setLatitude(37.538085);
		farEast.setLongitude(127.017013);
		// A passed location replaces the saved one as the centre, which changes both which spots
		// come back and their order.
		assertEquals(Arrays.asList("10", "6", "1"), load(false, farEast));
		prefs.edit().remove("LAST_LATITUDE").remove("LAST_LONGITUDE").commit();
		// With no passed or saved position, no distance limit applies and all 10 spots come back.
		assertEquals(10, load(false, null).size());
	}
}
