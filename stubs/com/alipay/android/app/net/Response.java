package com.alipay.android.app.net;

/**
 * Stand-in for the Alipay payment SDK's network response: an empty answer that a task fills
 * in; here nothing answers, so it stays empty.
 */
public class Response {
}
