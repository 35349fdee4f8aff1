package it.quariza.treenewsstand.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import it.quariza.R;

/**
 * Simple alerts with one OK button; they are returned unshown.
 */
public class AlertUtils {

	/**
	 * @param title may be null for no title
	 */
	public static AlertDialog simpleAlertDialog(Context ctx, String title, String message) {
		return new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
	}

	/**
	 * As {@link #simpleAlertDialog}, with the message centred once shown.
	 */
	public static AlertDialog simpleAlertDialog_center(Context ctx, String title, String message) {
		final AlertDialog dialog = simpleAlertDialog(ctx, title, message);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				if (messageText != null)
					messageText.setGravity(Gravity.CENTER);
			}
		});
		return dialog;
	}
}
