/*
 * Shows a two-button confirmation popup built from the popup_confirm layout, with an optional
 * title and message given as strings or string resource ids. Subclasses supply ok(), cancel() and,
 * through the dismiss listener registered in init, onDismiss(). Construction wires everything;
 * callers then call show().
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;

public abstract class PopupConfirmDialog implements View.OnClickListener,
		DialogInterface.OnDismissListener {
	private Context mContext;
	private PaoPaoDialog mDialog;

	public PopupConfirmDialog(Context context, String title, String message) {
		mContext = context;
		init(title, message);
	}

	/**
	 * A resource id of 0 leaves that text null, so init hides the view instead of looking up a
	 * string.
	 */
	public PopupConfirmDialog(Context context, int resTitle, int resMessage) {
		mContext = context;
		String strTitle = null;
		String strMessage = null;
		if (resTitle != 0)
			strTitle = mContext.getString(resTitle);
		if (resMessage != 0)
			strMessage = mContext.getString(resMessage);
		init(strTitle, strMessage);
	}

	private void init(String strTitle, String strMessage) {
		mDialog = new PaoPaoDialog(mContext, R.layout.popup_confirm, false,
				true);
		mDialog.setOnDismissListener(this);
		TextView title = (TextView) mDialog.findViewById(R.id.title);
		TextView message = (TextView) mDialog.findViewById(R.id.message);
		Button btn_ok = (Button) mDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) mDialog.findViewById(R.id.btn_cancel);
		// Null or empty text collapses the view with GONE so it takes no space in the layout.
		if (strTitle != null && strTitle.length() > 0)
			title.setText(strTitle);
		else
			title.setVisibility(View.GONE);
		if (strMessage != null && strMessage.length() > 0)
			message.setText(strMessage);
		else
			message.setVisibility(View.GONE);

		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	/**
	 * OK only calls ok() and leaves the popup open, so ok() must dismiss it if needed; Cancel
	 * dismisses first and then calls cancel().
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_ok)
			ok();
		else if (id == R.id.btn_cancel) {
			mDialog.dismiss();
			cancel();
		}
	}

	public abstract void ok();

	public abstract void cancel();

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

}
