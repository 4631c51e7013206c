/*
 * Downloads voice files in the background and reports progress and results to a DownloadListener.
 * Given a product id, it reads the matching spot list from the local database and downloads each
 * spot through HttpPaoPaoClient. It publishes completed counts, which onProgressUpdate turns into
 * a percentage, and closes the dialog when done. Given a null id, it downloads the single spot and
 * voice set through setSpotItem and setVoiceData. The listener must be set before execute, since
 * the outcome and error paths call it.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.DownloadInfo;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.ui.PaoPaoDialog;

import java.net.ConnectException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Spot Voice file Download & Download Progress provide Class
 */
public class Downloader extends AsyncTask<Object, Integer, Void> {
	private static final String TAG = "Downloader";
	private DownloadListener mDownloadListener;
	private PaoPaoDialog mDialog;
	private ProgressBar mProgressBar;
	private TextView percentage;
	private Context mContext;
	private DownloadInfo mDownloadInfo;
	private SharedPreferences mPrefs;
	/**
	 * Filled by getSpotListByInAppProduct and appended to by the String overload of
	 * getArrSpotList, which writes to this field rather than to a passed list.
	 */
	private ArrayList<SpotItem> mArrSpotList;
	private SpotItem mSpotItem;
	private VoiceData mVoiceData;
	private HttpPaoPaoClient paperClient;

	public void setListener(DownloadListener downloadLitener) {
		mDownloadListener = downloadLitener;
	}

	public Downloader(Context context, DownloadInfo downloadInfo,
			PaoPaoDialog dialog) {
		mContext = context;
		mDownloadInfo = downloadInfo;
		mDialog = dialog;
		mPrefs = Utils.getSharedPreference(mContext);
		paperClient = new HttpPaoPaoClient(mContext);
	}

	public SpotItem getSpotItem() {
		return mSpotItem;
	}

	public void setSpotItem(SpotItem spotItem) {
		mSpotItem = spotItem;
	}

	public VoiceData getVoiceData() {
		return mVoiceData;
	}

	public void setVoiceData(VoiceData voiceData) {
		mVoiceData = voiceData;
	}

