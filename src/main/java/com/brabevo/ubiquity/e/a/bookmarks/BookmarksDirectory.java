/*
 * Presents the rows of the "bookmarks" table as a virtual folder. The instance whose URI path is
 * "/" reads every row, sorted by name, and builds one child per row that wraps the bookmarked URI.
 * Each child gets its own children by resolving that URI through the file system registry and
 * asking the result. Only the root registers a bookmarks observer with the file store; on every
 * change it calls setFlags with 2 on itself. Every instance reports itself as a folder that does
 * not exist.
 */
package com.brabevo.ubiquity.e.a.bookmarks;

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
 * URI structure:
 * a) /
 * b) <bookmarked uri>
 */
public class BookmarksDirectory extends BaseFile {

    private String title = "Bookmarks";
    private boolean isRoot;
    private long date;
    /**
     * Set only for entries built from a bookmark row; the root leaves it null because its children
     * come from the database.
     */
    private FileObject delegate;

    public BookmarksDirectory(URI uri) {
        super(uri);
        // Only an exact "/" path makes a root; any other path is treated as a bookmark entry.
        isRoot = uri.getPath().equals("/");
        if (isRoot) {
            FileStore.getInstance().registerBookmarksObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    FileSystemRegistry.getFileSystem().setFlags(BookmarksDirectory.this, 2);
                }
            });
        }
    }

    /**
     * Builds a child entry from one row; it registers no observer, so only root instances react to
     * bookmark changes.
     */
    private BookmarksDirectory(String title, long date, URI uri) {
        super(uri);
        this.title = title;
        this.date = date;
        delegate = FileSystemRegistry.getFileSystem().resolve(uri);
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        if (isRoot) {
            return loadBookmarks();
        }
        return delegate.getChildren();
    }

    private FileObject[] loadBookmarks() throws IOException {
        SQLiteDatabase db = FileStore.getInstance().getReadDatabase();
        Cursor cursor = db.query("bookmarks", new String[] {"name", "date", "url"},
                null, null, null, null, "name");
        if (cursor == null) {
            throw new IOException("Null cursor");
        }

        // The array is sized from the row count and each row is stored at its cursor position, so
        // the order follows the "name" sort; with zero rows moveToFirst is false and an empty
        // array is returned.
        BookmarksDirectory[] children = new BookmarksDirectory[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex("name");
            int dateColumn = cursor.getColumnIndex("date");
            int urlColumn = cursor.getColumnIndex("url");
            do {
                String title = cursor.getString(nameColumn);
                long date = cursor.getLong(dateColumn);
                // URI.create throws IllegalArgumentException for a stored url that is not a valid
                // URI.
                URI uri = URI.create(cursor.getString(urlColumn));

                children[cursor.getPosition()] = new BookmarksDirectory(title, date, uri);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return children;
    }

    @Override
    public long getLastModified() {
        // Stays 0 for the root, which never receives a date.
        return date;
    }
}
