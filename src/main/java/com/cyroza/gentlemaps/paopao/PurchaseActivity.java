/*
 * Lists the app's purchasable spot packs (the full version, five categories, the free pack and a
 * coupon entry) and lets the user buy, redeem a coupon for, or download each one. onCreate checks
 * the network, and then a worker thread reads per-category spot counts from the database into
 * InappItem objects. The worker then sends message 10 to mHandler, which calls the subclass's
 * startBillingService. When message 8 arrives, setInappInfo merges mPurchaseList and mSkuList into
 * those items using order ids kept in preferences, and initUi then binds them to the views.
 * Purchases, coupons and Downloader callbacks later change the view statuses. mPurchaseFlag
 * decides the result code returned by finish.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyroza.gentlemaps.paopao.data.InappItem;
import com.cyroza.gentlemaps.paopao.data.InappItem.INAPP_STATUS;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.Purchase;
import com.cyroza.gentlemaps.paopao.data.SkuDetails;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;
import com.cyroza.gentlemaps.paopao.db.DBAdapter;
import com.cyroza.gentlemaps.paopao.db.PurchaseDataUpdate;
import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.ui.InappItemView;
import com.cyroza.gentlemaps.paopao.ui.PopupConfirmDialog;
import com.cyroza.gentlemaps.paopao.ui.PopupDownloadDialog;
import com.cyroza.gentlemaps.paopao.util.Downloader;
import com.cyroza.gentlemaps.paopao.util.HttpPaoPaoClient;
import com.cyroza.gentlemaps.paopao.util.PaoPaoException;
import com.cyroza.gentlemaps.paopao.util.Utils;
import com.cyroza.gentlemaps.paopao.util.VoiceUtils;

import java.net.ConnectException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public abstract class PurchaseActivity extends BaseActivity implements InappItemView.InappActionListener, Downloader.DownloadListener {
	private static final String TAG = "PurchaseActivity";

	private TextView mTextView_currSpot;
	private InappItemView mView_currspot, mView_full, mView_free, mItem_coupon;
	/**
	 * There are always exactly five category views, and initUi reads mInappItemList[0..4], so the
	 * database must give at least five categories.
	 */
	private InappItemView[] mView_inappItem = new InappItemView[5];
	private InappItem mInappItemFull, mInappItemFree, mInappItemCoupon;
	/**
	 * Holds one entry per category row in cate01_code order, and setInappInfo puts each category
	 * SKU at the slot given by the number after "co".
	 */
	private InappItem[] mInappItemList;
	protected List<Purchase> mPurchaseList;
	protected List<SkuDetails> mSkuList;

	private SpotItem mSpotItem;
	/**
	 * Set after any successful purchase or coupon, and turned into RESULT_OK by finish.
	 */
	private boolean mPurchaseFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		setActionBar(false, R.layout.header_custom, R.string.menu_purchase);
		
		// Without a network the activity finishes at once, so billing never starts and onDestroy
		// stops a service that was never started.
		if (Utils.isNetworkAvailable(getApplicationContext())) {
			getCategoryInfo();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.wor_msg_no_internet_connection), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		stopBillingService();
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		setResult(mPurchaseFlag ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}

	private void getCategoryInfo() {
		// Message 7 shows the progress indicator before the worker thread starts.
		mHandler.sendEmptyMessage(7);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// isDestroyed is checked again before message 10 so that a closed activity does
				// not start billing.
				if (isDestroyed) {
					return;
				}
				
				DBAdapter db = null;
				try {
					db = new DBAdapter(getApplicationContext());
					db.open();

					mSpotItem = getIntent().getParcelableExtra("SPOT_ITEM");
					
					// Groups spots by category for the current language, and column 2 is the spot
					// count, so each slot here gets only spotCount; setInappInfo fills in the id,
					// name, price and status later.
					Cursor cr = db.query("select a.cate01_code, b.desc, count(a.spot_no) " + "  from spot_prof a, cate01_list b " + " where a.cate01_code = b.cate01_code " + "   and b.lang = ? " + " group by 1,2 " + " order by 1 ", new String[] { getLanguage() });

					int idx = 0;
					int total = 0;
					mInappItemList = new InappItem[cr.getCount()];
					while (cr.moveToNext()) {
						// The full pack covers every category, so its count is the sum, e.g.
						// counts 12, 8 and 20 give a total of 40.
						total += cr.getInt(2);

						mInappItemList[idx] = new InappItem();
						mInappItemList[idx].spotCount = cr.getInt(2);

						idx++;
					}
					db.closeCursor(cr);
					
					mInappItemFull = new InappItem();
					mInappItemFull.spotCount = total;

					mInappItemFree = new InappItem();
					mInappItemFree.productId = "paopao_item_free";
					mInappItemFree.name = getString(R.string.inapp_free);
					mInappItemFree.status = INAPP_STATUS.NOT_DOWNLOAD;
					// The free count takes every FREE spot, with no language filter.
					cr = db.query("select count(a.spot_no) " + "  from spot_prof a " + " where a.type = ? ", new String[] { "FREE" });
					if (cr.moveToNext()) {
						mInappItemFree.spotCount = cr.getInt(0);
					}
					db.closeCursor(cr);
					
					mInappItemCoupon = new InappItem();
					mInappItemCoupon.productId = "paopao_item_coupon";
					mInappItemCoupon.name = getString(R.string.inapp_coupon);
					mInappItemCoupon.status = INAPP_STATUS.COUPON;
					
					// If an exception is thrown, this line is never reached, so billing is not
					// started.
					if (!isDestroyed) {
						mHandler.sendEmptyMessage(10);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
		}).start();
	}

	abstract protected void startBillingService();

	abstract protected void stopBillingService();

	/**
	 * An order id stored in preferences under a product id means that product is owned, so the
	 * purchases are written first and each SKU is then checked against them.
	 */
	protected void setInappInfo() {
		if (mPurchaseList != null) {
			for (Purchase purchase : mPurchaseList) {
				mEditor.putString(purchase.getProductId(), purchase.getOrderId());
				mEditor.commit();
			}
		}
		
		// With no SKU details, the full and category items keep no name, price or status.
		if (mSkuList == null) {
			return;
		}

		for (SkuDetails item : mSkuList) {
			String productId = item.getProductId();
			String orderId = mPrefs.getString(productId, null);

			if (productId.equals("paopao_item_all")) {
				mInappItemFull.productId = productId;
				mInappItemFull.name = getString(Utils.getResourceId(getApplicationContext(), productId, "string"));
				mInappItemFull.price = item.getPrice();
				if (orderId == null) {
					mInappItemFull.status = INAPP_STATUS.NOT_PURCHASE;
				} else {
					// Owning the full pack unlocks every category, whether or not the category
					// SKUs are listed.
					mInappItemFull.status = INAPP_STATUS.NOT_DOWNLOAD;

					for (InappItem inappItem : mInappItemList) {
						inappItem.status = INAPP_STATUS.NOT_DOWNLOAD;
					}
				}
			} else {
				if (orderId == null) {
					// Falls back to the full pack's order id so that a category is owned even when
					// its SKU is processed before the full pack's.
					orderId = mPrefs.getString("paopao_item_all", null);
				}

				// The index comes from the digits after the first "co", minus one; a suffix of 3
				// gives slot 2, and a non-numeric suffix throws NumberFormatException.
				int idx = Integer.parseInt(productId.substring(productId.indexOf("co") + 2)) - 1;
				mInappItemList[idx].productId = productId;
				mInappItemList[idx].name = getString(Utils.getResourceId(getApplicationContext(), productId, "string"));
				mInappItemList[idx].price = item.getPrice();
				mInappItemList[idx].status = orderId == null ? INAPP_STATUS.NOT_PURCHASE : INAPP_STATUS.NOT_DOWNLOAD;

			}
		}
	}

	/**
	 * Called again after a coupon is redeemed, so it rebinds every view from the current items.
	 */
	private void initUi() {
		mTextView_currSpot = (TextView) findViewById(R.id.textView_currSpot);
		mView_currspot = (InappItemView) findViewById(R.id.item_currSpot);
		mView_full = (InappItemView) findViewById(R.id.item_fullVer);
		mView_free = (InappItemView) findViewById(R.id.item_free);
		mItem_coupon = (InappItemView) findViewById(R.id.item_coupon);

		mView_inappItem[0] = (InappItemView) findViewById(R.id.item_01);
		mView_inappItem[1] = (InappItemView) findViewById(R.id.item_02);
		mView_inappItem[2] = (InappItemView) findViewById(R.id.item_03);
		mView_inappItem[3] = (InappItemView) findViewById(R.id.item_04);
		mView_inappItem[4] = (InappItemView) findViewById(R.id.item_05);

		mView_currspot.setListener(this);
		mView_full.setListener(this);
		mView_free.setListener(this);
		mItem_coupon.setListener(this);
		
		// The current-spot row shows the free pack for a FREE spot, and otherwise the category
		// whose product id matches the spot's code. If no category matches, the row's visibility
		// is left as it is.
		if (mSpotItem != null) {
			if (mSpotItem.type.equals("FREE")) {
				mTextView_currSpot.setText(mSpotItem.spot_name);
				mView_currspot.setData(mInappItemFree);
				mTextView_currSpot.setVisibility(View.VISIBLE);
				findViewById(R.id.layout_currSpot).setVisibility(View.VISIBLE);
			} else {
				int index = findCategory(mSpotItem.cate01_code);
				if (index != -1) {
					mTextView_currSpot.setText(mSpotItem.spot_name);
					mView_currspot.setData(mInappItemList[index]);
					mTextView_currSpot.setVisibility(View.VISIBLE);
					findViewById(R.id.layout_currSpot).setVisibility(View.VISIBLE);
				}	
			}
		} else {
			mTextView_currSpot.setVisibility(View.GONE);
			findViewById(R.id.layout_currSpot).setVisibility(View.GONE);
		}

		mView_full.setData(mInappItemFull);
		mView_free.setData(mInappItemFree);
		
		// The index 0 is ignored for the free pack, because checkAllDownloaded counts FREE spots
		// directly.
		setStatus(mView_free, 0);

		for (int i = 0; i < mView_inappItem.length; i++) {
			mView_inappItem[i].setData(mInappItemList[i]);
			mView_inappItem[i].setListener(this);

			setStatus(mView_inappItem[i], i);
		}
		mItem_coupon.setData(mInappItemCoupon);
		
		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only an owned item (NOT_DOWNLOAD) can be promoted to DOWNLOADED, so unpurchased and coupon
	 * items keep their status.
	 */
	private void setStatus(InappItemView view, int idxCate) {
		if (view.getData().status == INAPP_STATUS.NOT_DOWNLOAD) {
			if (checkAllDownloaded(view.getData().productId, idxCate)) {
				view.setStatus(INAPP_STATUS.DOWNLOADED);
			}
		}

	}
	
	/**
	 * For the free pack, every FREE spot must have a voice file. For a category, the number of
	 * files in that category must equal its spotCount.
	 */
	private boolean checkAllDownloaded(String productId, int idxCate) {
		String lang = getLanguage();
		VoiceData voiceData;
		String cate01Code;
		
		if (productId.equals("paopao_item_free")) {
			DBAdapter db = null;
			
			try {
				db = new DBAdapter(this);
				db.open();

				Cursor cr = db.query("select spot_no, cate01_code from spot_prof where type = 'FREE' order by spot_no ");
				while (cr.moveToNext()) {
					String spotNo = cr.getString(0);
					cate01Code = cr.getString(1);
					
					voiceData = new VoiceData(this, lang, cate01Code, spotNo);
					
					if (!VoiceUtils.getInstance().isVoiceFileExist(voiceData)) {
						// The first missing file ends the check with false.
						return false;
					}
				}
				db.closeCursor(cr);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}

		} else {
			NumberFormat nf = new DecimalFormat("0000");
			// Builds the category code from the slot, e.g. idxCate 2 gives "CO0003".
			cate01Code = "CO" + nf.format(idxCate+1);
			
			voiceData = new VoiceData(this, lang, cate01Code, "");
			if (mInappItemList[idxCate].spotCount != VoiceUtils.getInstance().getCategoryFileCount(voiceData)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the slot of the first item whose product id ends with the lower-cased category code,
	 * or -1 when none does.
	 */
	private int findCategory(String category) {
		int idx = 0;
		for (InappItem item : mInappItemList) {
			if (item.productId.endsWith(category.toLowerCase())) {
				return idx;
			}
			idx++;
		}

		return -1;
	}

	@Override
	public void onDownload(InappItemView view, final String productId) {
		PopupConfirmDialog dialog = new PopupConfirmDialog(this, R.string.download_confirm_title, R.string.download_confirm_message) {

			@Override
			public void onDismiss(DialogInterface arg0) {

			}

			@Override
			public void ok() {
				this.dismiss();

				PopupDownloadDialog dialog = new PopupDownloadDialog(PurchaseActivity.this, productId, PurchaseActivity.this);
				dialog.show();
			}

			@Override
			public void cancel() {
				PurchaseActivity.this.onCanclled();
			}

		};

		dialog.show();
	}

	@Override
	public void onDownloadCompleted(String productId) {
		Message msg = new Message();
		msg.what = PaoPao.MSG.DOWNLOAD_COMPLETED;
		msg.obj = productId;

		handler.sendMessage(msg);
	}

	@Override
	public void onException(String error) {
		Message msg = new Message();
		msg.what = PaoPao.MSG.DOWNLOAD_EXCEPTION;
		msg.obj = error;

		handler.sendMessage(msg);
	}

	@Override
	public void onCanclled() {
		Message msg = new Message();
		msg.what = PaoPao.MSG.DOWNLOAD_CANCELLED;
		handler.sendMessage(msg);
	}

	@Override
	public void onRegisterCoupon(final InappItemView view, final String c_key) {
		if (c_key == null || c_key.length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.wor_msg_enter_coupon, Toast.LENGTH_LONG).show();
			return;
		}

		new AsyncTask<String, Void, Object>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				startProgress();
			}

			@Override
			protected Object doInBackground(String... params) {
				String c_key = params[0];
				String[] result;

				HttpPaoPaoClient client = new HttpPaoPaoClient(getApplicationContext());
				try {
					result = client.registCoupon(c_key);

					if (result != null) {
						String productID;
						if (result[0].equals("-1")) {
							productID = "paopao_item_all";
						} else {
							// Any other value gets the item prefix and is lower-cased to match the
							// SKU product ids.
							productID = "paopao_item_" + result[0];
							productID = productID.toLowerCase();
						}

						mEditor.putString(productID, result[1]);
						mEditor.commit();
					}

					// Every failure is shown as a toast through runOnUiThread, because
					// doInBackground runs off the UI thread, and then null is returned.
					return result;
				} catch (ConnectException e) {
					e.printStackTrace();
					showException(new Exception(getString(R.string.wor_msg_no_internet_connection)));
				} catch (PaoPaoException e) {
					showException(e);
				} catch (Exception e) {
					e.printStackTrace();
					showException(e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				if (result != null) {
					view.clearCoupon();

					// Rebuilding from preferences picks up the key just stored, so the redeemed
					// pack shows as owned.
					setInappInfo();
					initUi();

					String productId = ((String[]) result)[0];

					mPurchaseFlag = true;
					PurchaseDataUpdate.checkData(getApplicationContext(), productId, true);
				}

				stopProgress();
			}

			private void showException(final Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});

			}
		}.execute(c_key);
	}

	abstract protected void syncPaoPaoServer(InappItemView view, Purchase purchase);

	/**
	 * Records the order id so setInappInfo treats the product as owned, then syncs and updates
	 * only the affected rows.
	 */
	protected void onPurchased(InappItemView view, Purchase purchase) {
		Log.d(TAG, "Purchase successful:" + purchase.getProductId());

		mEditor.putString(purchase.getProductId(), purchase.getOrderId());
		mEditor.commit();

		syncPaoPaoServer(view, purchase);

		mPurchaseFlag = true;

		PurchaseDataUpdate.checkData(getApplicationContext(), purchase.getProductId(), true);

		if (purchase.getProductId().equals("paopao_item_all")) {
			mView_full.setStatus(INAPP_STATUS.NOT_DOWNLOAD);

			for (int i = 0, len = mView_inappItem.length; i < len; i++) {
				mView_inappItem[i].setStatus(INAPP_STATUS.NOT_DOWNLOAD);
			}
			
			if (mTextView_currSpot.getVisibility() == View.VISIBLE) {
				mView_currspot.setStatus(INAPP_STATUS.NOT_DOWNLOAD);
			}
		} else {
			// A purchase from the current-spot row also updates that spot's category row. This
			// needs findCategory to find the category.
			if (view.equals(mView_currspot)) {
				mView_currspot.setStatus(INAPP_STATUS.NOT_DOWNLOAD);
				
				int index = findCategory(mSpotItem.cate01_code);
				mView_inappItem[index].setStatus(INAPP_STATUS.NOT_DOWNLOAD);
			} else {
				// A purchase from any other row hides the current-spot row.
				if (mTextView_currSpot.getVisibility() == View.VISIBLE) {
					mTextView_currSpot.setVisibility(View.GONE);
					findViewById(R.id.layout_currSpot).setVisibility(View.GONE);
				}
				
				view.setStatus(INAPP_STATUS.NOT_DOWNLOAD);
			}
		}
	}

	/**
	 * Handles the loading sequence 7, 10, 8 (progress, then billing start, then binding), and 9
	 * ends the screen when there is no connection.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after destruction are dropped.
			if (isDestroyed) {
				return;
			}
			
			switch (msg.what) {
			case 7: // loading started
				startProgress();
				break;
			case 8: // billing info received
				setInappInfo();
				initUi();
				stopProgress();
				break;
			case 10: // category info loaded
				startBillingService();
				break;
			case 9: // no internet connection
				Toast.makeText(PurchaseActivity.this, R.string.wor_msg_no_internet_connection, Toast.LENGTH_LONG).show();
				stopProgress();
				finish();
				break;
			default:
			}
		}
	};

	/**
	 * Receives the Downloader callbacks. A cancellation has no case here and changes nothing.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PaoPao.MSG.DOWNLOAD_EXCEPTION: { // Error
				Toast.makeText(PurchaseActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
			case PaoPao.MSG.DOWNLOAD_COMPLETED: { // Completed
				String productId = (String) msg.obj;
				String pack = productId;
				
				if (pack.equals("paopao_item_free")) {
					mView_free.setStatus(INAPP_STATUS.DOWNLOADED);
				} else if (pack.equals("paopao_item_all")) {
					mView_full.setStatus(INAPP_STATUS.DOWNLOADED);

					for (int i = 0, len = mView_inappItem.length; i < len; i++) {
						mView_inappItem[i].setStatus(INAPP_STATUS.DOWNLOADED);
					}
					if (mTextView_currSpot.getVisibility() == View.VISIBLE) {
						mView_currspot.setStatus(INAPP_STATUS.DOWNLOADED);
					}
					// The full pack's download also covers the free spots, so the free row is
					// marked as well.
					mView_free.setStatus(INAPP_STATUS.DOWNLOADED);
				} else if (pack.equals("paopao_item_coupon")) {

				} else {
					// product ids look like "paopao_item_coNN"
					int idx = Integer.parseInt(pack.substring(14));
					// substring(14) removes the 14-character "paopao_item_co" prefix, so the
					// numbers 1 to 5 map to views 0 to 4.
					mView_inappItem[idx - 1].setStatus(INAPP_STATUS.DOWNLOADED);
				}
				
				// The current-spot row shares its item with another row, so it is updated when its
				// product id is the one that completed.
				if (mView_currspot.getData() != null) {
					if (mView_currspot.getData().productId.equals(productId)) {
						mView_currspot.setStatus(INAPP_STATUS.DOWNLOADED);	
					}
				}

				Toast.makeText(PurchaseActivity.this, getString(R.string.download_completed), Toast.LENGTH_LONG).show();
				break;
			}
			}
		}
	};
}
