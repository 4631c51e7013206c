package com.alipay.android.app.exception;

/**
 * Stand-in for the Alipay payment SDK's error: an exception naming the class of the fault
 * that caused it and a message.
 */
public class AppErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppErrorException(Class errorClass, String message) {
		super(errorClass == null ? message : errorClass.getName() + ": " + message);
	}
}
