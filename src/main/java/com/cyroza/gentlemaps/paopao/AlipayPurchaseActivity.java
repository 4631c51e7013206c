/*
 * Runs the purchase flow for the Alipay build. queryInventory builds the product list from string
 * resources and the purchase list from preferences, and it serves both this screen and the main
 * screen's billing thread. onPurchase pays on an AsyncTask and hands a paid result to onPurchased.
 * syncPaoPaoServer then sends the purchase to the app's server on a plain thread and reports only
 * failures.
 */
package com.cyroza.gentlemaps.paopao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.app.Pay;
import com.cyroza.gentlemaps.paopao.data.InappItem;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.Purchase;
import com.cyroza.gentlemaps.paopao.data.SkuDetails;
import com.cyroza.gentlemaps.paopao.ui.InappItemView;
import com.cyroza.gentlemaps.paopao.util.HttpPaoPaoClient;
import com.cyroza.gentlemaps.paopao.util.PaoPaoException;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import pay.PayRequest;
import pay.PayResult;

/**
 * Purchase screen of this build: the products are paid through Alipay. Names come from the
 * string named by the product id, prices from the string "price_" + product id; a product is
 * bought when the preferences hold an order id under its product id.
 */
public class AlipayPurchaseActivity extends PurchaseActivity {
	private static final String TAG = "AlipayPurchaseActivity";

	/**
	 * The order of this array is the order of queryInventory's lists.
	 */
	private static final String[] PRODUCT_IDS = {
			PaoPao.IN_APP_PRODUCT.paopao_item_all,
			PaoPao.IN_APP_PRODUCT.paopao_item_co0001,
			PaoPao.IN_APP_PRODUCT.paopao_item_co0002,
			PaoPao.IN_APP_PRODUCT.paopao_item_co0003,
			PaoPao.IN_APP_PRODUCT.paopao_item_co0004,
			PaoPao.IN_APP_PRODUCT.paopao_item_co0005 };

	private AsyncTask<PayRequest, Void, PayResult> mPayTask;

	/**
	 * Adds the products on sale to skuList and the purchases known so far to purchaseList
	 * (either may be null).
	 */
	public static void queryInventory(Context context, List<SkuDetails> skuList, List<Purchase> purchaseList) {
		SharedPreferences prefs = Utils.getSharedPreference(context);
		for (String productId : PRODUCT_IDS) {
			if (skuList != null) {
				// For example, paopao_item_co0001 reads the string resource named
				// price_paopao_item_co0001.
				String price = context.getString(Utils.getResourceId(context, "price_" + productId, "string"));
				skuList.add(new SkuDetails(productId, price));
			}
			String orderId = prefs.getString(productId, null);
			if (purchaseList != null && orderId != null) {
				// Purchases rebuilt from preferences carry no original data and no signature.
				purchaseList.add(new Purchase(productId, orderId, null, null));
			}
		}
	}

	@Override
	protected void startBillingService() {
		mSkuList = new ArrayList<SkuDetails>();
		mPurchaseList = new ArrayList<Purchase>();
		// Both lists are filled synchronously before message 8 is sent, so the handler sees them
		// complete.
		queryInventory(getApplicationContext(), mSkuList, mPurchaseList);
		mHandler.sendEmptyMessage(8);
	}

	@Override
	protected void stopBillingService() {
		if (mPayTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so a payment still open when the screen
			// stops is neither recorded nor shown in a toast.
			mPayTask.cancel(true);
			mPayTask = null;
		}
	}

	@Override
	public void onPurchase(final InappItemView view, final String productId) {
		InappItem item = view.getData();
		// The order id is the product id plus the current time in milliseconds, for example
		// paopao_item_all_123456, so each try gets its own id.
		final String orderId = productId + "_" + System.currentTimeMillis();
		// Alipay order fields are written as key="value" pairs joined by &, using the row's name
		// and price text.
		String orderInfo = "out_trade_no=\"" + orderId + "\"&subject=\"" + item.name
				+ "\"&total_fee=\"" + item.price + "\"";

		mPayTask = new AsyncTask<PayRequest, Void, PayResult>() {
			@Override
			protected void onPreExecute() {
				startProgress();
			}

			@Override
			protected PayResult doInBackground(PayRequest... params) {
				// Pay runs in doInBackground, off the UI thread.
				return new Pay(AlipayPurchaseActivity.this).pay(params[0]);
			}

			@Override
			protected void onPostExecute(PayResult result) {
				mPayTask = null;
				stopProgress();
				Log.d(TAG, "pay " + productId + ": " + result.getResultStatus() + " " + result.getMemo());

				if (result.isPaid()) {
					// The pay result text becomes the purchase's original data, and the signature
					// is left empty.
					onPurchased(view, new Purchase(productId, orderId, result.getResult(), ""));
				} else {
					// Code 1 is used for STATUS_CANCELLED and 6 for any other failure;
					// PaoPaoException turns the code into the toast text.
					int response = PayResult.STATUS_CANCELLED.equals(result.getResultStatus()) ? 1 : 6;
					Toast.makeText(AlipayPurchaseActivity.this,
							PaoPaoException.getResponseDesc(AlipayPurchaseActivity.this, response),
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute(new PayRequest(orderInfo));
	}

	@Override
	protected void syncPaoPaoServer(InappItemView view, final Purchase purchase) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					// Runs on a worker thread because it goes over the network; success shows
					// nothing.
					new HttpPaoPaoClient(getApplicationContext()).verifyPurchase(purchase, PaoPao.RESPONSE.SUCCESS);
				} catch (ConnectException e) {
					error = getString(R.string.wor_msg_no_internet_connection);
				} catch (Exception e) {
					// PaoPaoException carries the server's refusal as the app's own message.
					error = e.getMessage();
				}

				// An exception without a message leaves error null, so no toast is shown for it.
				if (error != null) {
					final String message = error;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
}
