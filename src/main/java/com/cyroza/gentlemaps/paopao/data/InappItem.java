/*
 * Mutable row model: a new item starts as NOT_PURCHASE with zero spots and a null id, name and
 * price until the screen fills them.
 */
package com.cyroza.gentlemaps.paopao.data;

/**
 * One row of the purchase screen: a product with its name, price, number of spots and state.
 */
public class InappItem {

	public enum INAPP_STATUS {
		NOT_PURCHASE,
		PURCHASED,
		NOT_DOWNLOAD,
		DOWNLOADED,
		COUPON
	}

	public String productId;
	public String name;
	public String price;
	public int spotCount = 0;
	public INAPP_STATUS status = INAPP_STATUS.NOT_PURCHASE;
}
