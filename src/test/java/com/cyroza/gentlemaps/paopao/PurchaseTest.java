/*
 * Drives the purchase screen of the running app under Robolectric against a local GuideServer that
 * serves the bundled spot database, checking price labels, the unpaid and paid answers from Pay,
 * pack downloads and their progress popup, coupon entry and the exit without a network. Each test
 * starts from the main screen that setUp opens with the language set to kr. tearDown clears the
 * paid flag, stops the server and resets the app, so purchases, files and spot types never carry
 * into the next test. Spot states are read straight from the spot_prof table through DBAdapter,
 * and purchases are SharedPreferences keys such as paopao_item_co0001.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.Pay;
import com.cyroza.gentlemaps.paopao.data.Purchase;
import com.cyroza.gentlemaps.paopao.data.SkuDetails;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.db.PurchaseDataUpdate;
import com.cyroza.gentlemaps.paopao.util.Utils;

import guideserver.GuideServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen, the payment stand-in, pack downloads and coupons. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private Context context;
	private SharedPreferences prefs;
	private GuideServer server;
	/**
	 * Main screen opened in setUp; every test reaches the purchase screen from it, through the
	 * drawer or an intent.
	 */
	private Activity main;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = AppDriver.startServer();
		server.setDatabase(new File("src/main/assets/db/paopao_v1.db")); // the version is current
		prefs = Utils.getSharedPreference(context);
		// Written before openMain so the screen opened next already sees the kr language, which
		// the kr folder in voice() also assumes.
		prefs.edit().putString("LANG_TYPE", "kr").commit();
		main = AppDriver.openMain();
	}

	@After
	public void tearDown() throws Exception {
		// The paid answer is set through a static call, so it is cleared here or a later test
		// would start already paid.
		Pay.setPaidForTest(false);
		AppDriver.stopServer(server);
		AppDriver.resetApp();
	}

	private Activity openFromDrawer() throws Exception {
		main.findViewById(R.id.menu_purchase).performClick();
		// AppDriver.next() hands back the activity the drawer click started, then 10 steps of 100
		// ms let it load its items.
		Activity purchase = AppDriver.next();
		AppDriver.settle(10, 100);
		return purchase;
	}

	private static TextView button(Activity purchase, int item) {
		// Every item row holds a view with the id textView_inappPrice, so the search is scoped to
		// the row first; that one view shows either the price or Download or Downloaded.
		return (TextView) purchase.findViewById(item).findViewById(R.id.textView_inappPrice);
	}

	private static String label(Activity purchase, int item) {
		return button(purchase, item).getText().toString();
	}

	private void tap(Activity purchase, int item) {
		button(purchase, item).performClick();
		// 2 s of clock so the payment answer, the server round trip and the resulting toast all
		// land before the caller asserts.
		AppDriver.settle(20, 100);
	}

	/** Taps a pack's download, confirms, and returns the percentage the progress popup showed last. */
	private String download(Activity purchase, int item) {
		tap(purchase, item);
		// OK on the latest dialog confirms the download offer that the tap opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		AppDriver.settle(30, 100);
		String percent = null;
		// Every shown dialog is scanned and the last one that has a percent view wins; the result
		// stays null if no progress popup was shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.percent) != null) {
				percent = ((TextView) dialog.findViewById(R.id.percent)).getText().toString();
			}
		}
		return percent;
	}

	private String type(String spotNo) {
		DBAdapter db = new DBAdapter(context);
		db.open();
		// Reads one spot's type column; the spot is expected to exist, since only the first row is
		// read.
		Cursor cr = db.query("select type from spot_prof where spot_no = ?", new String[] { spotNo });
		cr.moveToNext();
		String type = cr.getString(0);
		db.closeCursor(cr);
		db.close();
		return type;
	}

	private File voice(String category, String spotNo) {
		// Voice files sit under the app file path as kr/<category>/<spot>.mp3, for example
		// kr/CO0001/1.mp3.
		return new File(Utils.getFilePath(context) + "kr/" + category + "/" + spotNo + ".mp3");
	}

	@Test
	public void buyDownloadAndCouponFromTheDrawer() throws Exception {
		Activity purchase = openFromDrawer();
		List<String> texts = AppDriver.texts(purchase.findViewById(R.id.scrollView1));
		assertTrue(texts.toString(), texts.contains("All spots (10 spots)") && texts.contains("Category 1 (2 spots)"));
		assertEquals("$9.99", label(purchase, R.id.item_fullVer));
		assertEquals("$2.99", label(purchase, R.id.item_01));
		assertEquals("Download", label(purchase, R.id.item_free));

		tap(purchase, R.id.item_01); // the payment stand-in answers unpaid
		assertEquals("The purchase failed.", ShadowToast.getTextOfLatestToast());
		assertEquals("$2.99", label(purchase, R.id.item_01));
		// An unpaid answer leaves spot 2 closed and writes no purchase key.
		assertEquals("CLOSE", type("2"));
		assertFalse(prefs.contains("paopao_item_co0001"));

		Pay.setPaidForTest(true);
		tap(purchase, R.id.item_01);
		assertTrue(ShadowToast.showedToast("This item has not been purchased.")); // the server's purchase check
		// After a paid answer the purchase key for co0001 is stored and spot 2 opens, while spot 4
		// stays closed and the row offers its download.
		assertTrue(prefs.contains("paopao_item_co0001"));
		assertEquals("OPEN", type("2"));
		assertEquals("CLOSE", type("4"));
		assertEquals("Download", label(purchase, R.id.item_01));

		// spot 1 downloads, the server refuses the receipt for spot 2
		assertEquals("50%", download(purchase, R.id.item_01));
		assertEquals("This item has not been purchased.", ShadowToast.getTextOfLatestToast());
		assertTrue(voice("CO0001", "1").isFile());
		assertFalse(voice("CO0001", "2").exists());
		assertEquals("Download", label(purchase, R.id.item_01));

		// The free pack reaches 100% and its row switches to Downloaded.
		assertEquals("100%", download(purchase, R.id.item_free));
		assertEquals("Download completed.", ShadowToast.getTextOfLatestToast());
		assertTrue(voice("CO0002", "3").isFile());
		assertEquals("Downloaded", label(purchase, R.id.item_free));

		// An empty coupon field is rejected before anything else; a non-empty code that is not
		// accepted gets its own message.
		tap(purchase, R.id.item_coupon);
		assertEquals("Please enter a coupon.", ShadowToast.getTextOfLatestToast());
		((EditText) purchase.findViewById(R.id.editText_coupon)).setText("ABC-123");
		tap(purchase, R.id.item_coupon);
		assertEquals("This coupon is not valid.", ShadowToast.getTextOfLatestToast());

		purchase.findViewById(R.id.btn_back).performClick();
		// Back finishes the screen with RESULT_OK.
		assertTrue(purchase.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
	}

	@Test
	public void itemsFollowThePurchasesTheFilesOnTheDeviceAndTheSpot() throws Exception {
		// One bought category plus files on the device: co0002 is bought, and the files make the
		// free pack and item_02 show Downloaded while item_01, with one file but no purchase,
		// keeps its price.
		prefs.edit().putString("paopao_item_co0002", "order-2").commit();
		for (File file : new File[] { voice("CO0001", "1"), voice("CO0002", "3"), voice("CO0002", "4") }) {
			file.getParentFile().mkdirs();
			assertTrue(file.createNewFile());
		}
		AppDriver.settle(110, 100); // the list fills after the no-fix fallback
		ListView list = (ListView) main.findViewById(android.R.id.list);
		SpotItem spot = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// The last list entry that is a SpotItem with spot_no 5 is kept; spot stays null if
			// the list has none.
			if (item instanceof SpotItem && ((SpotItem) item).spot_no.equals("5")) {
				spot = (SpotItem) item;
			}
		}
		// opened from a closed spot, as the list does it
		Intent intent = new Intent(main, BaseApplication.PURCHASE_CLASS);
		// The spot travels as the SPOT_ITEM extra, which adds the current-spot row showing its
		// name and category.
		intent.putExtra("SPOT_ITEM", spot);
		Activity purchase = AppDriver.launch(intent);
		AppDriver.settle(10, 100);
		assertEquals("$9.99", label(purchase, R.id.item_fullVer));
		assertEquals("Downloaded", label(purchase, R.id.item_free));
		assertEquals("$2.99", label(purchase, R.id.item_01));
		assertEquals("Downloaded", label(purchase, R.id.item_02));
		assertEquals(spot.spot_name, ((TextView) purchase.findViewById(R.id.textView_currSpot)).getText().toString());
		// Spot 5's category is shown in its own row with the category price.
		assertEquals("[Category 3 (2 spots), $2.99]", AppDriver.texts(purchase.findViewById(R.id.item_currSpot)).toString());

		Pay.setPaidForTest(true);
		// Buying from the current-spot row updates both that row and item_03 to Download and opens
		// spot 5.
		tap(purchase, R.id.item_currSpot);
		assertEquals("Download", label(purchase, R.id.item_currSpot));
		assertEquals("Download", label(purchase, R.id.item_03));
		assertEquals("OPEN", type("5"));

		// The all-spots key switches every row to Download except item_02, whose files are already
		// present.
		prefs.edit().putString("paopao_item_all", "order-all").commit();
		purchase = openFromDrawer();
		// Opened from the drawer there is no SPOT_ITEM, so the current-spot section is hidden.
		assertEquals(View.GONE, purchase.findViewById(R.id.layout_currSpot).getVisibility());
		assertEquals("Download", label(purchase, R.id.item_fullVer));
		assertEquals("Download", label(purchase, R.id.item_01));
		assertEquals("Downloaded", label(purchase, R.id.item_02));
		assertEquals("Download", label(purchase, R.id.item_05));
	}

	@Test
	public void purchaseDataUpdateOpensWhatIsBoughtAndClosesTheRest() {
		List<SkuDetails> skus = new ArrayList<SkuDetails>();
		List<Purchase> purchases = new ArrayList<Purchase>();
		// queryInventory fills both lists in place; checkAll then reads them together with the
		// purchase keys in the preferences.
		AlipayPurchaseActivity.queryInventory(context, skus, purchases);
		prefs.edit().putString("paopao_item_co0003", "order-3").commit();
		// checkAll returns true when it changed a type, so a second call with nothing new returns
		// false.
		assertTrue(PurchaseDataUpdate.checkAll(context, skus, purchases));
		assertEquals("OPEN", type("6"));
		assertEquals("CLOSE", type("7"));
		assertFalse("nothing left to change", PurchaseDataUpdate.checkAll(context, skus, purchases));

		// Removing co0003 and adding co0004 closes spot 6 and opens spot 7 in one pass.
		prefs.edit().remove("paopao_item_co0003").putString("paopao_item_co0004", "order-4").commit();
		assertTrue(PurchaseDataUpdate.checkAll(context, skus, purchases));
		assertEquals("CLOSE", type("6"));
		assertEquals("OPEN", type("7"));

		prefs.edit().putString("paopao_item_all", "order-all").commit();
		assertTrue(PurchaseDataUpdate.checkAll(context, skus, purchases));
		for (String spotNo : new String[] { "2", "4", "5", "6", "8", "9", "10" }) {
			assertEquals(spotNo, "OPEN", type(spotNo));
		}
		// The all-spots purchase opens the listed spots but leaves spot 1 as FREE.
		assertEquals("FREE", type("1"));
	}

	@Test
	public void withoutANetworkTheScreenToastsAndCloses() throws Exception {
		// With no active network the check runs as the screen starts, so the toast, the finish and
		// RESULT_CANCELED are asserted without letting the clock run.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.menu_purchase).performClick();
		Activity purchase = AppDriver.next();
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		assertTrue(purchase.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
	}
}
