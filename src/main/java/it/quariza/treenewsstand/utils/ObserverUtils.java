/*
 * Provides an Observable whose observers are held only by weak references, so registering does not
 * keep an observer alive. Collected entries are pruned on delete and count and skipped on notify.
 * Notification copies the live observers under the lock and calls them outside it.
 */
package it.quariza.treenewsstand.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer helpers.
 */
public class ObserverUtils {

	/**
	 * An Observable that holds its observers weakly: observers must be referenced elsewhere.
	 */
	public static class WeakObservable extends Observable {
		/**
		 * This list replaces Observable's own, which is why every registration method is
		 * overridden.
		 */
		private final List<WeakReference<Observer>> observers = new ArrayList<WeakReference<Observer>>();

		@Override
		public synchronized void addObserver(Observer o) {
			if (o == null)
				throw new NullPointerException();
			for (WeakReference<Observer> ref : observers) {
				// Identity check, so adding the same observer twice keeps a single entry.
				if (ref.get() == o)
					return;
			}
			observers.add(new WeakReference<Observer>(o));
		}

		/**
		 * Also drops the observers already collected.
		 */
		@Override
		public synchronized void deleteObserver(Observer o) {
			for (Iterator<WeakReference<Observer>> it = observers.iterator(); it.hasNext();) {
				Observer observer = it.next().get();
				if (observer == null || observer == o)
					it.remove();
			}
		}

		@Override
		public synchronized void deleteObservers() {
			observers.clear();
		}

		@Override
		public synchronized int countObservers() {
			// No live observer equals null, so this removes only the collected entries before
			// counting.
			deleteObserver(null);
			return observers.size();
		}

		@Override
		public void notifyObservers(Object arg) {
			List<Observer> live = new ArrayList<Observer>();
			synchronized (this) {
				// As in Observable, nothing is sent unless the changed flag was set, for example
				// by changeIf(true), and sending clears it.
				if (!hasChanged())
					return;
				clearChanged();
				for (WeakReference<Observer> ref : observers) {
					Observer observer = ref.get();
					if (observer != null)
						live.add(observer);
				}
			}
			// Calls happen outside the lock, so an observer may add or remove observers during
			// update without deadlock or a concurrent modification.
			for (Observer observer : live)
				observer.update(this, arg);
		}

		/**
		 * Marks this observable changed if the argument is true.
		 */
		public void changeIf(boolean changed) {
			if (changed)
				setChanged();
		}
	}
}
