/*
 * Sign-up form that checks its five fields on OK: each must be non-empty after trimming (the
 * password untrimmed), and the email must match an address pattern. Errors go to the controller
 * keyed by field index. With none, the host is told, a progress dialog opens and the controller
 * gets the sign-up with the password hashed.
 */
package it.quariza.subscriptions;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.Patterns;
import android.widget.EditText;

import it.quariza.R;
import it.quariza.treenewsstand.TreeIssuesController;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.treenewsstand.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscription sign-up form: validates its fields and sends them through the controller, which
 * dismisses it once registered.
 */
public class RegistrationDialog extends SubscriptionDialog {
	/**
	 * FIELDS and LABELS are parallel arrays; PASSWORD and EMAIL are indexes into them, and
	 * values[0], values[2] and values[3] below rely on this order.
	 */
	private static final int[] FIELDS = { R.id.username, R.id.password, R.id.name, R.id.surname, R.id.email };
	private static final int[] LABELS = { R.string.subscription_field_username, R.string.subscription_field_password,
			R.string.subscription_field_name, R.string.subscription_field_surname, R.string.subscription_field_email };
	private static final int PASSWORD = 1;
	private static final int EMAIL = 4;

	public interface NoticeDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	private NoticeDialogListener listener;

	public RegistrationDialog() {
		super(R.string.subscription_registration_title, R.layout.subscription_registration_dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (NoticeDialogListener) activity;
	}

	@Override
	void onPositive() {
		String[] values = new String[FIELDS.length];
		Map<Integer, String> errors = new HashMap<Integer, String>();
		for (int i = 0; i < FIELDS.length; i++) {
			values[i] = ((EditText) view.findViewById(FIELDS[i])).getText().toString();
			// The password keeps its spaces, so a password of only spaces counts as filled.
			if (i != PASSWORD)
				values[i] = values[i].trim();
			if (values[i].isEmpty())
				errors.put(i, getString(R.string.subscription_error_required, getString(LABELS[i])));
		}
		// The format check runs only on a non-empty email, so an empty one gets just the required
		// message; a badly formed one gets only the format message.
		if (!values[EMAIL].isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(values[EMAIL]).matches())
			errors.put(EMAIL, getString(R.string.subscription_error_email));

		TreeIssuesController controller = TreeIssuesQuariZaActivity.getController(getActivity());
		if (!errors.isEmpty()) {
			controller.showRegistrationErrors(errors);
		} else {
			listener.onDialogPositiveClick(this);
			MyAlertUtils.MyProgressDialog.getInstance(getActivity(), getString(R.string.subscription_registration_progress));
			controller.handleSubscriptionSigninEntered(new SubscriptionInfo(values[0], StringUtils.MD5Encode(values[PASSWORD]),
					values[2], values[3], values[EMAIL]), this);
		}
	}

	@Override
	void onNegative() {
		listener.onDialogNegativeClick(this);
	}
}
