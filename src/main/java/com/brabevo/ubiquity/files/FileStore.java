/*
 * Keeps the app's SQLite store of indexed files, places, bookmarks, recent files, accounts and
 * library members behind one process-wide instance. The nested helper holds the schema: it builds
 * every table on first open and rebuilds selected tables on upgrade. Writes to accounts, bookmarks
 * and recent files notify the matching observable, each created lazily on first registration.
 * appContext must be assigned before getInstance is first called, since the helper is built from
 * it when the instance is created.
 */
package com.brabevo.ubiquity.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class FileStore extends DataSetObservable {

	private static final String TAG = FileStore.class.getSimpleName();

	private class DatabaseHelper extends SQLiteOpenHelper {

		private DatabaseHelper(Context context) {
			// Version 3 of the schema; raising this number runs onUpgrade for each step.
			super(context, "filestore.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LibraryMembers.createSchema(db);
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY,folder TEXT,file TEXT,is_directory INTEGER,is_hidden INTEGER,last_indexed INTEGER,last_modified INTEGER,last_accessed INTEGER,type TEXT,name TEXT,parent INTEGER,size INTEGER,data TEXT)");
			db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY,name TEXT,url TEXT)");
			db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY,name TEXT,date INTEGER,url TEXT )");
			db.execSQL("CREATE TABLE recent_files (_id INTEGER PRIMARY KEY,uri TEXT,name TEXT,length INTEGER,last_accessed INTEGER )");
			db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY,name TEXT,type TEXT,password TEXT,auth_token TEXT,refresh_token TEXT,userdata BLOB)");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Each step from oldVersion up to newVersion minus one is applied in turn. For
			// example, going from 1 to 3 recreates accounts at step 1, then bookmarks and
			// recent_files at step 2, discarding their rows.
			for (int version = oldVersion; version < newVersion; ++version) {
				switch (version) {
				case 1:
					db.execSQL("DROP TABLE IF EXISTS accounts");
					db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY,name TEXT,type TEXT,password TEXT,auth_token TEXT,refresh_token TEXT,userdata BLOB)");
					break;
				case 2:
					db.execSQL("DROP TABLE IF EXISTS bookmarks");
					db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY,name TEXT,date INTEGER,url TEXT )");
					db.execSQL("DROP TABLE IF EXISTS recent_files");
					db.execSQL("CREATE TABLE recent_files (_id INTEGER PRIMARY KEY,uri TEXT,name TEXT,length INTEGER,last_accessed INTEGER )");
					break;
				default:
					break;
				}
			}

		}
	}

	private static FileStore instance;
	/**
	 * Cached row count of recent_files, -1 until first counted, so inserts need not run a count
	 * query each time.
	 */
	private long recentCount = -1;
	public static Context appContext;
	private SQLiteOpenHelper helper = new DatabaseHelper(appContext);
	private DataSetObservable accountsObservers;
	private DataSetObservable bookmarkObservers;
	private DataSetObservable recentObservers;

	private FileStore() {

	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static FileStore getInstance() {
		if (instance == null)
			instance = new FileStore();

		return instance;
	}

	public int deleteAccount(String accountType, String accountName) {

		int rowsAffected = getInstance().getWritableDatabase().delete("accounts", "type =? AND name =?",
				new String[] { accountType, accountName });

		// Observers are told only when a row was actually removed.
		if (rowsAffected != 0) {
			if (accountsObservers != null)
				accountsObservers.notifyChanged();
		}
		return rowsAffected;
	}

	public long insertAccount(ContentValues values) {

		long newRowId = getInstance().getWritableDatabase().insert("accounts", null, values);

		if (newRowId != 0) {
			if (accountsObservers != null)
				accountsObservers.notifyChanged();
		}

		return newRowId;

	}

	/**
	 * The observable is created on first registration; until then the null checks in the writers
	 * skip notification.
	 */
	public void registerAccountsObserver(DataSetObserver observer) {
		if (accountsObservers == null)
			accountsObservers = new DataSetObservable();

		accountsObservers.registerObserver(observer);

	}

	public void recordRecentFile(Uri uri, String filename, long size) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("length", size);
		values.put("last_accessed", System.currentTimeMillis());

		// An existing row for the URI only gets a new length and access time. name and uri are
		// added only when no row was updated, so reopening a file does not add a row.
		if (db.update("recent_files", values, "uri=?", new String[] { uri.toString() }) == 0) {

			values.put("name", filename);
			values.put("uri", uri.toString());
			db.insert("recent_files", null, values);

			// The first insert after start counts the table, and later inserts add one to the
			// cached count.
			if (recentCount == -1)
				recentCount = DatabaseUtils.queryNumEntries(db, "recent_files");
			else
				recentCount++;

			int excessRecentCount = 100;

			if (recentCount > excessRecentCount) {

				// purge excess recents
				Cursor c = db.query("recent_files", new String[] { "last_accessed" }, null, null, null, null,
						"last_accessed", "25");

				long last_accessed_limit = -1;
				if (c != null) {
					// get the value until which we will delete
					if (c.move(excessRecentCount))
						last_accessed_limit = c.getLong(c.getColumnIndex("last_accessed"));
					c.close();
				}

				// delete the excess entries
				if (last_accessed_limit != -1)
					db.delete("recent_files", "last_accessed> ?", new String[] { Long.toString(last_accessed_limit) });

			}
		}

		// Observers are notified on both the update and the insert path.
		if (recentObservers != null)
			recentObservers.notifyChanged();

	}

	public void addBookmark(String name, Uri uri) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("date", System.currentTimeMillis());
		values.put("url", uri.toString());

		// There is no duplicate check, so bookmarking the same URI twice stores two rows.
		db.insert("bookmarks", null, values);

		if (bookmarkObservers != null)
			bookmarkObservers.notifyChanged();
	}

	public boolean isBookmarked(Uri uri) {

		// Any bookmark row with the exact URI string counts, so duplicates from repeated
		// addBookmark calls still give true.
		SQLiteDatabase db = getReadDatabase();
		long numEntries = DatabaseUtils.queryNumEntries(db, "bookmarks", "url =?", new String[] { uri.toString() });
		return numEntries > 0;
	}

	public SQLiteDatabase getReadDatabase() {
		return helper.getReadableDatabase();
	}

	public void unregisterAccountsObserver(DataSetObserver observer) {
		if (accountsObservers != null)
			accountsObservers.unregisterObserver(observer);

	}

	public SQLiteDatabase getWritableDatabase() {
		return helper.getWritableDatabase();
	}

	public void registerBookmarksObserver(DataSetObserver observer) {
		if (bookmarkObservers == null)
			bookmarkObservers = new DataSetObservable();

		bookmarkObservers.registerObserver(observer);
	}

	public void clearBookmarks() {

		getWritableDatabase().delete("bookmarks", null, null);

		if (bookmarkObservers != null)
			bookmarkObservers.notifyChanged();

	}

	public void registerRecentObserver(DataSetObserver recentObserver) {
		if (recentObservers == null)
			recentObservers = new DataSetObservable();

		recentObservers.registerObserver(recentObserver);
	}

	public void clearRecentFiles() {
		getWritableDatabase().delete("recent_files", null, null);
		if (recentObservers != null)
			recentObservers.notifyChanged();

	}

}
