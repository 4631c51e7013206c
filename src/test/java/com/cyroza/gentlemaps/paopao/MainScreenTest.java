/*
 * These Robolectric tests drive the main spot list screen through AppDriver, against a shadowed
 * Geocoder and the app's own SQLite database. A location fix, or after ten seconds the last saved
 * position, gives the current position, and that position decides the list order. Search,
 * pull-to-refresh and the filter screen narrow the list and store their choices in shared
 * preferences, which the tests read back. Other tests check the drawer items, the favourites
 * screen and how purchases change the spot types on resume. Helpers read the visible list, the
 * filter buttons and the database so the asserts can compare plain strings.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.AddressBook.class)
public class MainScreenTest {
	/** The geocoder answers with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class AddressBook {
		/**
		 * Static, so one test's addresses would reach the next; reset clears it after each test.
		 */
		static List<Address> addresses = Collections.emptyList();

		/**
		 * Reporting the geocoder as present makes the app ask it for an address.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores the coordinates and the limit and always returns the list the test set.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	private Context context;

	@Before
	public void noServer() {
		System.setProperty("paopao.server", AppDriver.NO_SERVER);
		context = RuntimeEnvironment.getApplication();
		prefs().edit().putString("LANG_TYPE", "kr").commit();
	}

	@After
	public void reset() throws Exception {
		// Clears the shared address list before resetting the app.
		AddressBook.addresses = Collections.emptyList();
		AppDriver.resetApp();
	}

	private SharedPreferences prefs() {
		return Utils.getSharedPreference(context);
	}

	private AlipayMainActivity openMain() throws Exception {
		AlipayMainActivity main = AppDriver.openMain();
		assertNotNull("main screen opened", main);
		return main;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the spot numbers of the adapter rows between the header and footer views. For example,
	 * with 1 header, 10 spots and 1 footer, the adapter count is 12 and indexes 1 to 10 are read.
	 * A list with no adapter yet gives an empty list.
	 */
	private static List<String> spotNos(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null
				&& i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(((SpotItem) list.getAdapter().getItem(i)).getSpot_no());
		}
		return out;
	}

	/**
	 * Typing alone does not search: the search IME action has to fire, and then the screen is
	 * given 5 rounds to reload.
	 */
	private static void search(AlipayMainActivity main, String keyword) {
		EditText box = (EditText) main.findViewById(R.id.text_searchText);
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppDriver.settle(5, 100);
	}

	/**
	 * The result is cast, so if the filter tap opens any other screen the test fails with a
	 * ClassCastException.
	 */
	private static FilterActivity openFilter(AlipayMainActivity main) throws Exception {
		main.findViewById(R.id.btn_filter).performClick();
		return (FilterActivity) AppDriver.next();
	}

	/**
	 * Tapping close only finishes the filter. returnResult hands its result back to the main
	 * screen, which then settles so any reload can run.
	 */
	private static void closeFilter(FilterActivity filter, AlipayMainActivity main) {
		filter.findViewById(R.id.btn_close).performClick();
		AppDriver.returnResult(filter, main);
		AppDriver.settle(5, 100);
	}

	/** The shown radio buttons of a filter group, in order. */
	private static List<RadioButton> buttons(Activity filter, int table) {
		List<RadioButton> out = new ArrayList<RadioButton>();
		ViewGroup rows = (ViewGroup) filter.findViewById(table);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				// Hidden cells are skipped, so index 0 is always the first shown button of the
				// group.
				if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
					out.add((RadioButton) row.getChildAt(c).findViewById(R.id.radioButton));
				}
			}
		}
		return out;
	}

	/**
	 * Sends one down, three moves and one up, all at x 50. The y value goes 10, 60, 70, 700, for a
	 * total drag of 690 pixels. Every event carries the same down and event time.
	 */
	private static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		int[][] steps = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 70},
				{MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
		for (int[] step : steps) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 50, step[1], 0));
		}
	}

	/** Taps a drawer item; the class of the screen it asked for. */
	private static Class<?> menu(AlipayMainActivity main, int id) throws Exception {
		main.findViewById(id).performClick();
		// Reads the next intent started through the application, so each call checks the screen
		// asked for by its own tap.
		return Class.forName(shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	private String types() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("paopao_v1.db").getPath(), null, 0);
		// group_concat joins the types with commas, in spot number order, into one string that the
		// tests compare directly.
		Cursor c = db.rawQuery("select group_concat(type) from (select type from spot_prof order by spot_no)", null);
		c.moveToFirst();
		String types = c.getString(0);
		c.close();
		db.close();
		return types;
	}

	@Test
	public void aFixShowsTheAddressStoresThePositionAndListsFromIt() throws Exception {
		Address address = new Address(Locale.KOREA);
		address.setLocality("Seoul");
		address.setThoroughfare("Sejong-ro");
		// Every geocoder call in this test now returns this single address.
		AddressBook.addresses = Collections.singletonList(address);
		AlipayMainActivity main = openMain();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.538085);
		fix.setLongitude(127.017013);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		AppDriver.settle(20, 100); // before the 10 s fallback
		// The current-position text is the locality and the thoroughfare joined by a space.
		assertEquals("Seoul Sejong-ro", text(main, R.id.textView_currPos));
		// The position is stored as a float, so it is compared with a 1e-5 tolerance.
		assertEquals(37.538085f, prefs().getFloat("LAST_LATITUDE", 0), 1e-5);
		List<String> spots = spotNos(main);
		assertEquals(10, spots.size());
		// With this fix, spot 10 is expected to lead the list of all ten spots.
		assertEquals("10", spots.get(0));
	}

	@Test
	public void withoutAFixTheLastSavedPositionIsUsedOnlyAfterTenSeconds() throws Exception {
		// Only a saved position is given; no fix ever arrives in this test.
		prefs().edit().putFloat("LAST_LATITUDE", 37.581377f).putFloat("LAST_LONGITUDE", 126.965124f).commit();
		AlipayMainActivity main = openMain();
		// 95 rounds of 100 ms stay just under the ten seconds in the test name, so the position
		// text is still empty and the list has not loaded.
		AppDriver.settle(95, 100);
		assertEquals("", text(main, R.id.textView_currPos));
		assertTrue(spotNos(main).isEmpty());
		// Ten more rounds cross ten seconds, and the saved position is then shown as formatted
		// coordinates.
		AppDriver.settle(10, 100);
		assertEquals(context.getString(R.string.latitude_longitude, 37.581377f, 126.965124f),
				text(main, R.id.textView_currPos));
		// The order of the first four spots shows the list is sorted from the saved position.
		assertEquals(Arrays.asList("7", "3", "2", "5"), spotNos(main).subList(0, 4));
		assertEquals(37.581377f, prefs().getFloat("LAST_LATITUDE", 0), 1e-5);
	}

	@Test
	public void theSearchKeyFindsASpotNumberOrNamesAndPullingDownClearsIt() throws Exception {
		AlipayMainActivity main = openMain();
		// 110 rounds pass the ten-second fallback, so the full list has loaded before the first
		// search.
		AppDriver.settle(110, 100);
		search(main, "3");
		assertEquals(Arrays.asList("3"), spotNos(main));
		// A keyword matching a spot number is stored as the spot-number filter.
		assertEquals("3", prefs().getString("FILTER_SPOT_NO", null));
		search(main, "정전");
		assertEquals(Arrays.asList("3", "4"), spotNos(main));
		// A name search replaces the spot-number filter instead of adding to it.
		assertFalse(prefs().contains("FILTER_SPOT_NO"));
		search(main, "99");
		// No spot has number 99, so the keyword is kept as a name filter; it matches nothing and
		// shows the not-found toast.
		assertEquals("99", prefs().getString("FILTER_SPOT_NAME", null));
		assertTrue(spotNos(main).isEmpty());
		assertEquals(context.getString(R.string.data_not_found), ShadowToast.getTextOfLatestToast());
		// The clear button empties the box but does not search. The empty search that follows is
		// what drops the name filter and lists all ten spots again.
		main.findViewById(R.id.text_x).performClick();
		assertEquals("", text(main, R.id.text_searchText));
		search(main, "");
		assertEquals(10, spotNos(main).size());
		assertFalse(prefs().contains("FILTER_SPOT_NAME"));

		search(main, "4");
		// After the pull, the expectations are an empty box, no spot-number filter and the full
		// list.
		pullDown(main.findViewById(R.id.pull_refresh_list));
		AppDriver.settle(10, 100);
		assertEquals("", text(main, R.id.text_searchText));
		assertFalse(prefs().contains("FILTER_SPOT_NO"));
		assertEquals(10, spotNos(main).size());
	}

	@Test
	public void theFilterScreenSavesAtATapAndTheListReloadsOnlyWhenAFilterChanged() throws Exception {
		AlipayMainActivity main = openMain();
		AppDriver.settle(110, 100);
		main.findViewById(R.id.btn_filter).performClick();
		// A controller is kept instead of the screen itself so the test can rotate the filter
		// screen later.
		ActivityController<FilterActivity> turned = AppDriver.runUntilControlled(FilterActivity.class, 1);
		FilterActivity filter = turned.get();
		assertEquals(Arrays.asList("All", "궁문", "정전", "침전", "누각과 정자", "서재"),
				AppDriver.texts(filter.findViewById(R.id.tableLayout_filter01)));
		assertEquals(Arrays.asList("All", "500m", "1km", "3km", "5km"),
				AppDriver.texts(filter.findViewById(R.id.tableLayout_filter02)));
		assertEquals(2, buttons(filter, R.id.tableLayout_filter03).size());
		// Index 2 of the distance group is the "1km" label. Its index is saved at the tap, before
		// the screen closes.
		buttons(filter, R.id.tableLayout_filter02).get(2).performClick();
		assertEquals(2, prefs().getInt("FILTER_02", 0));
		// A turn of the device redraws the grid with the choice just made, and the list still reloads.
		Configuration land = new Configuration(filter.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The rotation can recreate the screen, so the current instance is fetched again before
		// checking the buttons.
		turned.configurationChange(land);
		filter = turned.get();
		assertTrue(buttons(filter, R.id.tableLayout_filter02).get(2).isChecked());
		assertFalse(buttons(filter, R.id.tableLayout_filter02).get(0).isChecked());
		closeFilter(filter, main);
		// With the distance filter at index 2, only spots 3, 2 and 5 remain, in that order.
		assertEquals(Arrays.asList("3", "2", "5"), spotNos(main));

		filter = openFilter(main);
		assertTrue(buttons(filter, R.id.tableLayout_filter02).get(2).isChecked());
		// Reset removes the saved distance and checks "All" again.
		filter.findViewById(R.id.btn_reset).performClick();
		assertFalse(prefs().contains("FILTER_02"));
		assertTrue(buttons(filter, R.id.tableLayout_filter02).get(0).isChecked());
		// The second of the two buttons in the third group leaves only spot 2.
		buttons(filter, R.id.tableLayout_filter03).get(1).performClick();
		closeFilter(filter, main);
		assertEquals(Arrays.asList("2"), spotNos(main));

		// The list object is kept so that assertSame can prove it was not rebuilt.
		List<SpotItem> shown = main.mDataRenderer.getList();
		closeFilter(openFilter(main), main);
		// Closing the filter with nothing changed keeps the same list instance, so the screen did
		// not reload it.
		assertSame("not reloaded", shown, main.mDataRenderer.getList());
	}

	@Test
	public void theDrawerShowsTheLoginButtonOrTheProfileAndOpensEachScreen() throws Exception {
		AlipayMainActivity main = openMain();
		shadowOf(main).clickMenuItem(android.R.id.home);
		// The drawer slides in over several frames. Each round settles and then runs
		// computeScroll, so after ten rounds it is fully open.
		for (int i = 0; i < 10; i++) {
			AppDriver.settle(1, 50);
			main.mDrawerLayout.computeScroll(); // as drawing a frame would
		}
		assertTrue(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.profileName).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.menu_sns).getVisibility());

		// menu_login is shown while no one is signed in, and its tap starts LoginActivity.
		assertEquals(LoginActivity.class, menu(main, R.id.menu_login));
		File picture = new File(context.getFilesDir(), "me.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 4×4 PNG on disk gives the stored Twitter login a picture that the drawer can decode
		// into a BitmapDrawable.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		prefs().edit().putString("LOGIN_SNS", "twitter").putString("TWITTER_PROFILE_NAME", "Minsu")
				.putString("TWITTER_PROFILE_PIC", picture.getPath()).commit();
		// Returning from the login screen makes the drawer read the login stored just before.
		shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, null);
		AppDriver.settle(5, 100);
		assertEquals("Minsu", text(main, R.id.profileName));
		assertEquals(View.GONE, main.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_sns).getVisibility());
		assertTrue(((ImageView) main.findViewById(R.id.profilePic)).getDrawable() instanceof BitmapDrawable);

		// Each tap starts one intent and menu consumes it, so every assert checks the intent of
		// its own tap.
		assertEquals(SnsSettingActivity.class, menu(main, R.id.menu_sns));
		assertEquals(LanguageActivity.class, menu(main, R.id.menu_lang));
		assertEquals(FileManageActivity.class, menu(main, R.id.menu_filemanage));
		assertEquals(BookmarkActivity.class, menu(main, R.id.menu_favorite));
		assertEquals(AlipayPurchaseActivity.class, menu(main, R.id.menu_purchase));
		assertEquals(AboutActivity.class, menu(main, R.id.menu_about));
		// The QR code item opens AboutActivity as well. The next test tells the two apart by their
		// title and text.
		assertEquals(AboutActivity.class, menu(main, R.id.menu_qrcode));
	}

	@Test
	public void aboutAndQrCodeShowTheirLayoutAndTitle() throws Exception {
		AlipayMainActivity main = openMain();
		main.findViewById(R.id.menu_about).performClick();
		Activity about = AppDriver.next();
		assertEquals(context.getString(R.string.menu_about), text(about, R.id.header_title));
		assertTrue(AppDriver.texts(about.getWindow().getDecorView()).contains(context.getString(R.string.about_text)));
		main.findViewById(R.id.menu_qrcode).performClick();
		Activity qrcode = AppDriver.next();
		assertEquals(context.getString(R.string.menu_qrcode), text(qrcode, R.id.header_title));
		assertTrue(AppDriver.texts(qrcode.getWindow().getDecorView()).contains(context.getString(R.string.qrcode_text)));
	}

	@Test
	public void favouritesListOnlyBookmarksAndTakeThePlayTimeBackFromASpot() throws Exception {
		AlipayMainActivity main = openMain();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("paopao_v1.db").getPath(), null, 0);
		// Spots 1 and 6 are marked as bookmarks directly in the database, before the favourites
		// screen opens.
		db.execSQL("update spot_prof set bookmark_ind = 'Y' where spot_no in (1, 6)");
		db.close();
		main.findViewById(R.id.menu_favorite).performClick();
		Activity favourites = AppDriver.next();
		AppDriver.settle(5, 100);
		ListView list = (ListView) favourites.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("1", "6"), spotNos(favourites));
		View row = list.getChildAt(list.getHeaderViewsCount());
		row.performClick();
		AudioListenActivity listen = (AudioListenActivity) AppDriver.next();
		// As the player tells the screen after a play today.
		listen.onDataUpdated("1", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 10:30");
		// The player reports a play dated today at 10:30.
		AppDriver.settle(5, 100);
		listen.findViewById(R.id.btn_back).performClick();
		AppDriver.returnResult(listen, favourites);
		// For a play dated today, the row is expected to show only the time, as "Read :10:30".
		assertTrue(AppDriver.texts(list.getChildAt(list.getHeaderViewsCount())).contains("Read :10:30"));
	}

	@Test
	public void onResumeSpotTypesFollowWhatIsBought() throws Exception {
		// The app is started from its intro screen. runUntilControlled then runs up to 100 rounds
		// until the main screen is current, so pause and resume can be driven through its
		// controller.
		AppDriver.launch(new Intent(context, IntroActivity.class));
		ActivityController<AlipayMainActivity> controller = AppDriver.runUntilControlled(AlipayMainActivity.class, 100);
		AppDriver.settle(110, 100);
		// With nothing bought, only spots 1 and 3 are FREE and all the others are CLOSE.
		assertEquals("FREE,CLOSE,FREE,CLOSE,CLOSE,CLOSE,CLOSE,CLOSE,CLOSE,CLOSE", types());
		List<SpotItem> shown = controller.get().mDataRenderer.getList();
		controller.pause().resume();
		AppDriver.settle(5, 100);
		// A resume with no purchase change keeps the same list instance.
		assertSame("not reloaded", shown, controller.get().mDataRenderer.getList());

		// A value stored under the item's key marks it bought. After the next resume, spots 5 and
		// 6 are expected to turn OPEN.
		prefs().edit().putString("paopao_item_co0003", "order-1").commit();
		controller.pause().resume();
		AppDriver.settle(5, 100);
		assertEquals("FREE,CLOSE,FREE,CLOSE,OPEN,OPEN,CLOSE,CLOSE,CLOSE,CLOSE", types());
		// The third row of the list is spot 5, and the reloaded list already carries its new OPEN
		// type.
		SpotItem third = controller.get().mDataRenderer.getList().get(2);
		assertEquals("5", third.getSpot_no());
		assertEquals("OPEN", third.getType());
	}
}
