package common;

/**
 * Stand-in for the Alipay payment SDK's callback base: anything that holds resources and
 * gives them back on dispose.
 */
public interface Callback {

	void dispose();
}