	Handler progressHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				int[] val = (int[]) msg.obj;
				publishProgress(val[0], val[1]);
			}
			}
		}
	};

	/**
	 * Runs on the UI thread before doInBackground and takes the views from DownloadInfo so that
	 * progress updates can reach them.
	 */
	protected void onPreExecute() {
		mDownloadInfo.setStatus(DownloadInfo.DOWNLOAD_STATE.DOWNLOADING);
		mProgressBar = mDownloadInfo.getProgressBar();
		percentage = mDownloadInfo.getPercentage();
	}

	protected Void doInBackground(Object... params) {
		try {
			String productId = (String) params[0];
			String lang = Utils.getLanguage(mContext, mPrefs);
			if (productId != null) {
				Log.d("Download", ">> IN APP PRODUCT : " + productId
						+ "  download Start !!");
				mArrSpotList = getSpotListByInAppProduct(productId);
				Log.d("Download", "Total to be downloaded file count >> "
						+ mArrSpotList.size());
				int complCount = 0;
				for (int i = 0; i < mArrSpotList.size(); i++) {
					if (paperClient.download(mArrSpotList.get(i),
							mDownloadListener, lang)) {
						complCount++;
					}
					// Publishes after each spot whether or not it succeeded, so the bar tracks
					// successful files; for example, 8 spots with 3 done gives 37%.
					publishProgress(mArrSpotList.size(), complCount);
				}

				// An empty spot list also counts as complete, since 0 equals 0. When any file
				// fails, the dialog closes without onDownloadCompleted being called.
				if (complCount == mArrSpotList.size()) {
					mDialog.dismiss();
					mDownloadListener.onDownloadCompleted(productId);
				} else {
					// 최소 1개 이상의 파일 다운로드 실패시
					mDialog.dismiss();
				}
			} else {
				// 한개의 음성 파일 다운로드할 경우
				Log.d("Player Logic", ">> Spot voice download Start !!");
				if (paperClient.download(mSpotItem, mVoiceData,
						mDownloadListener, lang)) {
					// Passes the null productId on to the listener.
					mDownloadListener.onDownloadCompleted(productId);
				}
			}
		} catch (ConnectException e) {
			e.printStackTrace();
			if (mDialog != null)
				mDialog.dismiss();
			mDownloadListener.onException(mContext
					.getString(R.string.wor_msg_no_internet_connection));
		} catch (PaoPaoException e) {
			e.printStackTrace();
			if (mDialog != null)
				mDialog.dismiss();
			mDownloadListener.onException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			if (mDialog != null)
				mDialog.dismiss();
			mDownloadListener.onException(e.getMessage());
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int totalFileCount = values[0];
		int completedFileCount = values[1];
		// Integer division truncates; for example, 1 of 3 files gives 33.
		int position = completedFileCount * 100 / totalFileCount;
		// mProgressBar stays null if DownloadInfo had no bar; percentage is assumed to be set
		// whenever the bar is.
		if (mProgressBar != null) {
			mProgressBar.setProgress(position);
			percentage.setText(position + "%");

		}
	}

	public interface DownloadListener {
		public void onDownloadCompleted(String pruductId);

		public void onException(String detailMessage);

		public void onCanclled();
	}

	/**
	 * 인앱결제 카테고리별 스팟리스트 조회
	 * 
	 * @param productId
	 * @return
	 */
	private ArrayList<SpotItem> getSpotListByInAppProduct(String productId) {

		DBAdapter dbAdapter = null;
		Cursor cursor = null;
		mArrSpotList = new ArrayList<SpotItem>();
		try {
			dbAdapter = new DBAdapter(mContext);
			dbAdapter.open();
			// Handles three kinds of product: the free item gets FREE spots, the all item gets
			// category spots, and any other id is read as a single category code.
			if (productId.equals("paopao_item_free")) {
				// 콘텐츠 id 가 FREE 인 productId일 경우 - Free 스팟 리스트만 조회
				cursor = dbAdapter
						.query("select spot_no, cate01_code from spot_prof where type = 'FREE' order by spot_no ");
				mArrSpotList = getArrSpotList(cursor, "");
			} else if (productId.equals("paopao_item_all")) {
				// Without a stored paopao_item_all key, only categories with a non-empty receipt
				// are included, followed by the FREE spots. With the key, all five categories are
				// included and FREE spots are not queried separately.
				if (!mPrefs.contains("paopao_item_all")) {
					// 전체 구매 기록이 없을 때 ( 처음구매 )
					for (int i = 0; i < 5; i++) {
						// Formats i+1 to four digits, so the loop builds the codes CO0001 through
						// CO0005.
						NumberFormat nf = new DecimalFormat("0000");
						// 콘텐츠 id가 all 인 productId일 경우 - 영수증 인증 받은 스팟리스트만 조회
						String cate01_code = "CO" + nf.format(i + 1);
						if (!paperClient.getReceipt(cate01_code).equals("")) {
							cursor = dbAdapter
									.query("select spot_no, cate01_code from spot_prof where cate01_code = ? order by spot_no ",
											new String[] { cate01_code });
							mArrSpotList = getArrSpotList(cursor,
									mArrSpotList);
						}
					}
					cursor = null;
					// FREE 스팟
					cursor = dbAdapter
							.query("select spot_no, cate01_code from spot_prof where type = 'FREE' order by spot_no ");
					mArrSpotList = getArrSpotList(cursor, mArrSpotList);

				} else {
					// 전체 구매 기록이 있을 때 (처음구매아님) - 모든 카테고리의 스팟 리스트 조회
					for (int i = 0; i < 5; i++) {
						NumberFormat nf = new DecimalFormat("0000");
						String cate01_code = "CO" + nf.format(i + 1);
						cursor = dbAdapter
								.query("select spot_no, cate01_code from spot_prof where cate01_code = ? order by spot_no ",
										new String[] { cate01_code });
						mArrSpotList = getArrSpotList(cursor, mArrSpotList);
					}
				}
			} else {
				// Category 별 스팟 리스트 조회
				String cate01_code = productId.substring(12).toUpperCase(
						Locale.KOREA);
				cursor = dbAdapter
						.query("select spot_no, cate01_code from spot_prof where cate01_code = ? order by spot_no ",
								new String[] { cate01_code });
				mArrSpotList = getArrSpotList(cursor, cate01_code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mDialog != null)
				mDialog.dismiss();
			mDownloadListener.onException(mContext
					.getString(R.string.err_msg_unexpected_problem));
		} finally {
			// Runs whether or not the queries succeeded, closing the cursor and the database.
			if (dbAdapter != null) {
				dbAdapter.closeCursor(cursor);
				dbAdapter.close();
			}
		}
		return mArrSpotList;
	}

	/**
	 * Appends to mArrSpotList and returns it; the type is FREE only when the passed code equals
	 * paopao_item_free, and OPEN otherwise.
	 */
	private ArrayList<SpotItem> getArrSpotList(Cursor cursor,
			String cate01_code) {
		while (cursor.moveToNext()) {
			SpotItem spotItem = new SpotItem();
			spotItem.spot_no = cursor.getString(0);
			spotItem.cate01_code = cursor.getString(1);

			if (cate01_code.equals("paopao_item_free"))
				spotItem.type = "FREE";
			else
				spotItem.type = "OPEN";

			mArrSpotList.add(spotItem);
		}
		return mArrSpotList;
	}

	/**
	 * Appends rows to the given list and returns that same list; every item is typed OPEN, and a
	 * null category column leaves the item's cate01_code unset.
	 */
	private ArrayList<SpotItem> getArrSpotList(Cursor cursor,
			ArrayList<SpotItem> arrSpotList) {
		while (cursor.moveToNext()) {

			SpotItem spotItem = new SpotItem();
			spotItem.spot_no = cursor.getString(0);
			if (cursor.getString(1) != null)
				spotItem.cate01_code = cursor.getString(1);
			spotItem.type = "OPEN";
			arrSpotList.add(spotItem);
		}
		return arrSpotList;
	}
}
