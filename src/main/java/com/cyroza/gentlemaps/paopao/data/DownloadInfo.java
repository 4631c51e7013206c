/*
 * Holder that a download popup fills with its progress bar, percentage text and state, so download
 * code can update that popup; the views are kept as given and are null until set.
 */
package com.cyroza.gentlemaps.paopao.data;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The progress views of one download popup and the state of its download.
 */
public class DownloadInfo {

	public enum DOWNLOAD_STATE {
		DOWNLOADING
	}

	private ProgressBar mProgressBar;
	private TextView mPercentage;
	private DOWNLOAD_STATE mStatus;

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public TextView getPercentage() {
		return mPercentage;
	}

	public void setPercentage(TextView percentage) {
		mPercentage = percentage;
	}

	public void setStatus(DOWNLOAD_STATE status) {
		mStatus = status;
	}
}
