/*
 * These Robolectric tests cover sign-in and the screens that read its result. The
 * SocialAuthAdapter test hooks supply a canned Twitter or Weibo profile, or force a cancel.
 * Facebook is driven by opening a session and handing the login button a user directly. Each test
 * starts at the main screen, opens the login or SNS settings screen from the drawer, and checks
 * three things: the toasts, whether the screen finishes, and the keys stored in the shared
 * preferences that SNSTask.getSNSInfo reads. setUp and tearDown put back the static state these
 * hooks and the Facebook SDK keep between tests.
 */
package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.util.SNSTask;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Context context;
	private SharedPreferences prefs;
	private Executor facebookExecutor;
	/**
	 * Path of the small PNG written in setUp. Profiles point at it so that the drawer and settings
	 * screens have a real picture to decode.
	 */
	private String pic;

	@Before
	public void setUp() throws Exception {
		System.setProperty("paopao.server", AppDriver.NO_SERVER);
		context = RuntimeEnvironment.getApplication();
		prefs = Utils.getSharedPreference(context);
		// Fixes the language in the preferences before any screen opens and reads it.
		prefs.edit().putString("LANG_TYPE", "kr").commit();
		File file = new File(context.getFilesDir(), "me.png");
		file.getParentFile().mkdirs();
		// The image is 7 pixels wide and 5 high. pictureWidth later expects 7, which shows this
		// file is the picture the screen decoded.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", file);
		pic = file.getPath();
		// The Facebook SDK's background requests (the "me" request once a session opens) are
		// dropped: nothing leaves the machine.
		facebookExecutor = Settings.getExecutor();
		// A no-op executor swallows every task the SDK submits. The previous executor is kept so
		// tearDown can restore it.
		Settings.setExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {}
		});
	}

	@After
	public void tearDown() throws Exception {
		AppDriver.resetApp();
		// The test profiles and the cancel flag are static in the adapter. Without clearing them,
		// one test's canned login would carry into the next.
		SocialAuthAdapter.setProfileForTest(Provider.TWITTER, null);
		SocialAuthAdapter.setProfileForTest(Provider.WEIBO, null);
		SocialAuthAdapter.setCancelForTest(false);
		// The SDK keeps its first context and caches the token there: clear it for the next test.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		// Runs even when no session was active, so the next test always starts with no active
		// session.
		Session.setActiveSession(null);
		// Restored last, after the session is closed, so any work the close submits still goes to
		// the no-op executor.
		Settings.setExecutor(facebookExecutor);
	}

	private static Profile profile(String name, String picture) {
		Profile profile = new Profile();
		profile.setFullName(name);
		profile.setProfileImageURL(picture);
		return profile;
	}

	private AlipayMainActivity mainScreen() throws Exception {
		return AppDriver.openMain();
	}

	/**
	 * Taps a drawer item and lets AppDriver run for up to 10 rounds until a screen of the given
	 * class is current, then returns that screen.
	 */
	private <T extends Activity> T open(Activity from, int menuId, Class<T> screen) throws Exception {
		from.findViewById(menuId).performClick();
		return AppDriver.runUntil(screen, 10);
	}

	/**
	 * The casts assume profilePic holds a BitmapDrawable. Any other drawable fails the test with a
	 * ClassCastException instead of a wrong width.
	 */
	private static int pictureWidth(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profilePic)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void twitterLoginFromTheDrawerSavesTheMainLoginAndTheDrawerShowsIt() throws Exception {
		// With a profile registered for Twitter, the Twitter button signs in without any network
		// call.
		SocialAuthAdapter.setProfileForTest(Provider.TWITTER, profile("Tom Twit", pic));
		AlipayMainActivity main = mainScreen();
		// Before any login, the SNS settings item is hidden from the drawer.
		assertEquals(View.GONE, main.findViewById(R.id.menu_sns).getVisibility());
		LoginActivity login = open(main, R.id.menu_login, LoginActivity.class);
		login.findViewById(R.id.btn_twitter).performClick();
		AppDriver.settle(3, 100);
		assertEquals("Signed in with Twitter", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		// getSNSInfo returns, in order, the provider key, the profile name and the picture path of
		// the main login.
		assertArrayEquals(new String[] { "twitter", "Tom Twit", pic }, SNSTask.getSNSInfo(context));

		// The main screen is handed a cancelled result, yet the asserts below expect the drawer to
		// refresh from the stored login anyway.
		shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
		AppDriver.settle(5, 100);
		TextView name = (TextView) main.findViewById(R.id.profileName);
		assertEquals("Tom Twit", name.getText().toString());
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_sns).getVisibility());
		// The width is 7, matching the 7×5 file from setUp.
		assertEquals(7, pictureWidth(main));

		// A reply's link goes to the main login's SNS.
		SNSTask.getInstance(main).sendMessage("new reply");
		AppDriver.settle(3, 100);
		// Only the newest status is checked, so statuses posted earlier by the app do not affect
		// the assert.
		List<String> posted = SocialAuthAdapter.getStatusesForTest(Provider.TWITTER);
		assertEquals("new reply", posted.get(posted.size() - 1));
	}

	@Test
	public void facebookSessionAndUserMakeFacebookTheMainLogin() throws Exception {
		LoginActivity login = open(mainScreen(), R.id.menu_login, LoginActivity.class);
		// Opening a session alone already records Facebook as the main login, but the screen stays
		// open until the user info arrives.
		Session.openActiveSessionWithAccessToken(login, AccessToken.createFromExistingAccessToken(
				"test-token", null, null, AccessTokenSource.TEST_USER, null), null);
		AppDriver.settle(2, 100);
		assertEquals("facebook", prefs.getString("LOGIN_SNS", null));
		assertFalse(login.isFinishing());

		// The SDK would fetch this user itself, but its requests go to the no-op executor. So the
		// test builds the user and calls the login button's callback directly.
		GraphUser user = GraphObject.Factory.create(GraphUser.class);
		user.setId("4711");
		user.setName("Fay Book");
		((LoginButton) login.findViewById(R.id.login_facebook)).getUserInfoChangedCallback().onUserInfoFetched(user);
		AppDriver.settle(2, 100);
		assertEquals("Signed in with Facebook", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		String[] info = SNSTask.getSNSInfo(context);
		assertEquals("facebook", info[0]);
		assertEquals("Fay Book", info[1]);
		// The picture is a URL built from the user id; the message argument prints it if the
		// assert fails.
		assertTrue(info[2], info[2].contains("/4711/picture"));
	}

	@Test
	public void aFailedLoginIsToastedACancelOnlyStopsTheSpinnerAndNoNetworkCloses() throws Exception {
		AlipayMainActivity main = mainScreen();
		LoginActivity login = open(main, R.id.menu_login, LoginActivity.class);
		// No Weibo profile is registered at this point, so this login is expected to fail.
		login.findViewById(R.id.btn_weibo).performClick();
		// The progress dialog is already showing right after the tap, before any settling.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppDriver.settle(2, 100);
		assertEquals("Could not sign in to weibo", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertNull(prefs.getString("LOGIN_SNS", null));

		// The cancel flag wins even though a Twitter profile is registered.
		SocialAuthAdapter.setCancelForTest(true);
		SocialAuthAdapter.setProfileForTest(Provider.TWITTER, profile("Tom Twit", pic));
		// The count is taken before the tap, so an equal count afterwards proves a cancel shows no
		// toast at all.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.btn_twitter).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppDriver.settle(2, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(login.isFinishing());
		assertNull(SNSTask.getSNSInfo(context));

		// With no active network, the login screen is expected to toast and close as soon as it
		// opens.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity offline = open(main, R.id.menu_login, LoginActivity.class);
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
	}

	@Test
	public void snsInfoOfAWeiboMainLoginUsesItsOwnKeys() {
		// Fresh preferences have no LOGIN_SNS, so there is no main login and the result is null.
		assertNull(SNSTask.getSNSInfo(context));
		// The Weibo picture key is lower-case, unlike the Twitter one used elsewhere. The assert
		// shows getSNSInfo reads each provider under its own key names.
		prefs.edit().putString("LOGIN_SNS", "weibo").putString("WEIBO_PROFILE_NAME", "Wei")
				.putString("weibo_profile_pic", pic).commit();
		assertArrayEquals(new String[] { "weibo", "Wei", pic }, SNSTask.getSNSInfo(context));
	}

	@Test
	public void snsSettingsLinkAndUnlinkSaveTheSwitchAndLogOutOfTheMainLogin() throws Exception {
		prefs.edit().putString("LOGIN_SNS", "twitter").putString("TWITTER_PROFILE_NAME", "Tom Twit")
				.putString("TWITTER_PROFILE_PIC", pic).commit();
		// A Weibo profile lets the Weibo row link without any network call.
		SocialAuthAdapter.setProfileForTest(Provider.WEIBO, profile("Wei", pic));
		SnsSettingActivity sns = open(mainScreen(), R.id.menu_sns, SnsSettingActivity.class);
		AppDriver.settle(3, 100);
		assertEquals("Tom Twit", ((TextView) sns.findViewById(R.id.profileName)).getText().toString());
		assertEquals("Twitter", ((TextView) sns.findViewById(R.id.profileSNS)).getText().toString());
		assertEquals(7, pictureWidth(sns));
		// The row of the provider that is the main login is hidden; the other providers stay
		// listed.
		assertEquals(View.GONE, sns.findViewById(R.id.layout_twitter).getVisibility());
		assertEquals(View.VISIBLE, sns.findViewById(R.id.layout_facebook).getVisibility());
		TextView weibo = (TextView) sns.findViewById(R.id.weiboStatus);
		String unlinked = sns.getString(R.string.sns_unlinked);
		assertEquals(unlinked, weibo.getText().toString());

		sns.findViewById(R.id.layout_weibo).performClick();
		AppDriver.settle(3, 100);
		assertEquals(sns.getString(R.string.sns_linked), weibo.getText().toString());
		// Linking stores WEIBO_RESPONSE but leaves Twitter as the main login.
		assertTrue(prefs.contains("WEIBO_RESPONSE"));
		assertEquals("twitter", SNSTask.getSNSInfo(context)[0]);
		sns.findViewById(R.id.layout_weibo).performClick();
		AppDriver.settle(2, 100);
		assertEquals(unlinked, weibo.getText().toString());
		// Unlinking removes both the stored response and the Weibo profile name.
		assertFalse(prefs.contains("WEIBO_RESPONSE"));
		assertFalse(prefs.contains("WEIBO_PROFILE_NAME"));

		sns.findViewById(R.id.toggleSendMessage).performClick();
		// The default passed here is true, so reading false proves the tap wrote the switch.
		assertFalse(prefs.getBoolean("SEND_SNS_MESSAGE", true));

		// Logging out of the main login closes the screen and clears the main login key and its
		// profile name.
		sns.findViewById(R.id.layout_login).performClick();
		AppDriver.settle(2, 100);
		assertTrue(sns.isFinishing());
		assertNull(prefs.getString("LOGIN_SNS", null));
		assertFalse(prefs.contains("TWITTER_PROFILE_NAME"));
	}
}
