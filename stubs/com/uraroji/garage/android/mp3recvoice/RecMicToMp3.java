package com.uraroji.garage.android.mp3recvoice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the RecMicToMp3 library (the microphone): records mono 16-bit PCM through
 * android.media.AudioRecord into the given file, written raw (there is no mp3 encoder here),
 * at most as fast as the sound's own time runs. When MAX_RECORDING_MILLIS have passed since
 * start() and it is still recording, the time limit is reported on the main thread through the
 * position listener's onPeriodicNotification.
 */
public class RecMicToMp3 {
	private static final String TAG = "RecMicToMp3";
	private static final int SAMPLE_RATE = 8000;
	private static final long MAX_RECORDING_MILLIS = 60 * 1000;

	private final String mFilePath;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AudioRecord.OnRecordPositionUpdateListener mListener;
	private AudioRecord mAudioRecord;
	private Thread mThread;
	private volatile boolean mIsRecording = false;

	private final Runnable mTimeLimit = new Runnable() {
		@Override
		public void run() {
			if (mIsRecording && mListener != null) {
				mListener.onPeriodicNotification(mAudioRecord);
			}
		}
	};

	public RecMicToMp3(String filePath) {
		mFilePath = filePath;
	}

	public void setOnRecordPositionUpdateListener(AudioRecord.OnRecordPositionUpdateListener listener) {
		mListener = listener;
	}

	public void start() {
		if (mIsRecording) {
			return;
		}
		final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		mAudioRecord.startRecording();
		mIsRecording = true;
		mHandler.postDelayed(mTimeLimit, MAX_RECORDING_MILLIS);

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(mFilePath);
					byte[] buffer = new byte[bufferSize];
					long written = 0;
					long begin = System.nanoTime();
					while (mIsRecording) {
						int count = mAudioRecord.read(buffer, 0, buffer.length);
						if (count < 0) {
							Log.e(TAG, "AudioRecord.read: " + count);
							break;
						}
						output.write(buffer, 0, count);
						written += count;
						// a real microphone blocks until the samples exist; keep to that pace
						long ahead = written * 1000 / (SAMPLE_RATE * 2) - (System.nanoTime() - begin) / 1000000;
						if (ahead > 0) {
							Thread.sleep(ahead);
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "write failed", e);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}
				}
			}
		});
		mThread.start();
	}

	/** Stops recording; the file is complete when this returns. */
	public void stop() {
		if (!mIsRecording) {
			return;
		}
		mIsRecording = false;
		mHandler.removeCallbacks(mTimeLimit);
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
	}
}
