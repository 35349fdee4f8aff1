package it.quariza.download;

import android.content.Context;
import android.widget.ListView;

import it.quariza.entities.Magazine;

import java.util.List;

/**
 * "Download all": the controller's runnable hands over one issue at a time.
 */
public class MyDownloadAdapter extends MyAdapter {

	public MyDownloadAdapter(Context context, List<Magazine> mags) {
		super(context, mags);
	}

	public void startDownload(Magazine magazine, Runnable next, ListView listView) {
		download(magazine, next);
	}
}
