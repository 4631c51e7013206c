/*
 * Shared helper for SNS login and posting; its results are kept in preferences and reported to one
 * handler. login and sendMessage both start a socialauth authorize. mDialogListener then either
 * posts the pending message or fetches the profile, and saveProfile stores the profile and may
 * make that SNS the main login. logout clears an SNS's stored profile and reports it. Facebook is
 * only posted to here, through its own SDK session.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import java.util.Locale;

/**
 * Twitter/Weibo sign-in through socialauth, and posting to the SNS of the main login
 * (LOGIN_SNS: "facebook", "twitter" or "weibo").
 * Handler messages: what 1 = signed in, 0 = signed out (obj: the SNS name), 2 = error (obj: text),
 * 3 = cancelled.
 */
public class SNSTask {
	private static final String TAG = "SNSTask";

	public enum SNS {
		TWITTER, WEIBO;

		/** "twitter", "weibo": the value of LOGIN_SNS. */
		public String getName() {
			return name().toLowerCase(Locale.US);
		}
	}

	/**
	 * Created once with the application context, so it holds no activity; the public constructor
	 * can still make separate instances.
	 */
	private static SNSTask mInstance = null;

	private Context mContext;
	private SharedPreferences mPrefs;
	private Handler mHandler;
	private SocialAuthAdapter mAdapter;
	private SNS mSNS;
	/**
	 * Text waiting to be posted. Non-null marks the running authorize as a post, null marks it as
	 * a login, and every outcome clears it.
	 */
	private String mMessage;

