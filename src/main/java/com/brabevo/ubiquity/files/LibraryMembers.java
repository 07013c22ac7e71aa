package com.brabevo.ubiquity.files;

import android.content.ContentValues;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Library members are the directories and files that are seen in the
 * library.
 */
public class LibraryMembers extends DataSetObservable {
	/**
	 * Keeps rows of library_members and notifies its observers after each successful insert.
	 */
	public static String TAG = LibraryMembers.class.getSimpleName();

	public static boolean debugEnabled = false;

	private LibraryMembers() {
		Log.d(TAG, "LibraryMembers()");

	}

	/**
	 * Creates the table and seeds four libraries with ids 1 to 4, all at priority 0: documents,
	 * movies, music and DCIM.
	 */
	public static void createSchema(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE library_members (_id INTEGER PRIMARY KEY,uri TEXT,library INTEGER,priority INTEGER)");
		// This fresh instance has no observers, so its inserts notify no one.
		LibraryMembers lm = new LibraryMembers();

		// DIRECTORY_DOCUMENTS exists from API 19; older devices get a "Documents" folder at the
		// storage root.
		if (Build.VERSION.SDK_INT >= 19)
			lm.insertMember(db, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)), 0, 1);

		else
			lm.insertMember(db, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Documents")), 0, 1);

		lm.insertMember(db, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)), 0, 2);

		lm.insertMember(db, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)), 0, 3);

		lm.insertMember(db, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)), 0, 4);

	}

	public void addMemberObserver(DataSetObserver observer) {

		Log.d(TAG, "registerObserver(" + observer + ")");

		super.registerObserver(observer);
	}

	/**
	 * 
	 * @param db
	 *            the database to use
	 * @param memberUri
	 *            The URI of the file or folder that forms part of the library
	 * @param priority
	 *            the priority of the member
	 * @param libraryId
	 *            The Id of the library
	 */
	public void insertMember(SQLiteDatabase db, Uri memberUri, int priority, int libraryId) {

		ContentValues values = new ContentValues();

		values.put("uri", memberUri.toString());
		values.put("priority", priority);
		values.put("library", libraryId);

		// insert returns -1 on failure; observers are notified only on success.
		if (db.insert("library_members", null, values) != -1)
			notifyChanged();
		else
			Log.w(TAG, "error inserting row into database");
	}

	public void removeMemberObserver(DataSetObserver observer) {

		Log.d(TAG, "unregisterObserver(" + observer + ")");
		super.unregisterObserver(observer);
	}

	/**
	 * Routed through the member methods so every registration is logged.
	 */
	@Override
	public void registerObserver(DataSetObserver observer) {
		addMemberObserver(observer);
	}

	@Override
	public void unregisterObserver(DataSetObserver observer) {
		removeMemberObserver(observer);
	}

}
