/*
 * Records microphone audio to an MP3 file through RecMicToMp3, plays a file back with MediaPlayer
 * and uploads a recording on a background thread. Each step is reported to an OnRecordListener
 * along with the View last passed in. Every operation works on the single path in mFileName, so
 * setFileName, setTempFileName or setFile must run before recording, playing, deleting or
 * uploading. Audio focus is requested before playback or recording and given back when they end,
 * and focus changes lower, restore or stop playback.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.uraroji.garage.android.mp3recvoice.RecMicToMp3;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;

public class VoiceRecorder implements AudioRecord.OnRecordPositionUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "VoiceRecorder";
	private SpotItem mSpotItem = null;
	private String mFileName = null;
	private MediaPlayer mPlayer = null;
	private AudioManager mAudioManager = null;
	private OnRecordListener mListener = null;
	private View mView = null;
	private Context mContext;
	private RecMicToMp3 mRecorder = null;
	
	private static final String REPLY_FILE_ROOT = "reply";
	private static final String TEMP_FILE_ROOT = "temp";
	/**
	 * Cached statically, so every instance shares the directory built from the first context that
	 * asks for it.
	 */
	private static String mReplyRoot = null;
	private static String mReplyTempRoot = null;
	
	public VoiceRecorder(Context context) {
		mContext = context;
	}
	public void startPlaying(View v) 
	{
		try {
			requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			
			if(mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setOnPreparedListener(this);
				mPlayer.setOnCompletionListener(this);
			}
			else {
				// Stopping with the previous view clears that view's selection before mView is
				// replaced; reset returns the player to idle so a new data source can be set.
				stopPlaying(mView);
				mPlayer.reset();
			}
			mView = v;
			mPlayer.setDataSource(mFileName);
			// Playback itself starts in onPrepared, which also fires onPlay.
			mPlayer.prepare();
			
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "prepare() failed");
			// Focus is given back on failure so other audio is not left interrupted.
			abandonAudioFocus();
		}
	}

	public void stopPlaying() {
		if( this.isPlaying() ) {
			mPlayer.stop();
			abandonAudioFocus();
			if( mListener != null )
				mListener.onPlayStop(mView);
		}
	}

	/**
	 * Unlike stopPlaying(), this neither abandons focus nor notifies the listener, because
	 * startPlaying requests focus again right after calling it.
	 */
	public void stopPlaying(View v) {
		if( this.isPlaying() ) {
			mPlayer.stop();
			v.setSelected(false);
			v.invalidate();
		}
	}
	
	public void startRecording(View v) 
	{
		mView = v;
		requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
		// A new recorder writes to mFileName on each call. Its position updates arrive in
		// onPeriodicNotification and are forwarded as onTimeout.
		mRecorder = new RecMicToMp3(mFileName);
		mRecorder.setOnRecordPositionUpdateListener(this);
		mRecorder.start();
		if( mListener != null )
			mListener.onRecord(mView);
	}
	
	public void cancelRecording() {
		// Stopping first means the file is no longer being written when it is deleted; onDeleted
		// may fire before onRecordCancelled.
		mRecorder.stop();
		this.abandonAudioFocus();
		deleteRecording();
		if( mListener != null )
			mListener.onRecordCancelled(mView);
	}
	
	public void stopRecording() {
		mRecorder.stop();
		this.abandonAudioFocus();
		if( mListener != null )
			mListener.onRecordStop(mView);
	}
	
	public boolean deleteRecording() {
		File file = new File(mFileName);
		// Returns false when File.delete fails, for example when nothing exists at the path. The
		// listener hears only about a successful delete.
		if( file.delete() ) {
			if( mListener != null )
				mListener.onDeleted(mView);
			return true;
		}
		return false;
	}
	
	public void release() {
		if( mPlayer != null ) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}
	
	public void setFileName(String reply_no) {
		mFileName = getFileName(mContext, reply_no);
	}
	public void setTempFileName(String spot_no) {
		// For spot_no "12" this gives "12_<current millis>.mp3" in the temp directory, so repeated
		// takes for one spot get distinct names.
		String file_name = spot_no+"_"+new Date().getTime()+".mp3";
		mFileName = getReplyTempPath(mContext)+file_name;
	}
	
	public void setFile(String file_name) {
		mFileName = file_name;
	}

	public void setSpotItem(SpotItem item) {
		mSpotItem = item;
	}

	public void setListener(OnRecordListener listener) {
		mListener = listener;
	}
	
	public static String getFileName(Context context, String reply_no) {
		return getFileStreamPath(context, reply_no).getPath();
	}

	public static boolean exists(Context context, String reply_no) {
		return getFileStreamPath(context, reply_no).exists();
	}
	public static File getFileStreamPath(Context context, String reply_no) {
		// ".mp3" is added only when missing, so "45" and "45.mp3" resolve to the same file under
		// the reply root.
		if( !reply_no.endsWith(".mp3") )
			reply_no = reply_no + ".mp3";
		return new File( getReplyRootPath(context) + reply_no);
	}
	
	private boolean renameFile(String reply_no) {
		File file = new File( mFileName );
		// Moves the recording to its permanent reply name. mFileName still holds the old path
		// afterwards.
		return file.renameTo(getFileStreamPath(mContext, reply_no));
	}
	public static String getReplyRootPath(Context context) {
		if( mReplyRoot == null ) {
			mReplyRoot = Utils.getFilePath(context) + File.separator + REPLY_FILE_ROOT + File.separator;
			
			File file = new File(mReplyRoot);
			if( !file.exists() )
				file.mkdir();
		}
		return mReplyRoot;
	}
	public static String getReplyTempPath(Context context) {
		if( mReplyTempRoot == null ) {
			// Builds the reply directory first so that the temp directory's parent exists before
			// its mkdir.
			getReplyRootPath(context);
			mReplyTempRoot = Utils.getFilePath(context) + File.separator + REPLY_FILE_ROOT + File.separator + TEMP_FILE_ROOT + File.separator;
			
			File file = new File(mReplyTempRoot);
			if( !file.exists() ) {
				file.mkdir();
			}
				
		}
		return mReplyTempRoot;
	}
	
	private void requestAudioFocus(int durationHint) {
		if( mAudioManager == null )
			mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
			durationHint);
	}

	private void abandonAudioFocus() {
		// Assumes requestAudioFocus ran earlier, since mAudioManager is only set there.
		mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		if( mListener != null )
			mListener.onTimeout(mView);	
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
	
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		abandonAudioFocus();
		if( mListener != null )
			mListener.onPlayStop(mView);
	}


	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only playback reacts here; a recording in progress is left running. Both kinds of loss
		// stop the player rather than pausing it, so playback must restart through startPlaying. A
		// gain undoes the 0.2 duck volume.
		switch (focusChange) {
		// a regain after a duck is reported as a plain gain, whatever hint was requested
		case AudioManager.AUDIOFOCUS_GAIN:
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			// restore full volume
			if( isPlaying() )
				mPlayer.setVolume(1.0f, 1.0f);
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time: stop playback
			if( isPlaying() )
				mPlayer.stop();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time, but we have to stop playback
			if (isPlaying())
				mPlayer.stop();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but it's ok to keep playing
			// at an attenuated level
			if (isPlaying())
				mPlayer.setVolume(0.2f, 0.2f);
			break;
		}
	}
	
	public void upload() {
		// Runs off the calling thread, so onUploaded and onError are delivered on this worker
		// thread. mSpotItem must be set before calling.
		new Thread( new Runnable() {
			@Override
			public void run() {
				HttpPaoPaoClient client = new HttpPaoPaoClient(mContext);
				try {
					String[] sns_info = SNSTask.getSNSInfo(mContext);
					String reply_no = client.uploadReply(mSpotItem.spot_no, mFileName, sns_info);
					// A null reply number leaves the file unrenamed and sends no callback.
					if( reply_no != null )
					{
						renameFile(reply_no);
						if( mListener != null )
							mListener.onUploaded(mView, reply_no);
					}
				} 
				catch (ConnectException e) {
					e.printStackTrace();
					if( mListener != null )
						mListener.onError(mView, mContext.getString(R.string.wor_msg_no_internet_connection));
				}
				catch (PaoPaoException e) {
					e.printStackTrace();
					if( mListener != null )
						mListener.onError(mView, e.getMessage());
				}
				
				catch (Exception e) {
					e.printStackTrace();
					if( mListener != null )
						mListener.onError(mView, e.getMessage());
				}
			}	
		}).start();			
	}
	
	public interface OnRecordListener {
		public void onRecord(View view);
		public void onPlay(View view);
		public void onTimeout(View view);
		public void onRecordStop(View view);
		public void onPlayStop(View view);
		public void onRecordCancelled(View view);
		public void onUploaded(View view, String reply_no);
		public void onError(View view, String msg);
		public void onDeleted(View view);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		if( mListener != null )
			mListener.onPlay(mView);
	}

}
