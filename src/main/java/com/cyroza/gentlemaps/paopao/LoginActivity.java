/*
 * Signs the user in with Facebook, Twitter or Weibo. Facebook goes through UiLifecycleHelper,
 * which receives every lifecycle call of this activity. Its session callback sets or removes
 * LOGIN_SNS, and its user-info callback stores the profile name and picture URL. Twitter and Weibo
 * go through SNSTask, which reports to SnsHandler. A Facebook profile fetch posts the same success
 * message to SnsHandler, so every provider ends with a success toast and finish. Without a network
 * connection, the activity shows a toast and finishes in onCreate.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.util.SNSTask;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;

public class LoginActivity extends BaseActivity {
	private static final String TAG = "LoginActivity";
	
	private UiLifecycleHelper mFacebookUiHelper;
	private LoginButton mFacebookLoginButton;
	
	private SNSTask mSNSTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setActionBar(false, R.layout.header_custom, R.string.login);
		
		// mFacebookCallback is a field initializer, so it is already assigned when onCreate runs.
		mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
		mFacebookUiHelper.onCreate(savedInstanceState);
		
		mFacebookLoginButton =  (LoginButton) findViewById(R.id.login_facebook); 
		mFacebookLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			
			@Override
			public void onUserInfoFetched(GraphUser user) {
				if (user != null) {
					Log.d(TAG, "Success! "+ user + ":"+user);
					String profile_pic_url = "";
					try {
						// The picture URL is for 96 by 96 pixels; if building it fails, an empty
						// string is stored instead.
						URI imgURI = ImageRequest.getProfilePictureUrl(user.getId(), 96, 96);
						Log.d(TAG, "URI:"+imgURI);
						profile_pic_url = imgURI.toString();
						
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					
					mEditor.putString("FACEBOOK_PROFILE_NAME", user.getName());
					mEditor.putString("FACEBOOK_PROFILE_PIC", profile_pic_url);
					mEditor.commit();
					
					Message msg = new Message();
					// Code 1 is the handler's success case, which shows a toast naming the
					// provider from obj and finishes.
					msg.what = 1;
					msg.obj = "facebook";
					
					SnsHandler.sendMessage(msg);	
				}
				else{
					// A null user means there is no logged-in Facebook user, so the cached profile
					// is cleared.
					mEditor.remove("FACEBOOK_PROFILE_NAME");
					mEditor.remove("FACEBOOK_PROFILE_PIC");
					
					mEditor.commit();
				}
			}
		});
		
		if (Utils.isNetworkAvailable(this.getApplicationContext())) {
			// The task gets SnsHandler so its results arrive as the codes 1 to 3 handled below.
			mSNSTask = new SNSTask(this);
			mSNSTask.setHandler(SnsHandler);
		} else {
			Toast.makeText(this.getApplicationContext(),
					getString(R.string.wor_msg_no_internet_connection),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}
	public void loginTwitter(View v) {
		// A timer progress dialog is shown; SnsHandler stops its timer on any reply.
		mProgressDialog.showWithTimer();
		mSNSTask.login(SNSTask.SNS.TWITTER);
	}

	public void loginWeibo(View v) {
		mProgressDialog.showWithTimer();
		mSNSTask.login(SNSTask.SNS.WEIBO);
	}
	
	@Override
	protected void onDestroy() {
		mProgressDialog.stopTimer();
		// A null token removes every pending message and callback, so no reply is handled after
		// destroy.
		SnsHandler.removeCallbacksAndMessages(null);
		
		if (mFacebookUiHelper != null){
			mFacebookUiHelper.onDestroy();
		}
		
		super.onDestroy();
	}
	
	private void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Only the opened and closed states change LOGIN_SNS; other session states leave it as it
	    // is.
	    if (state.isOpened()) {
	        Log.i(TAG, "Logged in...");
	        
	        mEditor.putString("LOGIN_SNS", "facebook");
	        mEditor.commit();
	    } else if (state.isClosed()) {
	    	Log.i(TAG, "Logged out...");
	        
	    	mEditor.remove("LOGIN_SNS");
	        mEditor.commit();
	    }
	}
	private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    	LoginActivity.this.onFacebookSessionStateChange(session, state, exception);
	    }
	};

	@Override
	public void onResume() {
	    super.onResume();
		
		if (mFacebookUiHelper != null){
			mFacebookUiHelper.onResume();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
		// The helper must see the activity result so the Facebook login flow can complete.
		if (mFacebookUiHelper != null){
			mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
		if (mFacebookUiHelper != null){
			mFacebookUiHelper.onPause();
		}
	    
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
		if (mFacebookUiHelper != null){
			mFacebookUiHelper.onSaveInstanceState(outState);
		}
	    
	}
	
	private Handler SnsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The timer is stopped before the isDestroyed check, so it stops even when the reply
			// comes too late to act on.
			mProgressDialog.stopTimer();
			if (isDestroyed)
				return;
			switch (msg.what) {
			case 1:
				String SNS = (String) msg.obj;
				Toast.makeText(
						LoginActivity.this,
						getString(
								R.string.sns_task_auth_succeed,
								Utils.ucfirst(SNS)),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				// Code 2 carries an error text in obj, which is shown while the screen stays open.
				String mesg = (String) msg.obj;
				Toast.makeText(LoginActivity.this, mesg,
						Toast.LENGTH_SHORT).show();
				stopProgress();
				break;
			case 3:
				stopProgress();
				break;
			}
		}
	};
}
