package pay;

/**
 * Stand-in for the Alipay payment SDK's pay result: resultStatus ("9000" paid, "4000" failed,
 * "6001" cancelled by the user), memo and the result string of the paid order.
 */
public class PayResult {

	public static final String STATUS_PAID = "9000";
	public static final String STATUS_FAILED = "4000";
	public static final String STATUS_CANCELLED = "6001";

	private final String mResultStatus;
	private final String mMemo;
	private final String mResult;

	public PayResult(String resultStatus, String memo, String result) {
		mResultStatus = resultStatus;
		mMemo = memo;
		mResult = result;
	}

	public String getResultStatus() {
		return mResultStatus;
	}

	public String getMemo() {
		return mMemo;
	}

	public String getResult() {
		return mResult;
	}

	public boolean isPaid() {
		return STATUS_PAID.equals(mResultStatus);
	}
}
