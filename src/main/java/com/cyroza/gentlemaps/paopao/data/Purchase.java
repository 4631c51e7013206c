/*
 * Immutable value that keeps its four strings exactly as passed.
 */
package com.cyroza.gentlemaps.paopao.data;

/**
 * A completed purchase as the payment service reports it. The order id is kept in preferences
 * under the product id; the original data and its signature go to the server as the receipt.
 */
public class Purchase {

	private final String mProductId;
	private final String mOrderId;
	/**
	 * Null for Alipay purchases rebuilt from preferences. After a new Alipay payment it holds the
	 * pay result text, and the signature is empty.
	 */
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String productId, String orderId, String originalJson, String signature) {
		mProductId = productId;
		mOrderId = orderId;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
