package it.quariza;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * App-wide record of the issue downloads in progress: nothing new may start while one runs.
 */
public class IssuesDownloadNotifier {

	private static final IssuesDownloadNotifier INSTANCE = new IssuesDownloadNotifier();

	private final Set<String> running = new HashSet<String>();

	/**
	 * @param ctx may be null: the state is process-wide
	 */
	public static IssuesDownloadNotifier getInstance(Context ctx) {
		return INSTANCE;
	}

	public synchronized boolean canDownload() {
		return running.isEmpty();
	}

	public synchronized void setStatus(boolean downloadStarted, String magId) {
		if (downloadStarted) {
			running.add(magId);
		} else {
			running.remove(magId);
		}
	}
}
