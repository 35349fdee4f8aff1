/*
 * Builds its list in refresh: first the library's issues whose files exist, then every bundled
 * asset issue that has no library row. downloaded counts the first part, and only those positions
 * can show a delete button, which also needs the shared delete-allowed state. refresher is
 * registered on both the library and delete-allowed observables when the view is created and
 * removed when it is destroyed. It posts refresh to the UI thread, so a notification from another
 * thread still updates the list there.
 */
package it.quariza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The Library tab: the downloaded issues (newest first), then the ones bundled in the assets.
 * In delete mode each downloaded issue shows a delete button; a tap opens the reader.
 */
public class LibraryFragment extends Fragment {

	private final List<Magazine> mags = new ArrayList<Magazine>();
	private final List<Magazine> bundled = new ArrayList<Magazine>();
	/**
	 * Number of leading entries in mags that come from the library. Example: 3 downloaded plus 2
	 * bundled gives mags a size of 5 and downloaded a value of 3, so only rows 0 to 2 may show
	 * delete.
	 */
	private int downloaded;
	private final LibraryAdapter adapter = new LibraryAdapter();
	// Held here because the observables keep their observers weakly.
	private final Observer refresher = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			// Null once the fragment is detached, and the update is then dropped.
			Activity act = getActivity();
			if (act != null)
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Downloaded and bundled rows alike open the reader with just the issue ID.
				startActivity(new Intent(getActivity(), ReaderActivity.class)
						.putExtra(ReaderActivity.EXTRA_ISSUE_ID, mags.get(position).getIssueID()));
			}
		});
		// Bundled issues must be loaded before the first refresh, because refresh appends them.
		loadBundled();
		Library.getInstance(getActivity()).getObservable().addObserver(refresher);
		TreeIssuesQuariZaActivity.getState(getActivity()).getDeleteAllowedObservable().addObserver(refresher);
		refresh();
		return list;
	}

	@Override
	public void onDestroyView() {
		// Prevents a destroyed view from being refreshed by later library or delete-state changes.
		Library.getInstance(getActivity()).getObservable().deleteObserver(refresher);
		TreeIssuesQuariZaActivity.getState(getActivity()).getDeleteAllowedObservable().deleteObserver(refresher);
		super.onDestroyView();
	}

	/**
	 * Bundled issues: assets issues/&lt;id&gt;/issue.json, titled from the json.
	 */
	private void loadBundled() {
		bundled.clear();
		for (String id : PXBFilesystem.getInstance(getActivity()).getBundledIssueIds()) {
			Magazine m = new Magazine();
			m.setIssueID(id);
			// The ID is the fallback title. It is kept if the JSON is missing or unreadable,
			// because any exception below is swallowed.
			m.setTitle(id);
			try {
				InputStream in = getActivity().getAssets().open("issues/" + id + "/issue.json");
				try {
					// optString also falls back to the ID when the JSON has no title key.
					m.setTitle(new JSONObject(IOUtils.toString(in, "UTF-8")).optString("title", id));
				} finally {
					in.close();
				}
			} catch (Exception e) {
			}
			bundled.add(m);
		}
	}

	private void refresh() {
		Library library = Library.getInstance(getActivity());
		mags.clear();
		mags.addAll(library.getMagazines());
		downloaded = mags.size();
		for (Magazine m : bundled)
			if (!library.isMagazineInDB(m))
				mags.add(m);
		adapter.notifyDataSetChanged();
	}

	private class LibraryAdapter extends BaseAdapter {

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
					: LayoutInflater.from(getActivity()).inflate(R.layout.library_row, parent, false);
			final Magazine mag = mags.get(position);
			((TextView) row.findViewById(R.id.library_row_title)).setText(mag.getTitle());
			View delete = row.findViewById(R.id.library_row_delete);
			// position < downloaded restricts delete to library issues, so bundled rows never get
			// the button.
			boolean deletable = position < downloaded && TreeIssuesQuariZaActivity.getState(getActivity()).isDeleteAllowed();
			delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
			// The listener is reset on every call because row views are reused, and it captures
			// this row's issue.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TreeIssuesQuariZaActivity.getController(getActivity()).handleDoDelete(mag);
				}
			});
			return row;
		}
	}
}
