/*
 * Represents one file or folder backed by a row in the file store database, passing lookups and
 * changes to a SqliteFileSystem. Metadata is loaded lazily: the first getter that needs it asks
 * the file system to fill the fields from the row matching this URI, and the loaded flag stops
 * later queries. A rowId of 0 means no row was found, which getters that call
 * loadMetadataOrThrow() report as FileNotFoundException. Objects built from a query cursor arrive
 * already loaded.
 */
package com.brabevo.vfs.provider.sqlite;

import android.database.Cursor;

import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

public class SqliteFile extends AbstractFileObject {
    public static final String TAG = SqliteFile.class.getSimpleName();
    private SqliteFileSystem fileSystem;
    private long rowId;
    private boolean loaded;
    private String name;
    private String mimeType;
    private long size;
    private long lastModified;
    /**
     * Bit flags read by the getters: 2 for exists, 4 for execute, 8 for hidden and 0x10 for
     * folder.
     */
    private long permissions;
    private int thumbnail;

    /**
     * Builds its own SqliteFileSystem from the application context; nothing is loaded until a
     * getter runs.
     */
    public SqliteFile(URI uri) {
        super(uri);
        fileSystem = new SqliteFileSystem(DiagnosticApplication.getAppContext(), this.uri.getScheme(), this.uri.getAuthority());
    }

    /**
     * Keeps the given row id, but metadata is still loaded by URI on first use, and that load
     * overwrites the id.
     */
    SqliteFile(URI uri, SqliteFileSystem fileSystem, long rowId) {
        super(uri);
        this.rowId = rowId;
        this.fileSystem = fileSystem;
    }

    SqliteFile(URI uri, SqliteFileSystem fileSystem, Cursor cursor) {
        super(uri);
        this.fileSystem = fileSystem;
        loadFromCursor(cursor);
    }

    private void loadMetadata() {
        fileSystem.fillMetadata(this);
        loaded = true;
    }

    /**
     * fillMetadata() leaves rowId at 0 when no row matches the URI. By then the loaded flag is
     * already set, so a later getter returns the default fields without querying or throwing.
     */
    private void loadMetadataOrThrow() throws FileNotFoundException {
        loadMetadata();
        if (rowId == 0) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public FileObject resolveChild(String path) throws FileNotFoundException {
        return fileSystem.lookupChild(this, path);
    }

    /**
     * Requires the cursor to sit on a row with these columns, and marks the object as loaded.
     */
    protected void loadFromCursor(Cursor cursor) {
        rowId  = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        mimeType = cursor.getString(cursor.getColumnIndex("type"));
        size = cursor.getLong(cursor.getColumnIndex("size"));
        lastModified = cursor.getLong(cursor.getColumnIndex("modified"));
        permissions = cursor.getLong(cursor.getColumnIndex("permissions"));
        thumbnail = cursor.getInt(cursor.getColumnIndex("thumbnail"));
        loaded = true;
    }

    /**
     * Updates only the in-memory name and URI after the database rename; the other fields stay as
     * loaded.
     */
    public void setNameAndUri(String name, URI uri) {
        this.name = name;
        this.uri = uri;
    }

    @Override
    public boolean exists() throws FileNotFoundException {
        if (!loaded) {
            loadMetadataOrThrow();
        }
        return (permissions & 2L) == 2L;
    }

    @Override
    public long getLength() throws FileNotFoundException {
        if (!loaded) {
            loadMetadataOrThrow();
        }
        return size;
    }

    public void moveTo(FileObject b) throws IOException {
        fileSystem.moveFile(this, b);
    }

    @Override
	public void rename(String child) throws IOException {
		fileSystem.renameFile(this, child);
	}

    public void setHasThumbnail(boolean thumbnail) {
        fileSystem.updateThumbnail(this, thumbnail);
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        return fileSystem.listChildren(this);
    }

    @Override
    public FileObject getChild(String name) throws IOException {
        return fileSystem.resolveChild(this, name);
    }

    @Override
    public String getName() throws FileNotFoundException {
        if (!loaded) {
            loadMetadataOrThrow();
        }
        return name;
    }

    public FileObject createFile(String name) throws IOException {
        return fileSystem.createFile(this, name);
    }

    @Override
	public boolean isFolder() throws FileNotFoundException {
        if (!loaded) {
            loadMetadataOrThrow();
        }
        return (permissions & 0x10L) == 16L;
	}

	@Override
	public long getLastModified() throws FileNotFoundException {
        if (!loaded) {
            loadMetadataOrThrow();
        }
		return lastModified;
	}

	@Override
	public boolean canExecute() throws FileNotFoundException {
        if (!loaded) {
            loadMetadataOrThrow();
        }
		return (permissions & 4L) == 4L;
	}

	/**
	 * Uses loadMetadata() rather than the throwing variant, so a missing row yields false instead
	 * of an exception.
	 */
	@Override
	public boolean isWritable() {
        if (!loaded) {
            loadMetadata();
        }
		return rowId != 0;
	}

	@Override
	public boolean isHidden() throws FileNotFoundException {
        if (!loaded) {
            loadMetadataOrThrow();
        }
		return (permissions & 8L) == 8L;
	}

	@Override
	public void delete() throws FileNotFoundException {
        fileSystem.deleteFile(this);
	}

    @Override
    public URI getUri() {
        return uri;
    }

    /**
     * Returns the file system's free space from the file_systems table, not this file's length,
     * which getLength() gives.
     */
    @Override
    public long getSize() {
        return fileSystem.getFreeSpace(this);
    }

    /**
     * Returns the file system's total size from the file_systems table, not this file's length.
     */
    @Override
    public long getFileSize() {
        return fileSystem.getTotalSpace(this);
    }

    /**
     * Does not load metadata, so the value is null until another getter or the cursor constructor
     * has loaded it.
     */
    @Override
    public String getContentType() {
        return mimeType;
    }

    /**
     * Loads only while the id is still 0 and the URI has a non-empty path, so a URI with an empty
     * path keeps 0 without a query.
     */
    public long getRowId() {
        if (rowId == 0 && uri.getPath().length() != 0) {
            loadMetadata();
        }
        return rowId;
    }

    public int getThumbnail() {
        return thumbnail;
    }
}
