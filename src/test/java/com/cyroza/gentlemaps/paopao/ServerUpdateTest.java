/*
 * Covers the database update at start-up and the voice downloads tied to the language choice,
 * against a local GuideServer. When online, the intro screen asks the server for a newer database,
 * shows an update progress popup, installs the new file while keeping each spot's type, bookmark
 * and last play time, records its name under DATABASE_NAME and deletes the old file. The language
 * screen, reached from the intro or the main menu, offers to download voices and reports the
 * outcome as a toast. setUp keeps the shadow ConnectivityManager and the starting network info so
 * a test can go offline and come back, and tearDown restores the default Locale that choosing
 * Chinese changes.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.util.HttpPaoPaoClient;
import com.cyroza.gentlemaps.paopao.util.Utils;

import guideserver.GuideServer;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest {
	private Context context;
	private GuideServer server;
	private ShadowConnectivityManager net;
	private NetworkInfo online;
	private Locale locale;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Saved because choosing Chinese sets the default Locale, which would otherwise leak into
		// later tests.
		locale = Locale.getDefault();
		server = AppDriver.startServer();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so a test that cleared the network can restore the same active network.
		online = cm.getActiveNetworkInfo();
		net = shadowOf(cm);
	}

	@After
	public void stopServer() throws Exception {
		AppDriver.resetApp();
		AppDriver.stopServer(server);
		Locale.setDefault(locale);
	}

	@Test
	public void offlineRunSkipsTheCheckCancelStillGoesOnAndALaterRunUpdatesKeepingSpotState() throws Exception {
		net.setActiveNetworkInfo(null);
		LanguageActivity language = intro(LanguageActivity.class);
		// the server holds paopao_v2.db, but without network nothing was asked
		assertEquals("paopao_v1.db", prefs().getString("DATABASE_NAME", null));
		// Cancel on the download offer still leads to the main screen and keeps the chosen
		// language.
		choose(language, R.id.radio_ko).findViewById(R.id.btn_cancel).performClick();
		assertNotNull("cancel still opens the main screen", AppDriver.runUntil(AlipayMainActivity.class, 20));
		assertEquals("kr", prefs().getString("LANG_TYPE", null));

		SQLiteDatabase v1 = SQLiteDatabase.openDatabase(context.getDatabasePath("paopao_v1.db").getPath(), null, 0);
		// Spot 2 is changed in the old database on the device, so the update below can be checked
		// for carrying those values over.
		v1.execSQL("update spot_prof set type = 'OPEN', bookmark_ind = 'Y', last_playtime = ? where spot_no = 2",
				new Object[] {"2024-05-01 10:20:30"});
		v1.close();
		net.setActiveNetworkInfo(online);
		// Reset so that the first shown dialog afterwards is the update progress popup.
		ShadowDialog.reset();
		// checked before the main screen opens, which sets types to what is bought
		Activity intro = AppDriver.launch(new Intent(context, IntroActivity.class));
		// Up to 100 steps of 100 ms for the intro to finish with the update.
		for (int i = 0; i < 100 && !intro.isFinishing(); i++) {
			AppDriver.settle(1, 100);
		}
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertEquals(context.getString(R.string.updating_message), text(progress, R.id.title));
		assertEquals("100%", text(progress, R.id.percent));
		assertFalse(progress.isShowing());

		assertEquals("paopao_v2.db", prefs().getString("DATABASE_NAME", null));
		// The old database file is deleted once the new one is in use.
		assertFalse(context.getDatabasePath("paopao_v1.db").exists());
		SQLiteDatabase v2 = SQLiteDatabase.openDatabase(context.getDatabasePath("paopao_v2.db").getPath(), null, 0);
		Cursor c = v2.rawQuery("select type, bookmark_ind, last_playtime from spot_prof where spot_no in (1, 2) order by spot_no", null);
		assertTrue(c.moveToNext());
		assertEquals("FREE|N|", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		assertTrue(c.moveToNext());
		// Spot 2's opened type, bookmark and last play time from the old database are carried into
		// the new one.
		assertEquals("OPEN|Y|2024-05-01 10:20:30", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		c.close();
		v2.close();
		assertNotNull("a later run opens the main screen", AppDriver.runUntil(AlipayMainActivity.class, 5));
		// nothing newer on the server now: straight on
		assertNotNull(intro(AlipayMainActivity.class));
		assertEquals("paopao_v2.db", prefs().getString("DATABASE_NAME", null));
	}

	@Test
	public void koreanFromTheIntroDownloadsTheFreeVoicesAndChineseFromTheMenuRestartsTheMainScreen() throws Exception {
		LanguageActivity language = intro(LanguageActivity.class);
		// OK on the Korean offer downloads the free voices: CO0001/1 and CO0002/3 arrive, CO0001/2
		// is not fetched.
		choose(language, R.id.radio_ko).findViewById(R.id.btn_ok).performClick();
		AlipayMainActivity main = AppDriver.runUntil(AlipayMainActivity.class, 50);
		assertNotNull(main);
		assertEquals("kr", prefs().getString("LANG_TYPE", null));
		assertEquals(context.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(voice("kr", "CO0001", "1").length() > 0);
		assertTrue(voice("kr", "CO0002", "3").length() > 0);
		assertFalse(voice("kr", "CO0001", "2").exists());

		// Choosing Chinese from the menu downloads into the ch folder, switches the language and
		// the Locale, and finishes the main screen, which then opens again.
		assertEquals(context.getString(R.string.download_completed), fromMenu(main, R.id.radio_zh));
		assertTrue(voice("ch", "CO0002", "3").length() > 0);
		assertEquals("ch", prefs().getString("LANG_TYPE", null));
		assertEquals(Locale.CHINA, Locale.getDefault());
		assertTrue("the main screen restarts", main.isFinishing());
		assertNotNull(AppDriver.runUntil(AlipayMainActivity.class, 5));
	}

	@Test
	public void aRefusalBecomesTheAppsMessageAndNoConnectionTheNoInternetOne() throws Exception {
		// A purchase key holding a receipt makes the download request the bought category's voices
		// too.
		prefs().edit().putString("LANG_TYPE", "kr").putString("paopao_item_co0003", "{\"receipt\":1}").commit();
		AlipayMainActivity main = intro(AlipayMainActivity.class);
		// the server refuses the bought category's receipt with the error header response_8
		assertEquals(context.getString(R.string.response_8), fromMenu(main, R.id.radio_zh));
		AlipayMainActivity restarted = AppDriver.runUntil(AlipayMainActivity.class, 5);
		// a closed port: the connection is refused
		System.setProperty("paopao.server", AppDriver.NO_SERVER);
		// The property stays for the rest of this test, so the next menu choice fails with the
		// no-internet message.
		assertEquals(context.getString(R.string.wor_msg_no_internet_connection), fromMenu(restarted, R.id.radio_ko));
	}

	@Test
	public void aBoughtCategoryOnTheDeviceStillOffersTheMissingFreeVoices() throws Exception {
		prefs().edit().putString("LANG_TYPE", "kr").putString("paopao_item_co0003", "{\"receipt\":1}").commit();
		for (String spot : new String[] {"5", "6"}) {
			// Empty files for both CO0003 spots in the ch folder; the offer still downloads the
			// free CO0002/3 voice that is missing.
			voice("ch", "CO0003", spot).getParentFile().mkdirs();
			voice("ch", "CO0003", spot).createNewFile();
		}
		AlipayMainActivity main = intro(AlipayMainActivity.class);
		assertEquals(context.getString(R.string.download_completed), fromMenu(main, R.id.radio_zh));
		assertTrue(voice("ch", "CO0002", "3").length() > 0);
	}

	@Test
	public void anInterruptedVoiceDownloadIsNotTakenForTheWholeVoiceAndTheNextOneCompletesIt() throws Exception {
		SpotItem spot = new SpotItem();
		spot.spot_no = "3";
		spot.cate01_code = "CO0002";
		spot.type = "FREE";
		HttpPaoPaoClient client = new HttpPaoPaoClient(context);
		// Starts as true so that a false afterwards can only come from download() returning false.
		boolean[] done = {true};
		Thread interrupted = new Thread(() -> {
			// The thread interrupts itself before the download starts.
			Thread.currentThread().interrupt();
			try {
				done[0] = client.download(spot, null, "kr");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		interrupted.start();
		interrupted.join();
		assertFalse(done[0]);
		// The interrupted attempt leaves no voice file behind.
		assertFalse(voice("kr", "CO0002", "3").exists());
		assertTrue(client.download(spot, null, "kr"));
		// The second attempt writes the whole file, byte for byte as long as the server's source.
		assertEquals(new File("stubs/guideserver/data/voice/kr/CO0002/3.mp3").length(), voice("kr", "CO0002", "3").length());
	}

	private SharedPreferences prefs() {
		return Utils.getSharedPreference(context);
	}

	private File voice(String lang, String category, String spot) {
		// VoiceData builds the on-device voice path from language, category and spot.
		return new File(new VoiceData(context, lang, category, spot).getVoice());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private <T extends Activity> T intro(Class<T> target) throws Exception {
		AppDriver.launch(new Intent(context, IntroActivity.class));
		return AppDriver.runUntil(target, 100);
	}

	/** Taps the language's radio button; returns the download offer it shows. */
	private static Dialog choose(LanguageActivity language, int radio) {
		language.findViewById(radio).performClick();
		// Two steps of 100 ms for the offer dialog, which must be showing.
		AppDriver.settle(2, 100);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		return offer;
	}

	/** Opens the language screen from the menu, takes the offer, hands the result back to main; the toast. */
	private String fromMenu(Activity main, int radio) throws Exception {
		main.findViewById(R.id.menu_lang).performClick();
		// The intent the main screen's menu click started, read from the application shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		LanguageActivity language = (LanguageActivity) AppDriver.launch(intent);
		// Reset so the toast returned is the one from this language change.
		ShadowToast.reset();
		choose(language, radio).findViewById(R.id.btn_ok).performClick();
		// Up to 10 s for the language screen to finish.
		for (int i = 0; i < 100 && !language.isFinishing(); i++) {
			AppDriver.settle(1, 100);
		}
		assertTrue(language.isFinishing());
		// Passes the language screen's result code back to main as the result of the same intent.
		shadowOf(main).receiveResult(intent, shadowOf(language).getResultCode(), null);
		return ShadowToast.getTextOfLatestToast();
	}
}
