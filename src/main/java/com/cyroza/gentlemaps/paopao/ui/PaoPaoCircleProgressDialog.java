/*
 * A borderless dialog that can't be cancelled, whose only content is a ProgressBar on a
 * transparent window. show and dismiss check the state first, and the timeout runnable simply
 * calls dismiss.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

import com.cyroza.gentlemaps.paopao.data.PaoPao;

/**
 * A spinning circle over the screen while work runs. show and dismiss may be called in any
 * state; showWithTimer closes it by itself after the connection timeout unless stopTimer comes
 * first.
 */
public class PaoPaoCircleProgressDialog extends Dialog {

	private final Context mContext;
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread whichever thread arms it.
	 */
	private final Handler mTimerHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public PaoPaoCircleProgressDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
	}

	@Override
	public void show() {
		// A finishing activity can no longer add a dialog window, so show does nothing then.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		if (!isShowing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		if (isShowing()) {
			try {
				super.dismiss();
			} catch (IllegalArgumentException e) {
				// the window is already gone with its activity
			}
		}
	}

	public void showWithTimer() {
		// The old timeout is removed first, so each call restarts the full wait instead of an
		// earlier timer closing the dialog early.
		mTimerHandler.removeCallbacks(mTimeout);
		show();
		mTimerHandler.postDelayed(mTimeout, PaoPao.CONNECTION_TIMEOUT_MILLISECONDS);
	}

	public void stopTimer() {
		mTimerHandler.removeCallbacks(mTimeout);
		dismiss();
	}
}
