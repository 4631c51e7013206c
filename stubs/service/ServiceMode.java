package service;

/**
 * Stand-in for the Alipay payment SDK's service mode: which payment service a request goes to.
 */
public enum ServiceMode {
	Msp
}
