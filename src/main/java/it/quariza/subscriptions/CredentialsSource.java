package it.quariza.subscriptions;

import it.quariza.entities.Magazine;
import it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials;

/**
 * Holder of the subscription credentials in memory, and judge of which issues they unlock.
 */
public interface CredentialsSource {
	/**
	 * @return the credentials held, or null
	 */
	SubscriptionUserCredentials getCredentials();

	/**
	 * Replaces the credentials held in memory; it does not persist them.
	 */
	void setCredentials(SubscriptionUserCredentials credentials);

	Boolean isSubEnabled();

	/**
	 * @return true if the issue may be downloaded
	 */
	boolean validateMag(Magazine mag);
}
