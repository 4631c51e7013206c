/*
 * Shows the account the user signed in with (name, picture and provider) plus login rows for
 * facebook, twitter and weibo, and a toggle for sending SNS messages. Login and logout results
 * come back as messages to SnsHandler, from SNSTask for twitter and weibo and from the Facebook
 * LoginButton's user-info callback. The handler flips the matching LoginTextView. State is shared
 * through the inherited preferences mPrefs and mEditor, where init reads the keys that the
 * callbacks write. UiLifecycleHelper only works if every lifecycle call below is forwarded to it.
 */
package com.cyroza.gentlemaps.paopao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.ui.LoginTextView;
import com.cyroza.gentlemaps.paopao.util.SNSTask;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;

public class SnsSettingActivity extends BaseActivity {
	private static final String TAG = "SnsSettingActivity";

	private UiLifecycleHelper mFacebookUiHelper;
	
	private ImageView mProfilePicture;
	private TextView mProfileName; 
	private TextView mProfileSNS;
	private LoginTextView mLoginStatus;
	private LoginTextView mFacebookStatus;
	private LoginTextView mTwitterStatus;
	private LoginTextView mWeiboStatus;
	
	private View mFacebook; 
	private View mWeibo;
	private View mTwitter;
	
	private ToggleButton mToggleSendMessage;
    private LoginButton mFacebookLoginButton;
 
    private String mLoginProvider;
	private SNSTask mSNSTask;

