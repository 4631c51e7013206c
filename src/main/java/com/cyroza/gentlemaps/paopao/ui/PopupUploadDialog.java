/*
 * Shows a popup for a recorded voice clip, with play, cancel, delete and upload buttons routed
 * through one click handler to a VoiceRecorder. setPlayer must be called before show, because
 * play, delete, upload and dismissal use the recorder without a null check. Delete and upload ask
 * again through a PopupConfirmDialog and act only on its OK. Closing this popup in any way stops
 * playback.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.util.VoiceRecorder;

public class PopupUploadDialog implements View.OnClickListener,
		DialogInterface.OnDismissListener {

	private Context mContext;
	private PaoPaoDialog mDialog;
	private PlayButton mPlay;
	private TextView mTitle;
	private VoiceRecorder mPlayer;

	public PopupUploadDialog(Context context, int titleResId) {
		mContext = context;
		init(titleResId);
	}

	private void init(int titleResId) {
		mDialog = new PaoPaoDialog(mContext, R.layout.popup_upload, false,
				false);

		mDialog.setOnDismissListener(this);
		mTitle = (TextView) mDialog.findViewById(R.id.title);
		mPlay = (PlayButton) mDialog.findViewById(R.id.btn_play);
		mPlay.setOnClickListener(this);
		mDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mDialog.findViewById(R.id.btn_delete).setOnClickListener(this);
		mDialog.findViewById(R.id.btn_upload).setOnClickListener(this);
		setTitle(titleResId);
	}

	public void show() {
		mDialog.show();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int resid) {
		mTitle.setText(resid);
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_play)
			play();
		else if (id == R.id.btn_cancel)
			cancel();
		else if (id == R.id.btn_delete)
			delete();
		else if (id == R.id.btn_upload)
			upload();
	}

	/**
	 * Toggles playback: it stops if a clip is playing and otherwise starts, passing the play
	 * button to the recorder.
	 */
	private void play() {
		if (mPlayer.isPlaying())
			mPlayer.stopPlaying(mPlay);
		else
			mPlayer.startPlaying(mPlay);
	}

	private void cancel() {
		dismiss();
	}

	private void delete() {
		PopupConfirmDialog confirm = new PopupConfirmDialog(mContext, 0,
				R.string.alert_msg_you_want_delete) {
			public void onDismiss(DialogInterface dialog) {
			}

			// Inside the anonymous class, dismiss() resolves to the confirm popup's inherited
			// method, so this closes the confirm popup, not the upload popup, before deleting.
			public void ok() {
				dismiss();
				mPlayer.deleteRecording();
			}

			public void cancel() {
			}
		};
		confirm.show();
	}

	private void upload() {
		// Playback is stopped before the upload prompt appears.
		if (mPlayer.isPlaying())
			mPlayer.stopPlaying();
		final PopupConfirmDialog confirm = new PopupConfirmDialog(mContext, 0,
				R.string.message_recordfile_upload) {
			public void onDismiss(DialogInterface dialog) {
			}

			public void ok() {
				dismiss();
				mPlayer.upload();
			}

			public void cancel() {
			}
		};
		confirm.show();
	}

	public void setPlayer(VoiceRecorder player) {
		mPlayer = player;
	}

	/**
	 * Runs on every close, including Cancel, so audio does not keep playing after the popup is
	 * gone.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (mPlayer.isPlaying())
			mPlayer.stopPlaying();
	}
}
