package com.alipay.android.app;

import android.app.Activity;

import pay.PayRequest;
import pay.PayResult;

/**
 * Stand-in for the Alipay payment call (billing): there is no payment service here, so every
 * order comes back unpaid (status 4000). Only a test's own call to setPaidForTest(true) makes
 * the following orders come back paid (status 9000, the order string as the result).
 */
public class Pay {

	private static volatile boolean sPaid = false;

	/** The activity a real payment screen would open over. */
	private final Activity mActivity;

	public Pay(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Pays the order; blocks like the real call, so it runs off the UI thread.
	 */
	public PayResult pay(PayRequest request) {
		if (!sPaid) {
			return new PayResult(PayResult.STATUS_FAILED, "payment service not available", null);
		}
		return new PayResult(PayResult.STATUS_PAID, "paid", request.getOrderInfo() + "&success=\"true\"");
	}

	/** For tests only: whether the following orders are paid. */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}
}
