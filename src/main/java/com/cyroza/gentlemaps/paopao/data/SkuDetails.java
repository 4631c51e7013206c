/*
 * Immutable pair of a product id and its price text; queryInventory builds one per product from
 * the price_ string resource of that id.
 */
package com.cyroza.gentlemaps.paopao.data;

/**
 * A product on sale: its id (paopao_item_all, paopao_item_co0001, ...) and its price text.
 */
public class SkuDetails {

	private final String mProductId;
	private final String mPrice;

	public SkuDetails(String productId, String price) {
		mProductId = productId;
		mPrice = price;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getPrice() {
		return mPrice;
	}
}
