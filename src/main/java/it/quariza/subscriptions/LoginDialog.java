/*
 * Login form dialog that passes its OK and Cancel taps to the host activity; it neither reads the
 * fields nor dismisses itself on OK.
 */
package it.quariza.subscriptions;

import android.app.Activity;
import android.app.DialogFragment;

import it.quariza.R;

/**
 * Subscription login form (R.id.username, R.id.password); the host reads it and dismisses it.
 */
public class LoginDialog extends SubscriptionDialog {

	public interface LoginNoticeDialogListener {
		void onDialogLoginPositiveClick(DialogFragment dialog);

		void onDialogLoginNegativeClick(DialogFragment dialog);
	}

	private LoginNoticeDialogListener listener;

	public LoginDialog() {
		super(R.string.subscription_login_title, R.layout.app_user_login_dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement LoginNoticeDialogListener, or this cast throws when the
		// dialog attaches.
		listener = (LoginNoticeDialogListener) activity;
	}

	@Override
	void onPositive() {
		listener.onDialogLoginPositiveClick(this);
	}

	@Override
	void onNegative() {
		listener.onDialogLoginNegativeClick(this);
	}
}
