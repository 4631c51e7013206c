package com.alipay.android.app.net;

import service.ServiceMode;

/**
 * Stand-in for the Alipay payment SDK's network request: the address, action and data of a
 * call to the payment service and the mode of that service. Nothing is sent from here.
 */
public class Request {

	private final String mUrl;
	private final String mAction;
	private final String mData;
	private final ServiceMode mMode;

	public Request(String url, String action, String data, ServiceMode mode) {
		mUrl = url;
		mAction = action;
		mData = data;
		mMode = mode;
	}
}
