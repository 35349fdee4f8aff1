/*
 * Base of the subscription forms: inflates the subclass's layout into an alert and routes OK to
 * onPositive and Cancel to onNegative; view holds the form for subclasses to read.
 */
package it.quariza.subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import it.quariza.R;

/**
 * Base of the subscription dialogs: an alert with a form whose OK button does not dismiss by itself.
 */
abstract class SubscriptionDialog extends DialogFragment {
	private final int title;
	private final int layout;
	/**
	 * The form, once the dialog is created.
	 */
	View view;

	SubscriptionDialog(int title, int layout) {
		this.title = title;
		this.layout = layout;
	}

	abstract void onPositive();

	abstract void onNegative();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		view = getActivity().getLayoutInflater().inflate(layout, null);
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNegative();
					}
				})
				.create();
	}

	@Override
	public void onStart() {
		// AlertDialog creates its buttons when shown, so the OK listener is replaced here, after
		// super.onStart shows the dialog; with only the builder's listener, OK would dismiss it.
		super.onStart();
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositive();
			}
		});
	}
}
