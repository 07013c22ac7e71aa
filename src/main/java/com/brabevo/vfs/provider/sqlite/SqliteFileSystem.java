/*
 * Maps a virtual file tree onto FileStoreDatabase. Each entry is a file row whose data column
 * holds its URI, and a folder also has a directory row keyed by that URI, whose id is needed to
 * list or create children. Directory lookups return 0 for a URI with no row, which listChildren()
 * and lookupChild() turn into FileNotFoundException. SqliteFile calls back here for metadata,
 * renames, moves and deletes, and renames and deletes are reported to FileSystemRegistry with
 * flags 2 and 3. Free and total space come from the file_systems table, matched on scheme and
 * authority.
 */
package com.brabevo.vfs.provider.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brabevo.vfs.AbstractFileProvider;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileStoreDatabase;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class SqliteFileSystem extends AbstractFileProvider {
	public static final String TAG = SqliteFileSystem.class.getSimpleName();
	/**
	 * When set, a failed thumbnail update also dumps a stack trace.
	 */
	public static boolean debug;
    private Context context;
	protected FileStoreDatabase database;


    public SqliteFileSystem(Context context, String scheme, String authority) {
        super();
        this.context = context;
        database = FileStoreDatabase.getInstance(context);
    }


    /**
     * Points the directory row at the new URI so lookups by that URI still find it. It must run
     * while dir still reports its old URI, and a folder with no directory row is left alone.
     */
    private void renameDirectory(SqliteFile dir, URI newUri) throws FileNotFoundException {
        Log.d(TAG, "renameDirectory "+dir.getName()+" "+newUri);
        long id = database.findDirectoryId(dir.getUri());
        Log.d(TAG, "directoryId "+id);
        if (id != 0) {
            ContentValues values = new ContentValues();
            values.put("uri", newUri.toString());
            database.updateDirectory(id, values);
        }
    }

    /**
     * Returns the database's delete count, or 0 without a database call when the folder has no
     * directory row.
     */
    private int deleteDirectory(SqliteFile dir) throws FileNotFoundException {
        Log.d(TAG, "deleteDirectory "+dir.getName());
        long id = database.findDirectoryId(dir.getUri());
        Log.d(TAG, "directoryId "+id);
        if (id != 0) {
            return database.deleteDirectory(id);
        } else {
            return 0;
        }
    }

    /**
     * Reads free_space from the first file_systems row for this URI's scheme and authority, giving
     * 0 when there is no row or no cursor.
     */
    public long getFreeSpace(SqliteFile dir) {
        long result = 0;
        Cursor cursor = database.getReadableDatabase().query("file_systems",
                new String[] {"free_space"},
                "scheme=? AND authority=?",
                new String[] {dir.getUri().getScheme(), dir.getUri().getAuthority()}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    public void renameFile(SqliteFile f, String name) throws IOException  {
        URI newUri;
        try {
            newUri = UriHelper.resolvePath(f.getUri(), name);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        // The row gets the new URI in its data column, which is where loadChildren() reads child
        // URIs from.
        values.put("data", newUri.toString());
        long id = f.getRowId();
        database.updateFileRow(id, values);
        // Runs before setNameAndUri(), because renameDirectory() finds the directory row by the
        // file's old URI.
        if (f.isFolder()) {
            renameDirectory(f, newUri);
        }
        f.setNameAndUri(name, newUri);
        FileSystemRegistry.getFileSystem().setFlags(f, 2);
    }

    void updateThumbnail(SqliteFile f, boolean thumbnail) {
        long id = f.getRowId();
        ContentValues values = new ContentValues();
        // true writes the counter one above the in-memory value, so 3 becomes 4; false resets it
        // to 0.
        if (thumbnail) {
            values.put("thumbnail", f.getThumbnail()+1);
        } else {
            values.put("thumbnail", 0);
        }
        // Exactly one row should change. Any other count means the id matched nothing, which is
        // logged as a warning rather than thrown.
        if (database.updateFileRow(id, values) != 1) {
            Log.w(TAG, "setIsNullThumbnail: unable to update file: " + id + " :" + f.getUri());
            if (debug) Thread.dumpStack();
        }
    }

	/**
	 * True when the database reports at least one updated row.
	 */
	public boolean moveFile(SqliteFile from, FileObject to) throws IOException {
		return database.updateFile(from, to) > 0;
	}


    /**
     * Builds each child straight from its row, taking the URI from the data column, so children
     * come back already loaded. The result is null when the query returns no cursor, and the
     * directory's access time is stamped in either case.
     */
    protected SqliteFile[] loadChildren(long directoryId) {
        SqliteFile[] result = null;
        Cursor fileCursor = database.queryChildren(directoryId);
        if (fileCursor != null) {
            result = new SqliteFile[fileCursor.getCount()];
            int i = 0;
            if (fileCursor.moveToFirst()) {
                do {
                    URI childUri = URI.create(fileCursor.getString(fileCursor.getColumnIndex("data")));
                    result[i++] = new SqliteFile(childUri, this, fileCursor);
                } while (fileCursor.moveToNext());
            }
            fileCursor.close();
        }
        database.updateDirectoryAccessed(directoryId, System.currentTimeMillis());
        return result;
    }

    /**
     * Same lookup as getFreeSpace(), but it reads the size column.
     */
    public long getTotalSpace(SqliteFile fileObject) {
        long result = 0;
        Cursor cursor = database.getReadableDatabase().query("file_systems",
                new String[] {"size"},
                "scheme=? AND authority=?",
                new String[] {fileObject.getUri().getScheme(), fileObject.getUri().getAuthority()}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

	/**
	 * Creates rather than finds: it inserts a file row with permission bits 16, the folder bit
	 * SqliteFile.isFolder() tests, plus a directory row for the new URI. The parent must have its
	 * own directory row.
	 */
	@Override
	public FileObject lookupChild(FileObject parentFile, String name) throws FileNotFoundException {

        URI parentUri = parentFile.getUri();
		long parentId = database.findDirectoryId(parentFile.getUri());
		if (parentId == 0) {
			throw new FileNotFoundException();
		}

		// The trailing slash makes the new URI a directory for URI.resolve(), so a later name
		// resolved against it is appended below it rather than replacing its last segment.
		// Resolving "b" against .../a/ gives .../a/b, but against .../a gives .../b.
		URI newUri = parentUri.resolve(UriHelper.encode(name)+"/");
		database.createFile(name, parentId, 16, newUri);
        database.insertDirectory(newUri);
        Log.d(TAG, "mkdir "+parentFile.getUri()+" "+name);
        Log.d(TAG, "uri data "+newUri);
		// Built through the public constructor, so the new object gets its own SqliteFileSystem
		// and loads its metadata by URI on first use.
		return new SqliteFile(newUri);
	}

    /**
     * Inserts the row through database.createDirectory() under the parent's directory id, and
     * returns an unloaded SqliteFile carrying the new row id.
     */
    public FileObject createFile(SqliteFile file, String name) throws IOException {
        try {
            long dirId = database.findDirectoryId(file.getUri());
            URI uri = UriHelper.resolveUri(file.getUri(), name);
            long id = database.createDirectory(uri, name, dirId);
            return new SqliteFile(uri, this, id);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public void deleteFile(SqliteFile f) throws FileNotFoundException {
		// isFolder() loads metadata while the row still exists, and the directory row is removed
		// before the file row. A missing row makes isFolder() throw before anything is deleted.
		if (f.isFolder()) deleteDirectory(f);

		long id = f.getRowId();
		int deleted = database.deleteFile(id);
		// Zero deleted rows means the id matched nothing. The registry is notified only after a
		// real delete.
		if (deleted == 0) {
			throw new FileNotFoundException();
		} else {
            FileSystemRegistry.getFileSystem().setFlags(f, 3);
        }
	}





	/**
	 * Fills f from the first row for its URI. With no row, f is left untouched, so its rowId stays
	 * 0 and SqliteFile treats it as missing.
	 */
	void fillMetadata(SqliteFile f) {
        Cursor c = database.queryFileByUri(f.getUri());
        if (c != null) {
            if  (c.moveToFirst()) {
                f.loadFromCursor(c);
            }
            c.close();
        }
    }

    /**
     * Needs a directory row for f's URI. The returned array may be null, as loadChildren()
     * explains.
     */
    @Override
    public FileObject[] listChildren(FileObject f) throws IOException {
        Log.d(TAG, "listFiles "+f.getName()+" "+f.getUri());
        long id = database.findDirectoryId(f.getUri());
        Log.d(TAG, "directoryId "+id);
        if (id == 0) {
            throw new FileNotFoundException();
        }
        return loadChildren(id);
    }
}
