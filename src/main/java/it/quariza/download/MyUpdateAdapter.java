package it.quariza.download;

import android.content.Context;
import android.widget.Button;
import android.widget.ListView;

import it.quariza.entities.Magazine;

import java.util.List;

/**
 * "Update all": downloads each listed issue again, one after another; when the list is empty it
 * presses the dialog's cancel button, whose listener closes the dialog and releases the idle lock.
 */
public class MyUpdateAdapter extends MyAdapter {

	private final Button cancelButton;
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (getCount() == 0)
				cancelButton.performClick();
			else
				download(getMagazineFromItemPosition(0), this);
		}
	};

	public MyUpdateAdapter(Context context, List<Magazine> mags, ListView listView, Button cancelButton) {
		super(context, mags);
		this.cancelButton = cancelButton;
		getHandler().postDelayed(step, 100);
	}
}