	public static synchronized SNSTask getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SNSTask(context.getApplicationContext());
		}
		return mInstance;
	}

	public SNSTask(Context context) {
		mContext = context;
		mPrefs = Utils.getSharedPreference(context.getApplicationContext());
		mAdapter = new SocialAuthAdapter(mDialogListener);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The SNS name must match a socialauth Provider constant, as TWITTER and WEIBO do.
	 */
	public void login(SNS sns) {
		mSNS = sns;
		mMessage = null;
		mAdapter.authorize(mContext, SocialAuthAdapter.Provider.valueOf(sns.name()));
	}

	/**
	 * Order: sign out, drop the stored data, commit, then report message 0, so a handler reading
	 * preferences sees them already cleared.
	 */
	public void logout(SNS sns) {
		mAdapter.signOut(mContext, sns.getName());

		SharedPreferences.Editor editor = mPrefs.edit();
		if (sns == SNS.TWITTER) {
			editor.remove(PaoPao.PREF.TWITTER_PROFILE_NAME);
			editor.remove(PaoPao.PREF.TWITTER_PROFILE_PIC);
		} else {
			editor.remove(PaoPao.PREF.WEIBO_PROFILE_NAME);
			editor.remove(PaoPao.PREF.WEIBO_PROFILE_PIC);
			editor.remove(PaoPao.PREF.WEIBO_RESPONSE);
		}
		// LOGIN_SNS is removed only if it names this SNS, so signing out of Twitter keeps a
		// Facebook main login.
		if (sns.getName().equals(mPrefs.getString(PaoPao.PREF.LOGIN_SNS, null))) {
			editor.remove(PaoPao.PREF.LOGIN_SNS);
		}
		editor.commit();

		sendToHandler(0, sns.getName());
	}

	/**
	 * {sns_type, user_id, userimg_link} of the main login, or null when there is none.
	 * The user id is the profile name the SNS gave.
	 */
	public static String[] getSNSInfo(Context context) {
		// For example, LOGIN_SNS twitter with a stored profile name tw_user and no picture gives
		// {twitter, tw_user, empty}; an unknown SNS or a missing name gives null.
		SharedPreferences prefs = Utils.getSharedPreference(context.getApplicationContext());
		String sns = prefs.getString(PaoPao.PREF.LOGIN_SNS, null);
		String name = null;
		String pic = null;

		if ("facebook".equals(sns)) {
			name = prefs.getString(PaoPao.PREF.FACEBOOK_PROFILE_NAME, null);
			pic = prefs.getString(PaoPao.PREF.FACEBOOK_PROFILE_PIC, "");
		} else if ("twitter".equals(sns)) {
			name = prefs.getString(PaoPao.PREF.TWITTER_PROFILE_NAME, null);
			pic = prefs.getString(PaoPao.PREF.TWITTER_PROFILE_PIC, "");
		} else if ("weibo".equals(sns)) {
			name = prefs.getString(PaoPao.PREF.WEIBO_PROFILE_NAME, null);
			pic = prefs.getString(PaoPao.PREF.WEIBO_PROFILE_PIC, "");
		}

		if (name == null) {
			return null;
		}
		return new String[] { sns, name, pic };
	}

	/**
	 * Posts the text to the SNS of the main login.
	 */
	public void sendMessage(String message) {
		String sns = mPrefs.getString(PaoPao.PREF.LOGIN_SNS, null);
		if (sns == null) {
			return;
		}

		if (sns.equals("facebook")) {
			// Uses the active session or one restored from cache; if neither is open, nothing is
			// posted and nobody is told.
			Session session = Session.getActiveSession();
			if (session == null) {
				session = Session.openActiveSessionFromCache(mContext);
			}
			if (session != null && session.isOpened()) {
				Request.newStatusUpdateRequest(session, message, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							Log.e(TAG, "facebook: " + response.getError().getErrorMessage());
						}
					}
				}).executeAsync();
			}
		} else {
			// Any other stored value goes through SNS.valueOf, which throws
			// IllegalArgumentException for a name outside TWITTER and WEIBO.
			mSNS = SNS.valueOf(sns.toUpperCase(Locale.US));
			mMessage = message;
			// The post itself waits for mDialogListener.onComplete.
			mAdapter.authorize(mContext, SocialAuthAdapter.Provider.valueOf(mSNS.name()));
		}
	}

	private void sendToHandler(int what, String obj) {
		// Messages are dropped while no handler is set.
		if (mHandler != null) {
			mHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	private void saveProfile(Profile profile) {
		// Uses the full name if present, otherwise the display name; the picture URL falls back to
		// an empty string.
		String name = profile.getFullName() != null ? profile.getFullName() : profile.getDisplayName();
		String pic = profile.getProfileImageURL() != null ? profile.getProfileImageURL() : "";

		SharedPreferences.Editor editor = mPrefs.edit();
		if (mSNS == SNS.TWITTER) {
			editor.putString(PaoPao.PREF.TWITTER_PROFILE_NAME, name);
			editor.putString(PaoPao.PREF.TWITTER_PROFILE_PIC, pic);
		} else {
			editor.putString(PaoPao.PREF.WEIBO_PROFILE_NAME, name);
			editor.putString(PaoPao.PREF.WEIBO_PROFILE_PIC, pic);
			editor.putString(PaoPao.PREF.WEIBO_RESPONSE,
					profile.getRawResponse() != null ? profile.getRawResponse() : profile.toString());
		}
		// Only the first SNS signed in becomes the main login; later ones don't replace it.
		if (!mPrefs.contains(PaoPao.PREF.LOGIN_SNS)) {
			editor.putString(PaoPao.PREF.LOGIN_SNS, mSNS.getName());
		}
		editor.commit();
	}

	private DialogListener mDialogListener = new DialogListener() {
		@Override
		public void onComplete(Bundle values) {
			if (mMessage != null) {
				String message = mMessage;
				// Cleared before posting, so the next authorize counts as a login unless
				// sendMessage sets it again.
				mMessage = null;
				mAdapter.updateStatus(message, mStatusListener, false);
			} else {
				mAdapter.getUserProfileAsync(mProfileListener);
			}
		}

		@Override
		public void onError(SocialAuthError e) {
			Log.e(TAG, "authorize: " + e.getMessage());
			// A failed post is only logged; a failed login is reported.
			if (mMessage == null) {
				sendToHandler(2, e.getMessage());
			}
			mMessage = null;
		}

		@Override
		public void onCancel() {
			// Cancel and back both drop the pending post and report message 3.
			mMessage = null;
			sendToHandler(3, null);
		}

		@Override
		public void onBack() {
			mMessage = null;
			sendToHandler(3, null);
		}
	};

	private SocialAuthListener<Profile> mProfileListener = new SocialAuthListener<Profile>() {
		@Override
		public void onExecute(String provider, Profile profile) {
			saveProfile(profile);
			// Sent after the profile is committed, carrying the SNS the profile was stored under.
			sendToHandler(1, mSNS.getName());
		}

		@Override
		public void onError(SocialAuthError e) {
			sendToHandler(2, e.getMessage());
		}
	};

	private SocialAuthListener<Integer> mStatusListener = new SocialAuthListener<Integer>() {
		@Override
		public void onExecute(String provider, Integer status) {
			// Post results go only to the log; the handler hears nothing about posts.
			Log.d(TAG, provider + " status update: " + status);
		}

		@Override
		public void onError(SocialAuthError e) {
			Log.e(TAG, "status update: " + e.getMessage());
		}
	};
}
