package it.quariza.subscriptions;

/**
 * Reply of the subscription sign-up.
 */
public class SubscriptionRegistrationResponse {
	private String status = "";

	/**
	 * @return "0" registered, "1" user exists
	 */
	public String getStatus() {
		return status;
	}
}
