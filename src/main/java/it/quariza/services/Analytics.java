/*
 * Queues hit URLs for the web service's analytics endpoint and sends them in order on one daemon
 * thread. Each track call adds a URL and asks for an immediate dispatch, and a scheduled dispatch
 * repeats every period. A dispatch removes a URL only after its GET returns and stops at the first
 * failure, so that URL and those after it keep their order for the next run.
 */
package it.quariza.services;

import android.content.Context;

import it.quariza.utils.DLog;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Analytics tracker of the app's account on the web service. Hits are sent off the main thread
 * at once; those that fail stay queued and are sent again every dispatch period (seconds).
 */
public class Analytics {

	private final String accountId;
	private final Context ctx;
	private final Queue<String> pending = new ConcurrentLinkedQueue<String>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "analytics");
			// As a daemon, the thread does not keep the process alive.
			t.setDaemon(true);
			return t;
		}
	});
	private final Runnable dispatch = new Runnable() {
		@Override
		public void run() {
			// The head is peeked and removed only after success; with one executor thread, no
			// other dispatch takes it meanwhile.
			for (String url = pending.peek(); url != null; url = pending.peek()) {
				try {
					WebServicesImpl.httpGet(url);
					pending.remove();
				} catch (IOException e) {
					DLog.e("Analytics", e.getMessage());
					// Returning leaves the failed URL at the head for the next run.
					return;
				}
			}
		}
	};

	public Analytics(String accountId, int dispatchPeriod, Context ctx) {
		this.accountId = accountId;
		this.ctx = ctx.getApplicationContext();
		// The period is at least 1 second, since scheduleWithFixedDelay rejects a delay of zero or
		// less; 0 becomes 1.
		int period = Math.max(1, dispatchPeriod);
		executor.scheduleWithFixedDelay(dispatch, period, period, TimeUnit.SECONDS);
	}

	public void trackPageView(String page) {
		track("pageview&page=" + WebServicesImpl.enc(page));
	}

	public void trackEvent(String category, String action, String label, long value) {
		track("event&category=" + WebServicesImpl.enc(category) + "&action=" + WebServicesImpl.enc(action)
				+ "&label=" + WebServicesImpl.enc(label) + "&value=" + value);
	}

	private void track(String typeAndParams) {
		pending.add(Parameters.getPXBWSURL(ctx) + "/analytics.php?account=" + WebServicesImpl.enc(accountId)
				+ "&type=" + typeAndParams);
		// trackPageView("home") queues a URL ending "?account=" plus the encoded id, then
		// "&type=pageview&page=home".
		executor.execute(dispatch);
	}
}
