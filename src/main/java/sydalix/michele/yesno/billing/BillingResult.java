package sydalix.michele.yesno.billing;

/**
 * The outcome of a billing operation: the store's response code (0 is success, 3 billing
 * unavailable) or one of the helper's own negative codes, such as -1005 for a purchase cancelled by
 * the user.
 */
public class BillingResult {
	int response;
	String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == BillingHelper.RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
