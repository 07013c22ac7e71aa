/*
 * Presents the rows of the "recent_files" table as a virtual folder, most recently accessed first.
 * The instance whose URI path is "/" queries the table and wraps each row in a child entry that
 * carries the stored name, length and last access time. An entry answers getChildren by resolving
 * its URI through the file system registry and delegating to the result. The root registers a
 * recent-files observer with the file store and calls setFlags with 2 on itself whenever the data
 * changes. Only the root reports itself as a folder, and no instance reports that it exists.
 */
package com.brabevo.ubiquity.e.a.recent;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;

import com.brabevo.ubiquity.files.FileStore;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.BaseFile;

import java.io.IOException;
import java.net.URI;

/**
 * Lists recently accessed files.
 *
 * URI structure:
 * a) /
 * b) <recent file uri>
 *
 */
public class RecentFilesDirectory extends BaseFile {

    private String title = "Recent files";
    private boolean isRoot;
    private long length;
    private long lastAccessed;
    private FileObject delegate;

    public RecentFilesDirectory(URI uri) {
        super(uri);
        isRoot = uri.getPath().equals("/");
        if (isRoot) {
            FileStore.getInstance().registerRecentObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    FileSystemRegistry.getFileSystem().setFlags(RecentFilesDirectory.this, 2);
                }
            });
        }
    }

    private RecentFilesDirectory(URI uri, String title, long length, long lastAccessed) {
        // Chains to the public constructor, so isRoot is computed from the recent file's own URI
        // path; an entry whose path is "/" would also register an observer and list the table
        // instead of delegating.
        this(uri);
        this.title = title;
        this.length = length;
        this.lastAccessed = lastAccessed;

        delegate = FileSystemRegistry.getFileSystem().resolve(uri);
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public boolean isFolder() {
        // Entries carry their stored length and access time and are presented as plain files,
        // unlike bookmark entries.
        return isRoot;
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        if (isRoot) {
            return loadRecentFiles();
        }
        // Reached only by entries, whose delegate was resolved in the private constructor.
        return delegate.getChildren();
    }

    private FileObject[] loadRecentFiles() throws IOException {
        SQLiteDatabase db = FileStore.getInstance().getReadDatabase();
        Cursor cursor = db.query("recent_files", new String[] {"uri", "name", "length", "last_accessed"},
                null, null, null, null, "last_accessed desc");
        if (cursor == null) {
            throw new IOException("Null cursor");
        }

        // The array is filled at each row's cursor position, so index 0 holds the newest
        // "last_accessed" value; an empty table gives an empty array.
        RecentFilesDirectory[] children = new RecentFilesDirectory[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex("name");
            int lengthColumn = cursor.getColumnIndex("length");
            int lastAccessColumn = cursor.getColumnIndex("last_accessed");
            int urlColumn = cursor.getColumnIndex("uri");
            do {
                // URI.create throws IllegalArgumentException if the stored uri string is not a
                // valid URI.
                URI uri = URI.create(cursor.getString(urlColumn));
                String title = cursor.getString(nameColumn);
                long length = cursor.getLong(lengthColumn);
                long lastAccessed = cursor.getLong(lastAccessColumn);

                children[cursor.getPosition()] = new RecentFilesDirectory(uri, title, length, lastAccessed);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return children;
    }

    @Override
    public long getLastModified() {
        // Stays 0 for the root, which is never given an access time.
        return lastAccessed;
    }
}
