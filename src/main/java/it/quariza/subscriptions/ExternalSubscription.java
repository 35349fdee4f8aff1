package it.quariza.subscriptions;

import android.text.TextUtils;

import it.quariza.entities.Magazine;

import java.util.Arrays;
import java.util.List;

/**
 * A subscription token granting one issue; equal by value.
 */
public class ExternalSubscription {
	private String issueId;
	private String token;

	public String getIssueId() {
		return issueId;
	}

	public String getToken() {
		return token;
	}

	/**
	 * @return true if one of the tokens grants the issue (issue ids compared ignoring case)
	 */
	public static boolean validateIssueId(List<ExternalSubscription> tokens, Magazine mag) {
		for (ExternalSubscription t : tokens) {
			if (mag.getIssueID().equalsIgnoreCase(t.issueId))
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExternalSubscription))
			return false;
		ExternalSubscription other = (ExternalSubscription) o;
		return TextUtils.equals(issueId, other.issueId) && TextUtils.equals(token, other.token);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { issueId, token });
	}
}
