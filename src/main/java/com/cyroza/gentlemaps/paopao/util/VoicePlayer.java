/*
 * Plays one voice file at a time through a single MediaPlayer, can drive a seek bar and time
 * labels, and tracks audio focus. startPlaying either continues the same prepared file through
 * continuePlaying or reloads a new one through load. Once a load is prepared, onPrepared requests
 * focus, starts playback, notifies listeners and records the spot. Losing focus while playing
 * pauses and sets mFocusPaused, so that a later gain resumes through continuePlaying. A Handler
 * loop refreshes the seek bar and progress text every 500 ms, and pausing, seeking or releasing
 * removes it. Each start saves the spot to preferences and its last_playtime to the database on a
 * background thread.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.PlayButton;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 音声再生
 *
 */
public class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
	
	private final static String TAG = "VoicePlayer";
    // MediaPlayer
    private MediaPlayer mPlayer;

    /**
     * Set true only in onPrepared, and cleared by load, release and initPlaying. continuePlaying
     * uses it to choose between calling start() directly and preparing again.
     */
    private boolean mPrepared = false;

    /** [AudioFocusのために一時停止したか?] */
    private boolean mFocusPaused = false;
    
	/**
	 * The current item. startPlaying compares its voice file path to decide whether to continue or
	 * reload, and load reads the file from it.
	 */
	private VoiceData mVoiceData;
	
    // 再生位置
    private int mAudioPosition = 0;

    /**
     * When false, setVoicePlayer never looks up seekBar, tv_progress or tv_total, so every UI
     * update here checks this flag first.
     */
    public boolean mUseSeekBar = false;
    private Context mContext;
    
    // プレイヤーUI
    private SeekBar seekBar;
    private TextView tv_progress,tv_total;
   
    /**
     * Read only by equals(View), which tells callers whether a view is this player's button.
     */
    private PlayButton btn_play;
    
	// volume audiofocus
    private AudioManager mAudioManager = null;
    
    // player listener
    private ArrayList<OnPlayerListener> mPlayerListener = null;
    
	/**
	 * プレイヤーリスナ
	 */
	public interface OnPlayerListener {
		void onPlayerStarted();
		void onPlayerPaused();
		void onDataUpdated(String spotNo, String last_playtime);
	}
    
    /**
     * The MediaPlayer is created right away, but the views are bound later by setVoicePlayer.
     */
    public VoicePlayer( Context context, boolean useSeekBar) {
    	mContext = context;
    	mUseSeekBar = useSeekBar;
    	
		setMediaPlayer();
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}
    
	/**
	 * Registers this object for prepared and completion callbacks. load calls it again after
	 * release has set mPlayer to null.
	 */
	public void setMediaPlayer(){
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
	}
    
    /**
     * プレイヤーUIの設定
     * @param rootView
     * @param useSeekBar
     */
	public void setVoicePlayer(View rootView, boolean useSeekBar){
		Log.d(TAG, "setVoicePlayer:"+useSeekBar);
		
		mUseSeekBar = useSeekBar;
		if(mUseSeekBar){
	        seekBar = (SeekBar)rootView.findViewById(R.id.seekBar);
	        tv_progress = (TextView)rootView.findViewById(R.id.textView_progress);
	        tv_total = (TextView)rootView.findViewById(R.id.textView_total);
	        seekBar.setOnSeekBarChangeListener( mOnSeek );
		}
        btn_play = (PlayButton)rootView.findViewById(R.id.btn_play);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp){
		Log.d(TAG, "onPrepared()");
		
		requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
		
		// UIの設定
		if(mUseSeekBar){
			// Starts the 500 ms refresh loop of mProgressChecker.
			processUpdateHandler.post(mProgressChecker);
			tv_total.setText(Utils.getInstance().makeTimeString(mContext, mPlayer.getDuration()));
			tv_progress.setText(Utils.getInstance().makeTimeString(mContext, 0));
			seekBar.setMax(mPlayer.getDuration());
			mp.seekTo(0);
		}
		
		mPrepared = true;
		mp.start();

		// リスナ発信
		if(mPlayerListener != null){
			for(OnPlayerListener listener : mPlayerListener){
				listener.onPlayerStarted();
			}
		}

		// 再生場所をDBの保存
		saveLastPlaySpot();
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
    	Log.d(TAG, "onCompletion");
    	// 再生完了はmFocusPausedリセット
    	abandonAudioFocus();
    	mFocusPaused = false;
		// リスナ発信
    	if(mPlayerListener != null){
			for(OnPlayerListener listener : mPlayerListener){
				listener.onPlayerPaused();
			}
        }
    }
    
	/**
	 * If getCurrentPosition throws, for example in a player state that does not allow it, the bar
	 * is set to 0.
	 */
	public void setProgress(){
		if(mPlayer != null){
			int currentposition;
			try{
				currentposition = mPlayer.getCurrentPosition();
			}catch(Exception e){
				currentposition = 0;
			}
			if(seekBar != null){
				seekBar.setProgress(currentposition);
			}
		}
	}

    /**
     * オーディオフォーカスを再取得後、再生のステータス
     */
    public void continuePlaying() {
    	
    	if(!isPlaying()){
			Log.d(TAG, "continuePlaying()");
			try {
				if(mPrepared){
					requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
		    		// UIの設定
					if(mUseSeekBar){
						processUpdateHandler.post(mProgressChecker);
						tv_total.setText(Utils.getInstance().makeTimeString(mContext, mPlayer.getDuration()));
						// The label shows 0 even when playback resumes mid-file, and the checker
						// posted above rewrites it on its first run.
						tv_progress.setText(Utils.getInstance().makeTimeString(mContext, 0));
						seekBar.setMax(mPlayer.getDuration());
					}
					mPlayer.start();
			        // [Listenerに通知する]
					if(mPlayerListener != null){
						for(OnPlayerListener listener : mPlayerListener){
							listener.onPlayerStarted();
						}
					}

					// 再生場所をDBに保存
					saveLastPlaySpot();
				}else{
					// On success the prepared callback, not this method, starts playback.
					mPlayer.prepare();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// An illegal state rebuilds everything: release nulls the player, and load creates
				// a new one and prepares mVoiceData again.
				release();
				load();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}else{ // 再生中の場合はseekbar設定
			if(mUseSeekBar){
				processUpdateHandler.post(mProgressChecker);
				tv_total.setText(Utils.getInstance().makeTimeString(mContext, mPlayer.getDuration()));
				tv_progress.setText(Utils.getInstance().makeTimeString(mContext, 0));
				seekBar.setMax(mPlayer.getDuration());
			}
    	}
    }

    /**
     * Used only before load, which resets the player afterwards in any case.
     */
    private void stopPlaying() {
    	if ( isPlaying() ) {
            Log.d(TAG, "stopPlaying()");
            mPlayer.stop();
    	}
    }
    
    /**
     * Forgets the current item and removes the two remembered-spot preference keys. Any exception
     * is only printed.
     */
    public void initPlaying() {
    	try{
			mVoiceData = null;
    		// Clearing mPrepared forces the next startPlaying() to reload. The player itself is
    		// not stopped here, and a later focus gain does not resume the cleared item.
    		mPrepared = false;
    		mFocusPaused = false;
    		
    		SharedPreferences.Editor editor = Utils.getSharedPreference(mContext).edit();
    		editor.remove("LAST_PLAY_SPOT");
    		editor.remove("LAST_PLAY_CATEGORY");
    		editor.commit();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

    /**
     * 再生中一時停止
     */
    public void pausePlaying() {
        if ( isPlaying() ) {
			Log.d(TAG, "pausePlaying()");
            mPlayer.pause();
            mAudioPosition = mPlayer.getCurrentPosition();
            if(mUseSeekBar){
            	processUpdateHandler.removeCallbacksAndMessages(null);
            }

            // リスナ発信
            if(mPlayerListener != null){
    			for(OnPlayerListener listener : mPlayerListener){
            		listener.onPlayerPaused();
            	}
            }
        }
    }
    
    /**
     * Afterwards isPlaying() returns false because mPlayer is null, and the next load builds a new
     * player.
     */
    public void release(){
    	if(mUseSeekBar){
        	processUpdateHandler.removeCallbacksAndMessages(null);
    	}
	    if(mPlayer != null){
	    	mPlayer.release();
	        mPlayer = null;
	    }
	    mPrepared = false;
	    // A released player is not resumed by a later focus gain, and it gives the focus back.
	    mFocusPaused = false;
	    abandonAudioFocus();
    }

    public void startPlaying() {
    	startPlaying(mVoiceData);
    }
    
    /**
     * A null item, or one with a null or empty spot number, is ignored. If the same file is
     * already prepared, playback continues. Otherwise the item replaces mVoiceData and is
     * reloaded. For example, a second call with the playing file only refreshes the seek bar.
     */
    public void startPlaying(VoiceData voiceData) {
    	if(voiceData == null || voiceData.getSpotNo() == null || voiceData.getSpotNo().length() == 0)
    		return;
    	
		Log.d(TAG, "startPlaying");
		
		if ( (mVoiceData != null) && 
				(mVoiceData.getVoice().equals(voiceData.getVoice())) &&
				(mPrepared) ) {
			continuePlaying();
		} else {
			mVoiceData = voiceData;
			stopPlaying();
	    	load();
		}
	}

    @SuppressWarnings("resource")
	private void load() {
		Log.i(TAG, mVoiceData.toString());
		Log.i(TAG, "--------------------");
		FileInputStream inputStream=null;
		try {
	    	// Cleared first, so a failed load never leaves the player marked as prepared.
	    	mPrepared = false;
	    	if(mPlayer == null){
	    		setMediaPlayer();
	    	}
	    	
	    	mPlayer.reset();
			inputStream = new FileInputStream(mVoiceData.getVoice());
			mPlayer.setDataSource(inputStream.getFD());
			mPlayer.prepare();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}finally{
    		try{ inputStream.close(); }catch(Exception e){}
    	}
    }

	/**
	 * Resets both time labels to the string in R.string.player_reset_time.
	 */
	public void playerUIInitSet(){
		if(mUseSeekBar){
			tv_total.setText(mContext.getString(R.string.player_reset_time));
			tv_progress.setText(mContext.getString(R.string.player_reset_time));
		}
	}

	public boolean isPlaying() {
		return (mPlayer != null) && (mPlayer.isPlaying());
	}
	
	public int getCurrentPosition(){
		return mPlayer.getCurrentPosition();
	}
	
    /**
     * handle the player UI.
     */
    public Handler processUpdateHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 0){
				tv_progress.setText(Utils.getInstance().makeTimeString(mContext, mPlayer.getCurrentPosition()));
			}
			return false;
		}
	});
    
    /**
     * オーディオフォーカスをリクエスト
     */
    private void requestAudioFocus(int durationHint){
    	Log.d(TAG, "requestAudioFocus:"+durationHint);
    	
    	mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	};

    /**
     * Linsterを登録
     */
	public void addOnPlayerListener(OnPlayerListener listener) {
		if(mPlayerListener == null){
			mPlayerListener = new ArrayList<OnPlayerListener>();
		}
		if(!mPlayerListener.contains(listener)){
			mPlayerListener.add(listener);
		}
	}

    /**
     * Linsterを削除
     */
	public void removeOnPlayerListener(OnPlayerListener listener) {
		if(mPlayerListener != null){
			mPlayerListener.remove(listener);
		}
	}
	
	/**
	 * オーディオフォーカスを解除する
	 */
	private void abandonAudioFocus(){
    	Log.d(TAG, "abandonAudioFocus:");
		mAudioManager.abandonAudioFocus(this);
	};
    
    /**
     * OnAudioFocusChangeListener.onAudioFocusChange()<br>
     * 
     * [Automaticaly issued callback method  on AudioFocus changed situation]
     */
	@Override
	public void onAudioFocusChange(int focusChange) {
    	Log.d(TAG, "onAudioFocusChange:"+focusChange+":::"+isPlaying()+",,,"+mFocusPaused);
    	switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			Log.d(TAG, "Focus Gain:"+focusChange+":::"+isPlaying()+","+mFocusPaused);
        	// フォーカス喪失で一時停止していた場合は再開
			if(mFocusPaused){
				continuePlaying();
				mFocusPaused = false;
			}
			// 音量を戻す: the regain after a duck comes as this plain gain
			if (isPlaying()) {
				mPlayer.setVolume(1.0f, 1.0f);
			}
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        	Log.d(TAG, "Focus Loss:"+focusChange+":::"+isPlaying());
        	// Loss comes
			if (isPlaying()) {
				pausePlaying();
				mFocusPaused = true;
            }
            break;
        // Ducking drops volume to 0.2. It is restored when a later gain arrives while playing.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        	if (isPlaying()) {
        		// 音量低く
            	mPlayer.setVolume(0.2f, 0.2f);
        	}
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
        	if (isPlaying()) {
        		// 音量を戻す
            	mPlayer.setVolume(1.0f, 1.0f);
        	}
            break;
    	}
	}

	
    /**
     * Seekbar変換
     */
	SeekBar.OnSeekBarChangeListener mOnSeek = new SeekBar.OnSeekBarChangeListener() {
		// 停止以前の状態を覚えておくためのbooleanです。再開時に使います
		boolean mHasPaused=false;

		public void onStopTrackingTouch(SeekBar seekBar) {
			// トラッキングタッチの終了
			resume();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// トラッキングタッチの開始
			processUpdateHandler.removeCallbacksAndMessages(null);
			pause();
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// 進捗の変更
			if (fromUser == true) {
				// Since the seek bar max equals the duration, progress is already in milliseconds.
				mAudioPosition = progress;
				mPlayer.seekTo(mAudioPosition);
			}
		}

		private void pause() {
			if (isPlaying()) {
				mHasPaused = true;
				mPlayer.pause();
			}
			mAudioPosition = mPlayer.getCurrentPosition();
			if(mUseSeekBar)
				processUpdateHandler.removeCallbacksAndMessages(null);
		}

		private void resume() {
			mPlayer.seekTo(mAudioPosition);
			if(mUseSeekBar)
				seekBar.setProgress(mAudioPosition);
			if(mHasPaused){
				mPlayer.start();
				mHasPaused=false;
			}
			processUpdateHandler.post(mProgressChecker);
		}
	};
    
	/**
	 * 再生と同時にSeekbarの位置変更をための Runnable
	 */
	private Runnable mProgressChecker = new Runnable(){
		@Override
		public void run() {
			setProgress();
			processUpdateHandler.sendEmptyMessage(0);
			processUpdateHandler.postDelayed(mProgressChecker, 500);
		}
	};

    /**
     * Stores the item without loading it. A later startPlaying() with no arguments plays it.
     */
    public void setVoiceData(VoiceData voiceData){
    	mVoiceData = voiceData;
    }
    
    public VoiceData getVoiceData(){
    	return mVoiceData;
    }
    
    /**
     * Viewがプレイーやボタンかのチェック
     */
    public boolean equals(View v){
    	if(btn_play != null && btn_play.equals(v)){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * 再生場所をDBに保存<br>
     * DBのlast playtimeを更新
     */
    private void saveLastPlaySpot(){
    	// The file and DB writes run off the caller's thread. The item is taken when the thread
    	// is started, so a later item or initPlaying() does not change what it saves.
    	final VoiceData voiceData = mVoiceData;
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
		    	synchronized (mContext) {
		    		String spotNo = voiceData.getSpotNo();
			    	Log.d(TAG, "*******************saveLastPlaySpot:"+spotNo+","+voiceData.getCate01_code());
			    	
		    		SharedPreferences.Editor editor = Utils.getSharedPreference(mContext).edit();
		    		editor.putString("LAST_PLAY_SPOT", spotNo);
		    		editor.putString("LAST_PLAY_CATEGORY", voiceData.getCate01_code());
		    		editor.commit();
		    		
		    		DBAdapter dbAdapter = null;

		    		// 保存する時間文字列を生成
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String playTime = sdf.format(new Date());
					
					try{
				    	dbAdapter = new DBAdapter(mContext);
				    	dbAdapter.open();
				    	// spot_profのlast_playtimeを書き込む
				    	ContentValues cv = new ContentValues();
				    	cv.put("last_playtime", playTime);
				    	String where = "spot_no = ?";
				    	String[] whereArgs = {spotNo};
				    	dbAdapter.update( "spot_prof", cv, where, whereArgs);
				    	
				    	// リスナ発信
				    	if(mPlayerListener != null){
				    		for(OnPlayerListener listener : mPlayerListener){
				            	listener.onDataUpdated(spotNo, playTime);
				            }
			            }
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}finally{
			    		if ( dbAdapter != null ) { dbAdapter.close(); }
			    			
			    	}
		        }
			}
		}).start();
    }

}
