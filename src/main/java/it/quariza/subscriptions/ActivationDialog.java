package it.quariza.subscriptions;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

import it.quariza.R;

/**
 * Subscription activation form (R.id.code); the host reads it and dismisses it.
 */
public class ActivationDialog extends SubscriptionDialog {

	public interface NoticeActivationDialogListener {
		void onDialogActivationPositiveClick(DialogFragment dialog, Boolean fromLogin);

		void onDialogActivationNegativeClick(DialogFragment dialog);
	}

	private NoticeActivationDialogListener listener;
	private String code = "";
	private Boolean fromLogin = false;

	public ActivationDialog() {
		super(R.string.subscription_activation_title, R.layout.subscription_activation_dialog);
	}

	/**
	 * @param code the code the field starts with
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @param fromLogin handed back unchanged to the listener; null counts as false
	 */
	public void setFromLogin(Boolean fromLogin) {
		this.fromLogin = Boolean.TRUE.equals(fromLogin);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (NoticeActivationDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		((EditText) view.findViewById(R.id.code)).setText(code);
		return dialog;
	}

	@Override
	void onPositive() {
		listener.onDialogActivationPositiveClick(this, fromLogin);
	}

	@Override
	void onNegative() {
		listener.onDialogActivationNegativeClick(this);
	}
}
