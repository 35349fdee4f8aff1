package it.quariza.objects;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Runs an object's actions. Each action is a map {"event", "action", "target"}: when the event
 * happens, the action ("show", "hide", "play" or "stop") is applied to the target object (by id;
 * the owner itself when no target is given).
 */
public class ActionableObject {

	/** An object whose events run actions. */
	public interface Actionable {
	}

	private final WeakReference<Map<String, BaseObject>> targets;
	private final List<Map<String, Object>> actions;
	private final BaseObject owner;

	public ActionableObject(WeakReference<Map<String, BaseObject>> targets, List<Map<String, Object>> actions, BaseObject owner) {
		this.targets = targets;
		this.actions = actions;
		this.owner = owner;
	}

	public void doAction(String eventName) {
		if (actions == null) {
			return;
		}
		Map<String, BaseObject> objects = targets != null ? targets.get() : null;
		for (Map<String, Object> action : actions) {
			if (!eventName.equals(action.get("event"))) {
				continue;
			}
			Object id = action.get("target");
			BaseObject target = id == null ? owner : objects != null ? objects.get(String.valueOf(id)) : null;
			if (target == null) {
				continue;
			}
			switch (String.valueOf(action.get("action"))) {
				case "show":
					if (target.hidden()) {
						target.setHidden(false);
						target.onAppear(ObjectEvents.VisibilityChangeType.ACTION);
					}
					break;
				case "hide":
					if (!target.hidden()) {
						target.onDisappear(ObjectEvents.VisibilityChangeType.ACTION);
						target.setHidden(true);
					}
					break;
				case "play":
					target.setPlaying(true);
					break;
				case "stop":
					target.setPlaying(false);
					break;
			}
		}
	}
}
