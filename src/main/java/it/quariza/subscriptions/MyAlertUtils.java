package it.quariza.subscriptions;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Alerts of the subscription flows.
 */
public class MyAlertUtils {

	/**
	 * The one modal progress dialog of the subscription flows.
	 */
	public static class MyProgressDialog {
		private static final MyProgressDialog INSTANCE = new MyProgressDialog();
		private ProgressDialog dialog;

		/**
		 * Closes the current dialog, then shows a new one with the message.
		 */
		public static MyProgressDialog getInstance(Activity activity, String message) {
			INSTANCE.closeDialog();
			INSTANCE.dialog = ProgressDialog.show(activity, null, message, true, false);
			return INSTANCE;
		}

		/**
		 * @return the instance, never null
		 */
		public static MyProgressDialog getInstance() {
			return INSTANCE;
		}

		/**
		 * Dismisses the dialog; does nothing when none is showing.
		 */
		public void closeDialog() {
			try {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// its activity is gone
			}
			dialog = null;
		}
	}
}
