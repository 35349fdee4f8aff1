package it.quariza.security;

import android.app.DialogFragment;

/**
 * Security contracts: credentials, their authenticators and the handlers of asynchronous results.
 */
public interface Security {

	interface Credentials {
		String getUser();

		boolean isAuthenticated();

		String getPermission();
	}

	interface Authenticator<C extends Credentials> {
		/**
		 * @return the credentials as the server filled them in, or the given ones on failure
		 */
		Credentials authenticate(C c);
	}

	interface AsyncAuthenticatorHandler<C> {
		void didAuthenticate(C credentials);
	}

	interface AsyncSubAuthenticatorHandler<C> {
		void didSubAuthenticate(C credentials, boolean show_dialog);

		void didSubActive(C credentials, String code, Boolean fromLogin);
	}

	interface AsyncSubRegistrationHandler<R> {
		void didSubRegistration(R result, DialogFragment dialog);
	}
}
