/*
 * Shows a text-entry popup pre-filled with a given message, with OK and Cancel buttons that call
 * the subclass's ok() and cancel(); getMessage() reads the edited text back.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyroza.gentlemaps.paopao.R;

public abstract class PopupInputDialog implements View.OnClickListener,
		DialogInterface.OnDismissListener {
	private Context mContext;
	private EditText mEditText;
	private PaoPaoDialog mDialog;

	public PopupInputDialog(Context context, String userMsg) {
		mContext = context;
		init(userMsg);
	}

	private void init(String userMsg) {
		mDialog = new PaoPaoDialog(mContext, R.layout.popup_input, false, true);
		mDialog.setOnDismissListener(this);
		mEditText = (EditText) mDialog.findViewById(R.id.text_message);
		mEditText.setText(userMsg);

		Button btn_ok = (Button) mDialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) mDialog.findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	/**
	 * OK leaves the popup open, so ok() can read getMessage() and then dismiss; Cancel dismisses
	 * before calling cancel().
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
		// Moves the cursor to the end of the pre-filled text; for example, text of length 5 puts
		// it at position 5.
		if (mEditText != null && mEditText.length() > 0)
			mEditText.setSelection(mEditText.length());

	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * Leading and trailing whitespace is removed, so text made only of spaces yields an empty
	 * string.
	 */
	public String getMessage() {
		return mEditText.getText().toString().trim();
	}

}
