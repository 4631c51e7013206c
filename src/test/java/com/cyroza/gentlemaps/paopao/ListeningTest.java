/*
 * End-to-end Robolectric tests of listening. They cover playing from rows of the main list and
 * from the spot detail screen, and what gets saved: the last played spot, play times and
 * bookmarks. They also check the result the detail screen returns to the list, and how the shared
 * voice player reacts to audio focus. setUp points the app at a server address where nothing
 * listens, chooses Korean, and makes every media source last 90 s. After each test
 * AppDriver.resetApp drops the shared player, so the next test builds its own. Voice files are
 * written with putVoice before the main screen opens, because a spot without its file leads to the
 * purchase screen instead.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayer;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** Playing from the list, the spot detail screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
	private Context context;

	@Before
	public void setUp() {
		System.setProperty("paopao.server", AppDriver.NO_SERVER);
		context = RuntimeEnvironment.getApplication();
		Utils.getSharedPreference(context).edit().putString("LANG_TYPE", "kr").commit();
		// The audio device: the app hands the player the voice file by descriptor, so the shadow
		// gets its media info from a provider (90 s) rather than keyed by path.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(90000, 0));
	}

	@After
	public void resetApp() throws Exception {
		AppDriver.resetApp();
	}

	private void putVoice(String cate, String spot) throws Exception {
		// Uses the same layout the app plays from: the folder from Utils.getFilePath, then
		// language, category and spot number, for example kr/CO0002/3.mp3.
		File file = new File(Utils.getFilePath(context) + "kr/" + cate + "/" + spot + ".mp3");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
		out.close();
	}

	private AlipayMainActivity startMain() throws Exception {
		// openMain follows the intro until the main screen starts. The two settles then advance 11
		// s and 2 s of looper time, so work the main screen schedules has run before the tests
		// look at rows.
		AlipayMainActivity main = AppDriver.openMain();
		assertNotNull("main screen opened", main);
		AppDriver.settle(11, 1000);
		AppDriver.settle(20, 100);
		return main;
	}

	private View row(Activity main, String spotNo) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Searches the adapter rather than the child views, because a ListView only has views for
		// the rows on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SpotItem && ((SpotItem) item).spot_no.equals(spotNo)) {
				// Scrolling to the item and settling makes its view exist. The child index is the
				// adapter position minus the first visible position.
				list.setSelection(i);
				AppDriver.settle(2, 50);
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		// Null when no row holds that spot number; holder then fails on getTag.
		return null;
	}

	private String playTime(String spotNo) {
		return column("last_playtime", spotNo);
	}

	private String column(String name, String spotNo) {
		DBAdapter db = new DBAdapter(context);
		db.open();
		Cursor cursor = db.query("select " + name + " from spot_prof where spot_no = ?", new String[] {spotNo});
		// Reads the first matching row. The spot must exist, because getString on a cursor with no
		// current row throws.
		cursor.moveToNext();
		String time = cursor.getString(0);
		db.closeCursor(cursor);
		db.close();
		return time;
	}

	/** Spot numbers of the rows on screen whose play button shows playing. */
	private String playingRows(Activity main) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof SpotItemHolder && ((SpotItemHolder) tag).btn_play.isPlaying()) {
				// Concatenates spot numbers, so "3" means only row 3 shows playing and "" means no
				// row does.
				out.append(((SpotItemHolder) tag).textView_spotNo.getText());
			}
		}
		return out.toString();
	}

	private SpotItemHolder holder(Activity main, String spotNo) {
		return (SpotItemHolder) row(main, spotNo).getTag();
	}

	@Test
	public void j8RowPlayButtonPlaysSavesThePlayTimeOrLeadsToPurchase() throws Exception {
		putVoice("CO0002", "3");
		AlipayMainActivity main = startMain();
		PlayButton top = (PlayButton) main.findViewById(R.id.btn_topplay);
		// In a fresh app with no last played spot, the header play button is hidden.
		assertEquals(View.GONE, top.getVisibility());

		// Spot 1 is free, but its voice is not on the device: the dialog's OK opens the purchase screen.
		holder(main, "1").btn_play.performClick();
		// The latest dialog is the one the row tap opened. Its OK button sends the spot on to the
		// purchase screen as a parcelable extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Intent purchase = shadowOf(main).getNextStartedActivity();
		assertEquals(AlipayPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
		assertEquals("1", ((SpotItem) purchase.getParcelableExtra("SPOT_ITEM")).spot_no);

		holder(main, "3").btn_play.performClick();
		// One second of looper time lets playback start and the row, the header and the database
		// update.
		AppDriver.settle(10, 100);
		assertTrue(VoicePlayerManager.mVoicePlayer.isPlaying());
		assertEquals("3", playingRows(main));
		assertEquals(View.VISIBLE, top.getVisibility());
		assertTrue(top.isPlaying());
		// Starting playback saves the spot and its category, which is what lets the header button
		// play the spot again after a restart, as j9 checks.
		assertEquals("3", Utils.getSharedPreference(context).getString("LAST_PLAY_SPOT", null));
		assertEquals("CO0002", Utils.getSharedPreference(context).getString("LAST_PLAY_CATEGORY", null));
		String time = playTime("3");
		// last_playtime starts with today's date. The part from index 11, the time, is what the
		// row shows after "Read :".
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), time.substring(0, 10));
		assertEquals("Read :" + time.substring(11), holder(main, "3").textView_lastPlaytime.getText().toString());

		// The header button pauses and resumes the same voice, and the row's button follows it.
		top.performClick();
		AppDriver.settle(3, 100);
		assertFalse(VoicePlayerManager.mVoicePlayer.isPlaying());
		assertFalse(top.isPlaying());
		assertEquals("", playingRows(main));
		top.performClick();
		AppDriver.settle(3, 100);
		assertTrue(VoicePlayerManager.mVoicePlayer.isPlaying());
		assertTrue(top.isPlaying());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void j9DetailScreenPlaysStarsMapsAndReturnsThePlayTime() throws Exception {
		putVoice("CO0002", "3");
		AlipayMainActivity main = startMain();

		row(main, "2").performClick(); // a closed spot
		ShadowActivity.IntentForResult closed = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AlipayPurchaseActivity.class.getName(), closed.intent.getComponent().getClassName());
		// A closed spot opens purchase with request code 5. An open spot opens the detail screen
		// with code 2, as checked below.
		assertEquals(5, closed.requestCode);

		row(main, "3").performClick();
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2, open.requestCode);
		SpotItem item = open.intent.getParcelableExtra("SPOT_ITEM");
		Activity detail = AppDriver.launch(open.intent);
		AppDriver.settle(5, 100);
		assertEquals("MAP 1 - B1", text(detail, R.id.textView_mapinfo));
		// Hidden while this spot has no play time on this screen.
		assertEquals(View.GONE, detail.findViewById(R.id.textView_lastPlaytime).getVisibility());
		assertEquals("100m", text(detail, R.id.textView_distance));
		assertEquals("3", text(detail, R.id.textView_spotNo));
		assertEquals(item.cate01_name + item.spot_name + item.cate02_name + item.storytelling, text(detail, R.id.textView_cate01)
				+ text(detail, R.id.textView_spotName) + text(detail, R.id.textView_cate02) + text(detail, R.id.textView_description));
		assertTrue(item.storytelling.length() > 0);
		ImageView icon = (ImageView) detail.findViewById(R.id.imageView_icon);
		// Compares the resource the icon drawable was created from, not its pixels.
		assertEquals(R.drawable.ico_ic002, shadowOf(icon.getDrawable()).getCreatedFromResId());

		PlayButton play = (PlayButton) detail.findViewById(R.id.btn_play);
		SeekBar seek = (SeekBar) detail.findViewById(R.id.seekBar);
		play.performClick();
		AppDriver.settle(30, 100);
		assertTrue(play.isPlaying());
		// The seek bar's maximum is the 90000 ms duration set in setUp, which the time format
		// shows as "01:30".
		assertEquals(90000, seek.getMax());
		assertTrue(seek.getProgress() > 0);
		assertEquals("01:30", text(detail, R.id.textView_total));
		// Three seconds of looper time in 100 ms steps puts playback between one and three
		// seconds.
		assertTrue(text(detail, R.id.textView_progress).matches("00:0[1-3]"));
		String time = playTime("3");
		assertEquals("Read :" + time.substring(11), text(detail, R.id.textView_lastPlaytime));
		play.performClick();
		// Progress is read right after the pause click, and the ten steps that follow must not
		// move it.
		int paused = seek.getProgress();
		AppDriver.settle(10, 100);
		assertFalse(play.isPlaying());
		assertFalse(VoicePlayerManager.mVoicePlayer.isPlaying());
		assertEquals(paused, seek.getProgress());

		detail.findViewById(R.id.btn_favorites).performClick();
		AppDriver.settle(2, 100);
		assertEquals(context.getString(R.string.favorite_on), ShadowToast.getTextOfLatestToast());
		assertEquals("Y", column("bookmark_ind", "3"));

		detail.findViewById(R.id.btn_map).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The URL starts at the saved position (saddr) and ends at the spot (daddr). Only the
		// first five decimals are fixed; the sixth may vary.
		assertTrue(map.getDataString(), map.getDataString()
				.matches("http://maps\\.google\\.com/maps\\?saddr=37\\.57598\\d,126\\.97691\\d&daddr=37\\.57686\\d,126\\.97711\\d"));

		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(time, result.getStringExtra("LAST_PLAY_TIME"));
		// The detail screen returns the saved play time and the list position it was opened from,
		// here 0.
		assertEquals(0, result.getIntExtra("LIST_POSITION", -1));
		// The result is handed over with the same intent the detail screen was opened with, which
		// lets the list match it to request code 2.
		shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, result);
		AppDriver.settle(3, 100);
		assertEquals("Read :" + time.substring(11), holder(main, "3").textView_lastPlaytime.getText().toString());

		// The next visit shows the star again; a tap takes it off.
		row(main, "3").performClick();
		detail = AppDriver.launch(shadowOf(main).getNextStartedActivityForResult().intent);
		AppDriver.settle(5, 100);
		assertTrue(detail.findViewById(R.id.btn_favorites).isSelected());
		detail.findViewById(R.id.btn_favorites).performClick();
		AppDriver.settle(2, 100);
		assertEquals(context.getString(R.string.favorite_off), ShadowToast.getTextOfLatestToast());
		assertEquals("N", column("bookmark_ind", "3"));

		// A restart of the app: the header play button plays the last played spot again.
		AppDriver.resetApp();
		main = startMain();
		PlayButton top = (PlayButton) main.findViewById(R.id.btn_topplay);
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		AppDriver.settle(3, 100);
		assertTrue(VoicePlayerManager.mVoicePlayer.isPlaying());
		assertEquals("3", VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo());
	}

	@Test
	public void playingAnotherRowStopsTheFirst() throws Exception {
		putVoice("CO0001", "1");
		putVoice("CO0002", "3");
		AlipayMainActivity main = startMain();
		holder(main, "3").btn_play.performClick();
		AppDriver.settle(5, 100);
		holder(main, "1").btn_play.performClick();
		AppDriver.settle(5, 100);
		// There is one shared player, so starting spot 1 replaces spot 3 in it and only row 1
		// still shows playing.
		assertEquals("1", VoicePlayerManager.mVoicePlayer.getVoiceData().getSpotNo());
		assertEquals("1", playingRows(main));
		assertFalse(holder(main, "3").btn_play.isPlaying());
	}

	@Test
	public void aSpotPlayedJustBeforeAnotherKeepsItsOwnPlayTime() throws Exception {
		putVoice("CO0001", "1");
		putVoice("CO0002", "3");
		AlipayMainActivity main = startMain();
		synchronized (context) { // the play-time saves wait until both spots have started
			holder(main, "3").btn_play.performClick();
			AppDriver.settle(3, 100);
			holder(main, "1").btn_play.performClick();
			AppDriver.settle(3, 100);
		}
		// Once the lock is released, both saves can run, and each spot must then have its own play
		// time.
		AppDriver.settle(5, 100);
		assertNotNull(playTime("3"));
		assertNotNull(playTime("1"));
	}

	@Test
	public void aFocusRegainRestoresTheVolumeAndResumesNoClearedOrReleasedPlayer() throws Exception {
		putVoice("CO0002", "3");
		startMain();
		// The shared player was created when the main screen opened. The voice is started on it
		// directly, without a row.
		VoicePlayer player = VoicePlayerManager.mVoicePlayer;
		VoiceData voice = new VoiceData(context, "kr", "CO0002", "3");
		player.startPlaying(voice);
		AppDriver.settle(3, 100);
		ShadowMediaPlayer media = shadowOf(AppDriver.player(VoicePlayer.class, player));
		// Ducking lowers the volume to 0.2, and regaining focus restores it to 1.
		player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.2f, media.getLeftVolume(), 0.001f);
		player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, media.getLeftVolume(), 0.001f);

		// the real player refuses prepare() while paused
		media.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		// A transient loss pauses playback, and initPlaying then resets the player. The focus
		// regain that follows must not try to resume it.
		player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		player.initPlaying(); // a new language
		player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		AppDriver.settle(3, 100);
		assertFalse(player.isPlaying());

		player.startPlaying(voice);
		AppDriver.settle(3, 100);
		player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// The same holds after release: a focus regain must leave a released player stopped.
		player.release();
		player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		AppDriver.settle(3, 100);
		assertFalse(player.isPlaying());
	}

	@Test
	public void playTimeShowsTheTimeForTodayAndTheDateForAnotherDay() throws Exception {
		AlipayMainActivity main = startMain();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		DBAdapter db = new DBAdapter(context);
		db.open();
		ContentValues values = new ContentValues();
		values.put("last_playtime", today + " 09:05");
		db.update("spot_prof", values, "spot_no = ?", new String[] {"2"});
		values.put("last_playtime", "2015-06-03 13:24");
		db.update("spot_prof", values, "spot_no = ?", new String[] {"3"});
		db.close();
		// An empty search reloads the list.
		EditText search = (EditText) main.findViewById(R.id.text_searchText);
		// The empty search query reloads the list, so the rows read the values just written.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppDriver.settle(10, 100);
		// A play time from today shows only the hour and minute, and one from another day shows
		// only the date. A spot never played keeps the label's space but hides it (INVISIBLE).
		assertEquals("Read :09:05", holder(main, "2").textView_lastPlaytime.getText().toString());
		assertEquals("Read :2015-06-03", holder(main, "3").textView_lastPlaytime.getText().toString());
		assertEquals(View.INVISIBLE, holder(main, "5").textView_lastPlaytime.getVisibility());
	}

	@Test
	public void mapUrlStartsFromTheLastSavedPositionWhenThereIsOne() {
		BaseApplication app = (BaseApplication) context;
		// Without a saved position only the destination is given, each coordinate with six
		// decimals.
		assertEquals("http://maps.google.com/maps?daddr=37.500000,127.250000", app.getMapAppUrl(37.5f, 127.25f));
		Utils.getSharedPreference(context).edit().putFloat("LAST_LATITUDE", 37.75f).putFloat("LAST_LONGITUDE", 126.5f).commit();
		assertEquals("http://maps.google.com/maps?saddr=37.750000,126.500000&daddr=37.500000,127.250000",
				app.getMapAppUrl(37.5f, 127.25f));
		// A device language that writes decimals with a comma still gives points.
		Locale locale = Locale.getDefault();
		// Default formatting for Germany writes a decimal comma. The URL must still use points, so
		// the app's formatting cannot depend on the default locale.
		Locale.setDefault(Locale.GERMANY);
		String url = app.getMapAppUrl(37.5f, 127.25f);
		// The default is restored before the assertion, so a failure does not leave the German
		// default in place for later tests.
		Locale.setDefault(locale);
		assertEquals("http://maps.google.com/maps?saddr=37.750000,126.500000&daddr=37.500000,127.250000", url);
	}
}
