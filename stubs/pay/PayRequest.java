package pay;

/**
 * Stand-in for the Alipay payment SDK's pay request: the order string the merchant signs
 * (out_trade_no, subject, total_fee ...) handed to the payment call.
 */
public class PayRequest {

	private final String mOrderInfo;

	public PayRequest(String orderInfo) {
		mOrderInfo = orderInfo;
	}

	public String getOrderInfo() {
		return mOrderInfo;
	}
}
