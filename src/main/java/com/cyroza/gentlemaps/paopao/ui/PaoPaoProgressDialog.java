/*
 * Progress popup for downloads, built on a non-cancelable PaoPaoDialog with a bar, a title and a
 * percent label. It implements ProgressListener so a background task can drive it. onPreExecute
 * sets the maximum and shows the dialog, onProgressUpdate moves the bars and the label, and
 * onProgressComplete closes it. The bar starts determinate at 0 of 100.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;

public class PaoPaoProgressDialog implements ProgressListener{
	
	private static final String TAG = "PaoPaoProgressDialog";
	
	private Context mContext;
	private PaoPaoDialog mDialog;
	private ProgressBar mProgressBar;
	private TextView mTitle;
	private TextView mPercent;
	
	public PaoPaoProgressDialog(Context context, int titleID) {
		mContext = context;
		init(titleID);
	}
	
	private void init(int titleID){
		// ダウンロードダイアログを作成します。
    		mDialog = new PaoPaoDialog(mContext, R.layout.popup_download, false, false);
        	mTitle = (TextView)mDialog.findViewById(R.id.title);
        	mPercent = (TextView)mDialog.findViewById(R.id.percent);
    		mProgressBar = (ProgressBar)mDialog.findViewById(R.id.progress_down);
    		mProgressBar.setIndeterminate(false);
    		mProgressBar.setProgress(0);
    		mProgressBar.setMax(100);
    		setTitle(titleID);
	}
	
	public void show(){
		 mDialog.show();
	}
	
	public void setTitle(String content){
		mTitle.setText(content);
	}
	
	public void setTitle(int resid){
		mTitle.setText(resid);
	}

	public void setProgress(int value){
		mProgressBar.setProgress(value);
		// The text shows the value as a share of the maximum: with a max of 200 from onPreExecute,
		// 50 reads "25%".
		mPercent.setText(value * 100 / mProgressBar.getMax() + "%");
	}
	
	public void setSecondaryProgress(int secondaryProgress){
		mProgressBar.setSecondaryProgress(secondaryProgress);
	}
	
	public void setIndeterminate(boolean isIndeterminate){
		mProgressBar.setIndeterminate(isIndeterminate);
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
	
	@Override
	public void onPreExecute(int... value) {
		// With no arguments the previous maximum is kept, which is 100 unless it was changed.
		if(value !=null && value.length>0) {
			mProgressBar.setMax(value[0]);
		}
		show();
	}

	@Override
	public void onProgressUpdate(int... value) {
		// The first value drives the main bar and the label. A second value sets the secondary bar
		// only when exactly two values are passed.
		if(value !=null && value.length>0) {
			setProgress(value[0]);
			if(value.length == 2){
				setSecondaryProgress(value[1]);
			}
		}
		
	}

	@Override
	public void onProgressComplete(int result, int position) {
		// Dismisses the popup whatever the result and position are.
		dismiss();
	}

	@Override
	public void onIndeterminate() {
		mProgressBar.setIndeterminate(true);		
	}

}
