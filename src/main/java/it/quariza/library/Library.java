/*
 * SQLite helper that records downloaded issues and pairs each row with the files PXBFilesystem
 * holds. One instance per application context is kept. Writes go through addMagazine and
 * removeMagazine, and each notifies observers so screens such as the Library tab can reload.
 * getMagazines filters rows by whether the files are present, so a row alone does not make an
 * issue visible.
 */
package it.quariza.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.quariza.entities.Magazine;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.treenewsstand.utils.ObserverUtils.WeakObservable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The downloaded issues: a row per issue in the "library" table, the files in {@link PXBFilesystem}.
 */
public class Library extends SQLiteOpenHelper {

	private static final String DB_NAME = "library.db";
	private static Library instance;
	private final Context context;
	private final WeakObservable observable = new WeakObservable();

	public static synchronized Library getInstance(Context ctx) {
		// A new Application (as in each test) gets a new instance.
		Context app = ctx.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new Library(app);
		return instance;
	}

	private Library(Context context) {
		// Version 1 with an empty onUpgrade, so raising the version would leave the existing table
		// unchanged.
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE library(issue_id TEXT PRIMARY KEY, title TEXT, free INTEGER, pub_date INTEGER, insert_date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Observers are told after every add or remove.
	 */
	public WeakObservable getObservable() {
		return observable;
	}

	private void changed() {
		observable.changeIf(true);
		observable.notifyObservers();
	}

	public void addMagazine(Magazine m) {
		Date pub = m.getPubDate();
		// INSERT OR REPLACE is keyed on issue_id, so re-adding an issue overwrites its row and
		// refreshes insert_date, moving it to the top of getMagazines. A null publication date is
		// stored as SQL NULL, and free is stored as 1 or 0.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO library VALUES (?, ?, ?, ?, ?)", new Object[] {
				m.getIssueID(), m.getTitle(), m.isFree() ? 1 : 0, pub != null ? pub.getTime() : null, System.currentTimeMillis() });
		changed();
	}

	/**
	 * Newest first; an issue whose files are gone (contents cleared) is left out.
	 */
	public List<Magazine> getMagazines() {
		List<Magazine> mags = new ArrayList<Magazine>();
		// insert_date holds milliseconds, so DESC puts the most recently added issue first.
		Cursor c = getReadableDatabase().rawQuery("SELECT issue_id, title, free, pub_date, insert_date FROM library ORDER BY insert_date DESC", null);
		try {
			while (c.moveToNext()) {
				Magazine m = new Magazine();
				m.setIssueID(c.getString(0));
				m.setTitle(c.getString(1));
				m.setFree(c.getInt(2) != 0);
				// A NULL pub_date comes back as null, not as the epoch that getLong would return
				// for it.
				m.setPubDate(c.isNull(3) ? null : new Date(c.getLong(3)));
				m.setInsertDate(new Date(c.getLong(4)));
				if (isMagazineOnFS(m))
					mags.add(m);
			}
		} finally {
			c.close();
		}
		return mags;
	}

	public boolean isMagazineInDB(Magazine m) {
		// True for any matching row; this check does not look for files on disk.
		Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM library WHERE issue_id = ?", new String[] { m.getIssueID() });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public boolean isMagazineOnFS(Magazine m) {
		return PXBFilesystem.getInstance(context).isIssueOnFS(m.getIssueID());
	}

	public boolean isMagazineInDBAndOnFS(Magazine m) {
		return isMagazineInDB(m) && isMagazineOnFS(m);
	}

	/**
	 * Removes the row and the files of the issue.
	 */
	public void removeMagazine(Magazine m) {
		// Deletes the row first, then the files; observers are told once, after both steps.
		getWritableDatabase().delete("library", "issue_id = ?", new String[] { m.getIssueID() });
		PXBFilesystem.getInstance(context).deleteIssue(m.getIssueID());
		changed();
	}
}
