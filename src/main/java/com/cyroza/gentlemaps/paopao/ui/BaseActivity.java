/*
 * Common base for the app's activities. It loads shared preferences, creates a progress dialog and
 * keeps one voice player manager for the whole process in a static field, restoring the last
 * played spot the first time any activity is created. Each activity registers itself as a listener
 * on the shared player in onCreate and removes itself in onDestroy. The player's start and pause
 * callbacks drive the top play button of the custom action bar that subclasses install with
 * setActionBar.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.util.SNSTask;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoicePlayer;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;

public abstract class BaseActivity extends ActionBarActivity implements
                                     VoicePlayer.OnPlayerListener{
	
	/**
	 * Static, so it is created once and outlives single activities; initVoicePlayer checks it for
	 * null.
	 */
	public static VoicePlayerManager mVoicePlayerManager = null;
	
	protected ActionBar mActionBar;
	
	protected SharedPreferences mPrefs;
	protected SharedPreferences.Editor mEditor;
    
    protected TextView mTitleView;
    protected PlayButton mTopPlayButton;
    
    protected PaoPaoCircleProgressDialog mProgressDialog = null;
    
	// 初期処理.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        // Preferences must be loaded before initVoicePlayer, which reads the last played spot from
        // them.
        mPrefs = Utils.getSharedPreference(getApplicationContext());
        mEditor = mPrefs.edit();
        mProgressDialog = new PaoPaoCircleProgressDialog(this);
        
        initVoicePlayer();
        
        SNSTask.getInstance(this);
        
        // Every created activity is added to the player's listeners. onDestroy removes it again,
        // so the shared player stops calling back into a finished activity.
        VoicePlayerManager.mVoicePlayer.addOnPlayerListener(this);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		if(mTopPlayButton!=null) {
			// Posted to the button with a 10 ms delay, this brings the button in line with the
			// current playback state each time the activity resumes.
			mTopPlayButton.postDelayed(new Runnable() {
        		@Override
        		public void run() {
        			refreshPlayButtons();
        		}
        	}, 10);	
		}
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		
		// Reapplies the saved locale when the activity comes back after being stopped.
		setLocale();
	}
    
    @Override
    protected void onDestroy() {
    	
    	// Dismisses the progress dialog and marks isDestroyed before the listener is removed and
    	// the base teardown runs.
    	stopProgress();
    	isDestroyed = true;
    	
    	VoicePlayerManager.mVoicePlayer.removeOnPlayerListener(this);
    	
    	super.onDestroy();
    }
	
	@Override
	public void setTitle(CharSequence title) {
		// Only the custom header title is updated, and the base implementation is not called.
		// Without a custom layout from setActionBar, mTitleView is null and the call does nothing.
		if(mTitleView!=null) {
			mTitleView.setText(title);
		}
	}
	   
	
	protected void setActionBar(boolean isHome, int layout, int title) {
        mActionBar = getSupportActionBar();
     
        //カスタムアクションバーを有効化
        mActionBar.setDisplayShowTitleEnabled(false);

        if(!isHome) {
	        //アイコン非表示
	        mActionBar.setDisplayShowHomeEnabled(false);	
        }
        // With layout 0 no custom view is installed. mTitleView and mTopPlayButton then stay null,
        // so title and play button updates are skipped.
        if(layout!=0) {
	        Context context = this;
	        LayoutInflater inflate = LayoutInflater.from(context);
	        //リソースIDをViewにして取得
	        final View customActionBarView = inflate.inflate(layout, null);
	        //カスタムビュー設定
	        mActionBar.setCustomView(customActionBarView);
	        //カスタムビュー有効
	        mActionBar.setDisplayShowCustomEnabled(true);
	        
	        mTitleView = (TextView) findViewById(R.id.header_title);
	        if(mTitleView!=null && title!=0) {
	        	mTitleView.setText(getResources().getString(title));
	        }

	        mTopPlayButton = (PlayButton) findViewById(R.id.btn_topplay);
	        // The top play button starts visible only when a spot was played before.
	        if(mTopPlayButton!=null && mPrefs.contains("LAST_PLAY_SPOT")) {
	        	mTopPlayButton.setVisibility(View.VISIBLE);
	        }
        }
	}
	
	public void close(View view) {
        finish();
	}
	
	public void back(View view) {
		finish();
	}
	
	private void initVoicePlayer() {
		// Runs only for the first activity in the process; later activities reuse the static
		// manager.
		if(mVoicePlayerManager==null) {
			
			mVoicePlayerManager = new VoicePlayerManager(getApplicationContext());
			
			// 前回再生したスポットがあれば、音声を初期化
			String spot_no = mPrefs.getString("LAST_PLAY_SPOT", null);
			String cate01_code = mPrefs.getString("LAST_PLAY_CATEGORY", null);
	
			// Without a saved spot the voice is not initialised. The saved category may still be
			// null when a spot is present.
			if (spot_no != null) {
				VoiceData voiceData = new VoiceData(getApplicationContext(),
						getLanguage(), cate01_code, spot_no);
				VoicePlayerManager.initVoice(getApplicationContext(), voiceData, false);
			}
		}
	}

	/**
	 * Toggles playback of the shared player and does nothing when no player exists.
	 */
	public void topPlay(View view) {
		if (VoicePlayerManager.mVoicePlayer != null) {
			if (VoicePlayerManager.mVoicePlayer.isPlaying()) {
				VoicePlayerManager.mVoicePlayer.pausePlaying();
			} else {
				VoicePlayerManager.mVoicePlayer.startPlaying();
			}
		}
	}
	
	protected void setLocale() {
		Utils.setLocale(getApplicationContext(), mPrefs);
	}
	
	protected String getLanguage() {
		return Utils.getLanguage(getApplicationContext(), mPrefs);
	}
	
	public void startProgress() {
		mProgressDialog.show();
		return;
	}

	public void stopProgress() {
		mProgressDialog.dismiss();
		return;
	}
 
	@Override
	public void onDataUpdated(String spot, String time) {}
    
	@Override
	public void onPlayerStarted() {
		refreshPlayButtons();
	}

	@Override
	public void onPlayerPaused() {
		refreshPlayButtons();
	}

	/**
	 * While playing, the button is shown and switched to its playing look. When not playing, a
	 * hidden button stays hidden and a visible one is switched to stopped.
	 */
	protected void refreshPlayButtons() {
		if(mTopPlayButton!=null) {
			if(VoicePlayerManager.mVoicePlayer.isPlaying()) {
				if(mTopPlayButton.getVisibility()!=View.VISIBLE) {
					mTopPlayButton.setVisibility(View.VISIBLE);
				}
				mTopPlayButton.play();
			} else {
				if(mTopPlayButton.getVisibility()==View.VISIBLE) {
					mTopPlayButton.stop();
				}
			}
		}
	}
	
	protected boolean isDestroyed = false;
}
