/*
 * Exercises voice replies on a spot screen end to end against a local GuideServer: listing,
 * playing (which downloads the reply into the reply folder), recording by holding a button,
 * uploading with a social post, deleting by the owner, and recordings kept in the temp folder and
 * handled from their own screen. setUp starts the server, gives every MediaPlayer source a 60 s
 * duration, sets the language to kr and writes a small profile picture that login() hands to
 * SocialAuthAdapter as the image URL. Downloads, uploads and list reloads finish in the
 * background, so the tests move the clock through AppDriver.settle and poll with until(). tearDown
 * resets the app, stops the server and clears the test profile so no login leaks between tests.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cyroza.gentlemaps.paopao.data.ReplyItem;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.util.HttpPaoPaoClient;
import com.cyroza.gentlemaps.paopao.util.SNSTask;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoiceRecorder;
import com.cyroza.gentlemaps.paopao.util.VoiceReplyManager;

import guideserver.GuideServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Voice replies and recordings kept on the device, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {
	private Context context;
	private GuideServer server;
	private File picture;
	/**
	 * The open spot that openSpot() picked; recordings are named after its spot_no.
	 */
	private SpotItem spot;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = AppDriver.startServer();
		// Every media source reports a duration of 60000 ms and no preparation delay, so playback
		// starts in simulated time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Utils.getSharedPreference(context).edit().putString("LANG_TYPE", "kr").commit();
		picture = new File(context.getFilesDir(), "me.png");
		// Three bytes, not a real image; the tests compare the path the bitmap was created from,
		// never its pixels.
		Files.write(picture.toPath(), new byte[] {1, 2, 3});
	}

	@After
	public void tearDown() throws Exception {
		AppDriver.resetApp();
		AppDriver.stopServer(server);
		// Clears the profile login() set, so the next test starts logged out.
		SocialAuthAdapter.setProfileForTest(SocialAuthAdapter.Provider.TWITTER, null);
	}

	@Test
	public void repliesAreListedPlayedRecordedUploadedAndDeleted() throws Exception {
		// Logged in as Kim before the spot opens, so Lee's reply is someone else's and Kim's later
		// upload is her own.
		login("Kim");
		AudioListenActivity screen = openSpot("Lee");
		List<ReplyItemHolder> rows = replies(screen, 1);
		ReplyItemHolder lee = rows.get(0);
		assertEquals("Lee", lee.textView_user_id.getText().toString());
		assertTrue(lee.textView_datetime.getText().length() > 0);
		// The row's picture is loaded asynchronously; the check is that the drawable's bitmap came
		// from the profile picture path.
		assertTrue(until(() -> picture.getPath().equals(shadowOf(((BitmapDrawable) lee.mProfilePicture.getDrawable()).getBitmap()).getCreatedFromPath())));
		// The delete button stays hidden on a reply that does not belong to the logged-in user.
		assertEquals(View.INVISIBLE, lee.btn_delete.getVisibility());
		// A row handed to Lee's reply again before another reply's picture has come keeps Lee's picture.
		ReplyItem other = new ReplyItem();
		// Points the other reply's picture at the cache file that openSpot() wrote, so its load
		// finishes and sets other.bitmap.
		other.userimg_link = new File(context.getCacheDir(), "voice.mp3").getPath();
		lee.setIcon(other);
		// The item at list position 1 is Lee's reply, as the assertion below expects it to be.
		lee.setIcon((ReplyItem) ((ListView) screen.findViewById(R.id.list)).getItemAtPosition(1));
		assertTrue(until(() -> other.bitmap != null));
		// One more step after other's bitmap arrives, so a late result would already have reached
		// the row before the check.
		AppDriver.settle(1, 100);
		assertEquals(picture.getPath(), shadowOf(((BitmapDrawable) lee.mProfilePicture.getDrawable()).getBitmap()).getCreatedFromPath());

		lee.btn_play.performClick();
		assertTrue(until(() -> lee.btn_play.isPlaying()));
		// Playing needs the file on the device, so reply 1 now exists in the reply folder.
		assertTrue(VoiceRecorder.exists(context, "1"));

		Button record = (Button) screen.findViewById(R.id.btn_record);
		touch(screen, MotionEvent.ACTION_DOWN, record);
		// Down then up, each followed by 2 s, leaves one recording named <spot_no>_<digits>.mp3,
		// for example 3_123.mp3, in the temp folder.
		touch(screen, MotionEvent.ACTION_UP, record);
		File[] kept = tempDir().listFiles();
		assertEquals(1, kept.length);
		assertTrue(kept[0].getName().matches(spot.spot_no + "_\\d+\\.mp3"));
		assertTrue(kept[0].length() > 0);
		// Upload in the recording popup, then OK in the confirmation that follows.
		click(ShadowDialog.getLatestDialog(), R.id.btn_upload);
		click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
		rows = replies(screen, 2);
		// After a successful upload the temp folder is empty, the new reply 2 is stored in the
		// reply folder and the last post ends with its play path.
		assertEquals(0, tempDir().list().length);
		assertTrue(VoiceRecorder.exists(context, "2"));
		List<String> posts = SocialAuthAdapter.getStatusesForTest(SocialAuthAdapter.Provider.TWITTER);
		assertTrue(posts.get(posts.size() - 1).endsWith("/reply/play/2"));
		// The new reply comes first in the list and, being Kim's, shows its delete button.
		assertEquals("Kim", rows.get(0).textView_user_id.getText().toString());
		assertEquals(View.VISIBLE, rows.get(0).btn_delete.getVisibility());
		rows.get(0).btn_delete.performClick();
		// Deleting after the confirmation leaves only Lee's reply.
		click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
		rows = replies(screen, 1);
		assertEquals("Lee", rows.get(0).textView_user_id.getText().toString());
	}

	@Test
	public void recordingNeedsALoginStopsOnTheBinOrAtTheLimitAndOnlyTheOwnerDeletes() throws Exception {
		AudioListenActivity screen = openSpot("Kim");
		Button record = (Button) screen.findViewById(R.id.btn_record);
		touch(screen, MotionEvent.ACTION_DOWN, record);
		// Without a login the press and release record nothing and show a prompt whose OK starts
		// LoginActivity for a result.
		touch(screen, MotionEvent.ACTION_UP, record);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(AppDriver.texts(prompt.getWindow().getDecorView()).contains(context.getString(R.string.alert_msg_you_must_login)));
		click(prompt, R.id.btn_ok);
		Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(0, tempDir().list().length);

		// back from the login screen: the list is fetched again, now with the delete button
		login("Kim");
		// Handing RESULT_OK back to the spot screen makes it fetch the list again under Kim's
		// login.
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
		ReplyItemHolder kims = replies(screen, 1).get(0);
		assertEquals(View.VISIBLE, kims.btn_delete.getVisibility());

		// sliding onto the bin cancels
		View bin = screen.findViewById(R.id.recording);
		touch(screen, MotionEvent.ACTION_DOWN, record);
		// The move is dispatched at the bin view's centre, so the touch slides off the button onto
		// it and the label changes.
		touch(screen, MotionEvent.ACTION_MOVE, bin);
		assertEquals(context.getString(R.string.message_release_to_cancel), record.getText().toString());
		touch(screen, MotionEvent.ACTION_UP, bin);
		assertEquals(0, tempDir().list().length);
		// Releasing over the bin removes the temp file and leaves no upload popup showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the time limit stops the recording and opens the upload popup
		touch(screen, MotionEvent.ACTION_DOWN, record);
		// One 60 s step then ten 100 ms steps with the button still held: the limit alone stops
		// recording and opens the upload popup.
		AppDriver.settle(1, 60000);
		AppDriver.settle(10, 100);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing() && popup.findViewById(R.id.btn_upload) != null);
		assertEquals(context.getString(R.string.message_hold_to_talk), record.getText().toString());
		File file = tempDir().listFiles()[0];
		long size = file.length();
		// Releasing after the limit writes nothing more: the file keeps the size it had when the
		// popup opened.
		touch(screen, MotionEvent.ACTION_UP, record);
		assertEquals(size, file.length());
		click(popup, R.id.btn_cancel);

		// a download named with a path is kept in the reply folder under its own name
		server.setReplyFilePathForTest("..\\x/../");
		kims.btn_play.performClick();
		assertTrue(until(() -> kims.btn_play.isPlaying()));
		assertTrue(VoiceRecorder.exists(context, "1"));

		// another user on this device: the server refuses, the reply stays
		login("Park");
		kims.btn_delete.performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
		String refused = context.getString(R.string.error_not_reply_owner);
		assertTrue(until(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
		// The reply count is asked from the server directly, without relying on the screen.
		assertEquals(1, new HttpPaoPaoClient(context).replyList(spot.spot_no).size());
	}

	@Test
	public void aCutDownloadIsNotKeptAndAPlayingReplyRegainsItsVolumeAndGivesTheFocusBackWhenStopped() throws Exception {
		ReplyItemHolder lee = replies(openSpot("Lee"), 1).get(0);
		// setCutForTest(1) makes the server cut the download; playback fails with a toast and no
		// reply file is kept.
		server.setCutForTest(1);
		// Reset so the toast count starts at zero and only a toast from this click ends the wait.
		ShadowToast.reset();
		lee.btn_play.performClick();
		assertTrue(until(() -> ShadowToast.shownToastCount() > 0));
		assertFalse(VoiceRecorder.exists(context, "1"));

		// setCutForTest(-1) lets the next download through and playback starts.
		server.setCutForTest(-1);
		lee.btn_play.performClick();
		assertTrue(until(() -> lee.btn_play.isPlaying()));
		ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		// The last audio focus request was made by the VoiceRecorder, which is its own focus
		// listener.
		VoiceRecorder recorder = (VoiceRecorder) audio.getLastAudioFocusRequest().listener;
		MediaPlayer player = AppDriver.player(VoiceRecorder.class, recorder);
		recorder.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// A transient loss that may duck lowers the player's volume to 0.2; regaining focus
		// restores it to 1.
		assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.001f);
		recorder.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);
		lee.btn_play.performClick();
		assertFalse(lee.btn_play.isPlaying());
		// A second click stops playback and gives focus back with the same listener that requested
		// it.
		assertSame(recorder, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void anUploadErrorBeforeTheUploadPopupIsShown() throws Exception {
		// The server address now points at AppDriver.NO_SERVER, so the upload fails before its
		// popup and shows the no-internet message.
		System.setProperty("paopao.server", AppDriver.NO_SERVER);
		SpotItem item = new SpotItem();
		item.spot_no = "3";
		VoiceRecorder recorder = new VoiceReplyManager(context, item).getRecorder();
		recorder.setSpotItem(item);
		recorder.setTempFileName("3");
		recorder.upload();
		String offline = context.getString(R.string.wor_msg_no_internet_connection);
		assertTrue(until(() -> offline.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void replyFilesAreNamedByReplyNumberInTheReplyFolder() throws Exception {
		String root = VoiceRecorder.getReplyRootPath(context);
		// Reply files sit in the reply folder under <number>.mp3; a name that already ends in .mp3
		// maps to the same path.
		assertEquals(new File(Utils.getFilePath(context), "reply/42.mp3"), new File(VoiceRecorder.getFileName(context, "42")));
		assertEquals(VoiceRecorder.getFileName(context, "42"), VoiceRecorder.getFileName(context, "42.mp3"));
		assertEquals(new File(root, "temp"), tempDir());
		assertFalse(VoiceRecorder.exists(context, "42"));
		// Writing 42.mp3 directly is enough for exists() to see reply 42, whether asked by number
		// or by file name.
		Files.write(new File(root, "42.mp3").toPath(), new byte[1]);
		assertTrue(VoiceRecorder.exists(context, "42.mp3"));
	}

	@Test
	public void keptRecordingsAreListedDeletedAndUploaded() throws Exception {
		login("Kim");
		// Three recordings of spot 3 taken 60000 ms apart plus memo.mp3; only the three named
		// <spot>_<time>.mp3 are listed.
		long time = 1400000000000L;
		for (String name : new String[] {"3_" + time + ".mp3", "3_" + (time + 60000) + ".mp3", "3_" + (time + 120000) + ".mp3", "memo.mp3"}) {
			Files.write(new File(tempDir(), name).toPath(), new byte[] {1, 2, 3});
		}
		AppDriver.openMain().findViewById(R.id.menu_filemanage).performClick();
		ListView list = (ListView) AppDriver.next().findViewById(R.id.list);
		assertTrue(until(() -> list.getCount() == 3));
		// A row shows the name of the spot its file belongs to.
		assertTrue(AppDriver.texts(row(list, time)).contains("근정전"));

		// The list is read again in the background; the rows keep the shown list until it is handed over.
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work started by the delete is captured instead of run, then the executor is
		// restored and the first captured task is run by hand.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		row(list, time).findViewById(R.id.btn_delete).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.get(0).run();
		// The background read has finished, but the adapter still holds three rows until the new
		// list is handed over; the wait that follows sees two.
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(until(() -> list.getCount() == 2));
		assertFalse(new File(tempDir(), "3_" + time + ".mp3").exists());

		row(list, time + 60000).performClick();
		// Tapping a row opens its popup after a short wait; here its delete and confirmation
		// remove the second recording.
		AppDriver.settle(2, 100);
		click(ShadowDialog.getLatestDialog(), R.id.btn_delete);
		click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
		assertTrue(until(() -> list.getCount() == 1));

		row(list, time + 120000).performClick();
		AppDriver.settle(2, 100);
		// Uploading the last recording empties the list, which then shows data_not_found.
		click(ShadowDialog.getLatestDialog(), R.id.btn_upload);
		click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
		assertTrue(until(() -> list.getCount() == 0));
		assertEquals(context.getString(R.string.data_not_found), ShadowToast.getTextOfLatestToast());
		// The upload became reply 1 on the server for spot 3 and was stored in the reply folder.
		assertTrue(VoiceRecorder.exists(context, "1"));
		assertEquals(1, new HttpPaoPaoClient(context).replyList("3").size());
	}

	/** Signs in to Twitter through the app's SNS task with the given name and picture. */
	private void login(String name) {
		Profile profile = new Profile();
		profile.setFullName(name);
		profile.setValidatedId(name);
		// The picture's file path stands in the profile image URL, so the loaded bitmap records
		// that path.
		profile.setProfileImageURL(picture.getPath());
		SocialAuthAdapter.setProfileForTest(SocialAuthAdapter.Provider.TWITTER, profile);
		SNSTask.getInstance(context).login(SNSTask.SNS.TWITTER);
		// The login runs through SNSTask; 300 ms lets it complete.
		AppDriver.settle(3, 100);
	}

	/** Intro, the main list (10 s without a fix), a reply by the replier to its first open spot, that spot's screen. */
	private AudioListenActivity openSpot(String replier) throws Exception {
		ListView list = (ListView) AppDriver.openMain().findViewById(android.R.id.list);
		// 110 steps of 100 ms, 11 s, let the main list fill before it is read.
		AppDriver.settle(110, 100);
		int i = list.getHeaderViewsCount();
		// Starts after the header rows and skips closed spots; an open spot must exist or the loop
		// runs past the list.
		while (((SpotItem) list.getAdapter().getItem(i)).type.equals("CLOSE")) {
			i++;
		}
		spot = (SpotItem) list.getAdapter().getItem(i);
		File voice = new File(context.getCacheDir(), "voice.mp3");
		Files.write(voice.toPath(), new byte[] {1, 2, 3});
		// A reply by the named user is put on the server before the spot opens, so it is the first
		// row the screen fetches.
		new HttpPaoPaoClient(context).uploadReply(spot.spot_no, voice.getPath(), new String[] {"twitter", replier, picture.getPath()});
		// A freshly made row view is clicked, as the list would on a tap, and the spot screen it
		// starts is returned.
		list.getAdapter().getView(i, null, list).performClick();
		return (AudioListenActivity) AppDriver.next();
	}

	/** The reply rows as the list's adapter makes them, once there are count of them. */
	private static List<ReplyItemHolder> replies(Activity screen, int count) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		int first = list.getHeaderViewsCount();
		// Only rows between the headers and the footers count, so the wait ends when exactly count
		// replies are shown.
		assertTrue(until(() -> list.getCount() - first - list.getFooterViewsCount() == count));
		List<ReplyItemHolder> rows = new ArrayList<ReplyItemHolder>();
		for (int i = first; i < first + count; i++) {
			// Fresh views are asked for each position and the holder is taken from the view's tag.
			rows.add((ReplyItemHolder) list.getAdapter().getView(i, null, list).getTag());
		}
		return rows;
	}

	/** Lets the clock run in steps of 100 ms until the condition holds, for at most 20 s. */
	private static boolean until(BooleanSupplier condition) {
		// 200 steps of 100 ms make the 20 s limit; the condition is checked once more so the
		// result reflects the last step.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			AppDriver.settle(1, 100);
		}
		return condition.getAsBoolean();
	}

	/** The recordings screen's row showing the given time. */
	private static View row(ListView list, long time) {
		// The time is formatted in the default time zone with the same pattern the screen shows,
		// for example yyyy-MM-dd HH:mm.
		String shown = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (AppDriver.texts(row).contains(shown)) {
				return row;
			}
		}
		throw new AssertionError("no row at " + shown);
	}

	private File tempDir() {
		return new File(VoiceRecorder.getReplyTempPath(context));
	}

	/** A finger at the middle of the view, then 2 s. */
	private static void touch(Activity screen, int action, View at) {
		int[] xy = new int[2];
		// The event is sent through the activity at the view's centre in window coordinates, so it
		// reaches whatever view is there, as a real finger would.
		at.getLocationInWindow(xy);
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xy[0] + at.getWidth() / 2f, xy[1] + at.getHeight() / 2f, 0));
		AppDriver.settle(20, 100);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		AppDriver.settle(1, 100);
	}
}
