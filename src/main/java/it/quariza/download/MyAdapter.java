/*
 * Keeps a private list of issues still to fetch and downloads them one at a time through the web
 * services' asynchronous package download, redrawing rows as progress arrives. Subclasses build a
 * chain by passing a runnable to download. The finish callback posts that runnable on the
 * main-thread handler, so the next download starts only after the current issue has left the list.
 * cancelOperation sets a flag, drops pending posts and cancels the running task, which breaks the
 * chain.
 */
package it.quariza.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.services.WebServicesImpl.DownloadMagazinePackageDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the issues still to download in a bulk dialog; each finished download leaves the list.
 */
public abstract class MyAdapter extends BaseAdapter {

	protected final Context context;
	private final List<Magazine> mags;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AsyncTask<?, ?, ?> task;
	private Magazine current;
	private int percent;
	private boolean cancelled;

	MyAdapter(Context context, List<Magazine> mags) {
		this.context = context;
		// The list is copied so that removing finished issues does not change the caller's list.
		this.mags = new ArrayList<Magazine>(mags);
	}

	public Handler getHandler() {
		return handler;
	}

	public void cancelOperation() {
		cancelled = true;
		handler.removeCallbacksAndMessages(null);
		if (task != null)
			task.cancel(true);
	}

	public Magazine getMagazineFromItemPosition(int position) {
		// Returns null past the end, for example position 0 of an empty list, so callers can probe
		// the head without checking the size.
		return position < mags.size() ? mags.get(position) : null;
	}

	/**
	 * Downloads the issue showing its progress; when it ends, well or not, the row goes and next is posted unless cancelled.
	 */
	protected void download(final Magazine mag, final Runnable next) {
		current = mag;
		percent = 0;
		notifyDataSetChanged();
		task = Shared.getWebServices(context).downloadPackageForMagazineAsync(context, mag.getIssueID(), mag, null,
				new DownloadMagazinePackageDelegate() {
					@Override
					public void downloadProgress(Magazine m, int p) {
						percent = p;
						notifyDataSetChanged();
					}

					@Override
					public void downloadFinished(Magazine m, boolean success) {
						// Removes the captured issue, not the callback's argument, and does so
						// whether or not the download succeeded.
						mags.remove(mag);
						current = null;
						notifyDataSetChanged();
						if (!cancelled)
							handler.post(next);
					}
				});
	}

	@Override
	public int getCount() {
		return mags.size();
	}

	@Override
	public Object getItem(int position) {
		return mags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.download_row, parent, false);
		Magazine mag = mags.get(position);
		((TextView) row.findViewById(R.id.download_row_title)).setText(mag.getTitle());
		((ProgressBar) row.findViewById(R.id.download_row_progress)).setProgress(mag == current ? percent : 0);
		return row;
	}
}
