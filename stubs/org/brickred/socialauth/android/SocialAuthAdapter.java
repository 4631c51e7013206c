package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.exception.SocialAuthException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the socialauth-android sign-in adapter (Twitter/Weibo sign-in service): there
 * is no provider to reach here, so authorize reports an error through the listener, unless a
 * test's own call to setProfileForTest gave that provider a signed-in profile, or
 * setCancelForTest has the user close the sign-in dialog. Results come back on the main thread,
 * as from the real sign-in dialog.
 */
public class SocialAuthAdapter {

	public enum Provider {
		TWITTER("twitter"), WEIBO("weibo");

		private final String name;

		Provider(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static final Map<Provider, Profile> sProfiles = new EnumMap<Provider, Profile>(Provider.class);
	private static final Map<Provider, List<String>> sStatuses = new EnumMap<Provider, List<String>>(Provider.class);
	private static volatile boolean sCancel = false;

	private final DialogListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Provider mCurrentProvider;

	public SocialAuthAdapter(DialogListener listener) {
		mListener = listener;
	}

	/**
	 * Signs in to the provider; onComplete gets the provider name under "provider".
	 */
	public void authorize(Context context, final Provider provider) {
		// No sign-in dialog or network request is made here, unlike the library, which opens the
		// provider's login page in a web dialog; the outcome comes only from setCancelForTest,
		// then setProfileForTest, checked in that order.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sCancel) {
					mListener.onCancel();
					return;
				}
				if (getProfile(provider) == null) {
					mListener.onError(new SocialAuthError("Could not sign in to " + provider,
							new SocialAuthException("no connection to " + provider)));
					return;
				}
				mCurrentProvider = provider;
				Bundle values = new Bundle();
				values.putString("provider", provider.toString());
				mListener.onComplete(values);
			}
		});
	}

	/**
	 * Profile of the provider signed in last.
	 */
	public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Profile profile = mCurrentProvider == null ? null : getProfile(mCurrentProvider);
				if (profile == null) {
					listener.onError(new SocialAuthError("Not signed in", new SocialAuthException("no access grant")));
				} else {
					listener.onExecute(mCurrentProvider.toString(), profile);
				}
			}
		});
	}

	/**
	 * Posts a status to the provider signed in last; onExecute gets the HTTP status.
	 */
	public void updateStatus(final String message, final SocialAuthListener<Integer> listener, boolean shareOption) {
		// Unlike the library, nothing is sent to the provider: the message is only kept in memory,
		// 200 is always reported, and shareOption is ignored.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCurrentProvider == null || getProfile(mCurrentProvider) == null) {
					listener.onError(new SocialAuthError("Not signed in", new SocialAuthException("no access grant")));
					return;
				}
				synchronized (sProfiles) {
					List<String> list = sStatuses.get(mCurrentProvider);
					if (list == null) {
						list = new ArrayList<String>();
						sStatuses.put(mCurrentProvider, list);
					}
					list.add(message);
				}
				listener.onExecute(mCurrentProvider.toString(), 200);
			}
		});
	}

	/**
	 * Signs out of the named provider: the next call needs authorize again.
	 */
	public void signOut(Context context, String providerName) {
		if (mCurrentProvider != null && mCurrentProvider.toString().equals(providerName)) {
			mCurrentProvider = null;
		}
	}

	private static Profile getProfile(Provider provider) {
		synchronized (sProfiles) {
			return sProfiles.get(provider);
		}
	}

	/** For tests only: the profile the provider signs in with, or null for none. */
	public static void setProfileForTest(Provider provider, Profile profile) {
		synchronized (sProfiles) {
			if (profile == null) {
				sProfiles.remove(provider);
			} else {
				sProfiles.put(provider, profile);
			}
		}
	}

	/** For tests only: whether the user closes the sign-in dialog (authorize ends in onCancel). */
	public static void setCancelForTest(boolean cancel) {
		sCancel = cancel;
	}

	/** For tests only: the statuses posted to the provider so far. */
	public static List<String> getStatusesForTest(Provider provider) {
		synchronized (sProfiles) {
			List<String> list = sStatuses.get(provider);
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}
	}
}