	// what: 0 = logged out, 1 = logged in, 2 = toast message
	@SuppressLint("HandlerLeak")
	private Handler SnsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String provider = (String)msg.obj;
			switch (msg.what) {
			case 1:
				// The signed-in provider is matched first, so its message updates the top status
				// row instead of its own row, which init hid. If mLoginProvider is null, equals is
				// false and the provider rows are checked.
				if (provider.equals(mLoginProvider)) {
					mLoginStatus.login();
				} else if (provider.equals("facebook")) {
					mFacebookStatus.login();
				} else if (provider.equals("twitter")) {
					mTwitterStatus.login();
				} else if (provider.equals("weibo")) {
					mWeiboStatus.login();
				}
				break;
			case 0:
				if (provider.equals(mLoginProvider)) {
					mLoginStatus.logout();
					
					// Logging out of the provider used to sign in removes LOGIN_SNS and closes the
					// screen. The next init then sees no signed-in provider.
					mEditor.remove("LOGIN_SNS"); 
					mEditor.commit();
					
					finish();
				} else if (provider.equals("facebook")) {
					mFacebookStatus.logout();
				} else if (provider.equals("twitter")) {
					mTwitterStatus.logout();
				} else if (provider.equals("weibo")) {
					mWeiboStatus.logout();
				}
				break;
			case 2:
				// For this case msg.obj holds the text to show rather than a provider name.
				String message = (String)msg.obj;
				Toast.makeText(SnsSettingActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_snssetting); 
		setActionBar(false, R.layout.header_custom, R.string.menu_snssetting);

		mProfilePicture = (ImageView)findViewById(R.id.profilePic);
		mProfileName = (TextView)findViewById(R.id.profileName);
		mProfileSNS = (TextView)findViewById(R.id.profileSNS);
		mLoginStatus = (LoginTextView)findViewById(R.id.loginStatus);
		mFacebookStatus = (LoginTextView)findViewById(R.id.facebookStatus);
		mWeiboStatus = (LoginTextView)findViewById(R.id.weiboStatus);
		mTwitterStatus = (LoginTextView)findViewById(R.id.twitterStatus);
		
		mFacebook = findViewById(R.id.layout_facebook);
		mWeibo = findViewById(R.id.layout_weibo);
		mTwitter = findViewById(R.id.layout_twitter);
		
		// Set the listener for the send message button 
		mToggleSendMessage = (ToggleButton)findViewById(R.id.toggleSendMessage); 
		mToggleSendMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			@Override 
			public void onCheckedChanged(CompoundButton buttonView, 
					boolean isChecked) { 
				// Stores every change at once. Because the listener is set before init, the
				// setChecked call in init also writes here whenever it changes the button's state.
				mEditor.putBoolean("SEND_SNS_MESSAGE", isChecked); 
				mEditor.commit(); 				
			} 
		}); 

		mSNSTask = new SNSTask(this);
		// SNSTask reports its results only through this handler, so it must be set before any
		// login or logout call in signOnOff.
		mSNSTask.setHandler(SnsHandler);
		
		mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
		// Must be called during onCreate with the saved state so the helper can restore the
		// Facebook session.
		mFacebookUiHelper.onCreate(savedInstanceState);

		mFacebookLoginButton = (LoginButton) findViewById(R.id.login_facebook);
		// Fires whenever the LoginButton learns the user. A non-null user means logged in and null
		// means logged out, so both outcomes are turned into handler messages.
		mFacebookLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				if (user != null) {
					Log.d(TAG, "Success! " + user + ":" + user);

					String strUri = "";
					try {
						// Builds a 96x96 profile picture URL from the user id. If that throws, the
						// stored picture value stays empty.
						URI uri = ImageRequest.getProfilePictureUrl(user .getId(), 96, 96);
						strUri = uri.toString();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					// FACEBOOK_PROFILE_NAME doubles as the login marker: init derives the facebook
					// row's status from whether this key exists.
					mEditor.putString("FACEBOOK_PROFILE_NAME", user .getName());
					mEditor.putString("FACEBOOK_PROFILE_PIC", strUri); 
					mEditor.commit();

					Message message = new Message();
					message.what = 1;
					message.obj  = "facebook";
					SnsHandler.sendMessage(message); 
				} else {
					mEditor.remove("FACEBOOK_PROFILE_NAME");
					mEditor.remove("FACEBOOK_PROFILE_PIC");
					mEditor.commit();

					Message message = new Message();
					message.what = 0;
					message.obj  = "facebook";
					SnsHandler.sendMessage(message); 
				}	        	
			}
		});
		
		init();
	}
	
	private void init() {
		// mLoginProvider stays null when the user did not sign in through a provider, and then the
		// top profile block is left unfilled.
		mLoginProvider = mPrefs.getString("LOGIN_SNS", null);
		
		if (mLoginProvider != null) {
			mProfileSNS.setText(Utils.ucfirst(mLoginProvider));
			
			mLoginStatus.setStatus(true);
			
	        // Hides the row of the signed-in provider, since the top block already covers it.
	        // Twitter also hides the weibo separator line, using INVISIBLE so that its space is
	        // kept.
	        if (!mLoginProvider.equals("facebook")) {
	        	if (mLoginProvider.equals("twitter")) {
	        		mTwitter.setVisibility(View.GONE);
	        		
	        		findViewById(R.id.line_weibo).setVisibility(View.INVISIBLE);
	        	} else if (mLoginProvider.equals("weibo")) {
	        		mWeibo.setVisibility(View.GONE);
	        	}
	        } else {
	        	mFacebook.setVisibility(View.GONE);
	        }

			new Thread(new Runnable() { 
				Bitmap bitmap = null; 
				String profileName = null; 

				@Override 
				public void run() { 
					// isDestroyed is checked before the slow work and again on the UI thread,
					// since the activity may close while the picture loads.
					if (!isDestroyed) { 
						if (mLoginProvider.equals("facebook")) {
							profileName = mPrefs.getString("FACEBOOK_PROFILE_NAME", null);
							Log.d(TAG, "FACEBOOK_PROFILE_NAME:" + profileName);

							// Name and picture come from per-provider preference keys. The picture
							// is loaded here off the UI thread, and the views are only set
							// afterwards through runOnUiThread.
							bitmap = Utils.loadBitmapFromStream(
									getApplicationContext(), 
									mPrefs.getString("FACEBOOK_PROFILE_PIC", null)); 
						} else if (mLoginProvider.equals("twitter")) {
							profileName = mPrefs.getString("TWITTER_PROFILE_NAME", null);
							Log.d(TAG, "TWITTER_PROFILE_NAME:" + profileName);
							
							bitmap = Utils.loadBitmapFromStream(
									getApplicationContext(), 
									mPrefs.getString("TWITTER_PROFILE_PIC", null)); 
						} else if (mLoginProvider.equals("weibo")) {
							profileName = mPrefs.getString("WEIBO_PROFILE_NAME", null);
							Log.d(TAG, "WEIBO_PROFILE_NAME:" + profileName);
							
							bitmap = Utils.loadBitmapFromStream(
									getApplicationContext(), 
									mPrefs.getString("weibo_profile_pic", null)); 
						} 

						runOnUiThread(new Runnable() { 
							@Override 
							public void run() { 
								if (!isDestroyed) { 
									if (profileName != null) { 
										mProfileName.setText(profileName); 
									} 

									if (bitmap != null) { 
										mProfilePicture.setImageBitmap(bitmap); 
									} 
								} 
							} 
						}); 
					} 
				} 
			}).start(); 
		} 
		
		// Each row's status comes from whether a preference key exists: the profile name for
		// facebook and twitter, WEIBO_RESPONSE for weibo.
		mFacebookStatus.setStatus(mPrefs.contains("FACEBOOK_PROFILE_NAME"));
		mWeiboStatus.setStatus(mPrefs.contains("WEIBO_RESPONSE"));
		mTwitterStatus.setStatus(mPrefs.contains("TWITTER_PROFILE_NAME"));
		
		// Defaults to true when the key has never been written.
		boolean sendSNS = mPrefs.getBoolean("SEND_SNS_MESSAGE", true); 
		mToggleSendMessage.setChecked(sendSNS); 
	}
	
	/**
	 * Dispatches a tap by the view's id. The layout_login branch needs mLoginProvider to be
	 * non-null. Facebook always goes through its LoginButton, which toggles on its own, while
	 * twitter and weibo pick login or logout from their row's current status.
	 */
	public void signOnOff(View v) {
		int id = v.getId();
		if (id == R.id.layout_login) {
			SNSTask.SNS sns = null;
			
			if (mLoginProvider.equals("facebook")) {
				// The outcome arrives later through onUserInfoFetched, not here.
				mFacebookLoginButton.performClick();
			} else {
				if (mLoginProvider.equals("twitter")) {
					sns = SNSTask.SNS.TWITTER;
				} else if (mLoginProvider.equals("weibo")) {
					sns = SNSTask.SNS.WEIBO;
				} 
				
				if (mLoginStatus.isLoggedIn()) {
					mSNSTask.logout(sns);			
				} else {
					mSNSTask.login(sns);
				}
			}
		} else if (id == R.id.layout_facebook) {
			mFacebookLoginButton.performClick();
		} else if (id == R.id.layout_weibo) {
			if (mWeiboStatus.isLoggedIn()) {
				mSNSTask.logout(SNSTask.SNS.WEIBO);			
			} else {
				mSNSTask.login(SNSTask.SNS.WEIBO);			
			}
		} else if (id == R.id.layout_twitter) {
			if (mTwitterStatus.isLoggedIn()) {
				mSNSTask.logout(SNSTask.SNS.TWITTER);			
			} else {
				mSNSTask.login(SNSTask.SNS.TWITTER);
			}
		}		
	}
	
	private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onFacebookSessionStateChange(session, state, exception);
		}
	};
	
	private void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			Log.i(TAG, "Facebook Logged in...");
		} else if (state.isClosed()) {
			Log.i(TAG, "Facebook Logged out...");
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        // Each forward is guarded by a null check. super is called first in each method, and the
        // helper then receives the same call.
        if (mFacebookUiHelper != null) {
        	mFacebookUiHelper.onResume();
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFacebookUiHelper != null) {
        	// Passes the result of the Facebook login screen to the helper so that the session can
        	// finish opening.
        	mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
    public void onPause() {
        super.onPause();
        if (mFacebookUiHelper != null) {
        	mFacebookUiHelper.onPause();
        }
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        if (mFacebookUiHelper != null) {
        	mFacebookUiHelper.onDestroy();
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFacebookUiHelper != null) {
        	mFacebookUiHelper.onSaveInstanceState(outState);
        }
    }
}
