/*
 * Immutable holder of a sign-up's fields, built by the registration form with trimmed text and the
 * password already hashed; nothing here checks or changes the values.
 */
package it.quariza.subscriptions;

/**
 * The data of a subscription sign-up; the password is its MD5.
 */
public class SubscriptionInfo {
	private final String user;
	/**
	 * As passed by the registration form, the MD5 of the typed password.
	 */
	private final String password;
	private final String name;
	private final String surname;
	private final String email;

	public SubscriptionInfo(String user, String password, String name, String surname, String email) {
		this.user = user;
		this.password = password;
		this.name = name;
		this.surname = surname;
		this.email = email;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getEmail() {
		return email;
	}
}
