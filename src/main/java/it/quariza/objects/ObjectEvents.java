package it.quariza.objects;

/**
 * Visibility events of a page object.
 */
public interface ObjectEvents {

	/** PAGE: the object's page gained or lost the focus; ACTION: an action showed or hid it. */
	enum VisibilityChangeType { PAGE, ACTION }

	void onAppear(VisibilityChangeType type);

	void onDisappear(VisibilityChangeType type);
}
