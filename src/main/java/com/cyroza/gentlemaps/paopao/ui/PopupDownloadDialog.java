/*
 * Shows a progress popup and starts downloading a product's files as soon as it is constructed.
 * The Downloader built in init gets the DownloadInfo that holds the bar and percentage label to
 * update, and the dialog to close. show() only makes the popup visible and can follow
 * construction.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.DownloadInfo;
import com.cyroza.gentlemaps.paopao.util.Downloader;

/**
 * File Download & Download progress Popup
 */
public class PopupDownloadDialog {
	private Context mContext;
	private PaoPaoDialog mDialog;
	private Downloader.DownloadListener mDownloadListener;
	private Downloader mDownloader;
	private DownloadInfo mDownInfo;
	private ProgressBar progressBar;
	private TextView title;
	private TextView percentage;

	public PopupDownloadDialog(Context context, String productId,
			Downloader.DownloadListener downloadListener) {
		this(context, productId, downloadListener, R.string.downloading_message);
	}

	public PopupDownloadDialog(Context context, String productId,
			Downloader.DownloadListener downloadListener, int msgId) {

		mContext = context;
		// Stored before init, because init hands this listener to the Downloader.
		mDownloadListener = downloadListener;
		// init must run before execute because it creates mDownloader.
		init(msgId);
		// 파일 다운로드 시작
		mDownloader.execute(productId);
	}

	private void init(int msgId) {
		mDialog = new PaoPaoDialog(mContext, R.layout.popup_download, false,
				false); // Progress
		percentage = (TextView) mDialog.findViewById(R.id.percent);
		progressBar = (ProgressBar) mDialog.findViewById(R.id.progress_down);
		title = (TextView) mDialog.findViewById(R.id.title);
		title.setText(msgId);
		progressBar.setProgress(0);
		// The bar runs from 0 to 100 because Downloader reports a whole percentage.
		progressBar.setMax(100);
		mDownInfo = new DownloadInfo();
		mDownInfo.setProgressBar(progressBar);
		mDownInfo.setPercentage(percentage);
		mDownloader = new Downloader(mContext, mDownInfo, mDialog);
		mDownloader.setListener(mDownloadListener);
	}

	public void show() {
		mDialog.show();
	}
}
