/*
 * Extends the SQLite file system to keep directory listings of a source file system. fillMetadata
 * serves a listing from the database when the directory has a stored id, otherwise it lists the
 * source and stores the result through storeChildren. syncChildren reconciles a stored listing
 * with a fresh source listing inside one transaction. Changing operations run under a per-URI lock
 * object from lockFor and call releaseLock before leaving the synchronized block; they act on the
 * source file first, then on the cache entry. Rename and delete then notify listeners with event
 * types 2 and 3.
 */
package com.brabevo.vfs.provider.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brabevo.vfs.FileListener;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.provider.sqlite.SqliteFile;
import com.brabevo.vfs.provider.sqlite.SqliteFileSystem;
import com.brabevo.vfs.provider.union.UnionFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache File System overlaid on a source file system. Directory listings are stored
 * in a Sqlite database and read from there when present, otherwise from the source.
 */

public class CacheFileProvider extends SqliteFileSystem implements FileListener {
    public static final String TAG26 = CacheFileProvider.class.getSimpleName();

    // lock objects per URI
    private Map<URI, Object> locks = new HashMap<URI, Object>();

    // number of callers per URI that obtained its lock object and have not released it yet
    private Map<URI, Integer> lockUsers = new HashMap<URI, Integer>();

    /**
     * Count how many fillMetadata calls were answered from the database and how many from the
     * source.
     */
    private int cacheHits, sourceListings;
    /**
     * When true, fillMetadata skips the database path or the source path respectively; with both
     * true it throws FileNotFoundException.
     */
    private boolean sourceDisabled = false, databaseDisabled = false;

	
    /***
     * 
     * @param context the application context
     * @param scheme the scheme of the cached file system
     * @param authority the authority of the cached file system
     */
	public CacheFileProvider(Context context, String scheme, String authority) {
		super(context, scheme, authority);
	}
	

	/**
	 * Stores the listed children of a directory in the database and updates
	 * the directory's entry count, total size and update time.
	 * 
	 * @param directory
	 * @param fileObjects
	 * @throws IOException
	 */
    private void storeChildren (FileObject directory, FileObject[] fileObjects) throws IOException {
        URI directoryUri = directory.getUri();
        // New rows are attached to the id this lookup returns for the directory's URI.
        long directoryId = database.findDirectoryId(directoryUri);

        int i = 0;
        long totalBytes = 0L;

        // The entry count includes children whose length throws UnsupportedOperationException, but
        // those add nothing to the size. For example, children of 10 and 20 bytes plus one
        // unsupported child give a count of 3 and a size of 30.
        int len = fileObjects.length;

        for(; i < fileObjects.length; ++i)
        {
            FileObject child = fileObjects[i];
            database.insertFileEntry(child, directoryId);

            try
            {
                totalBytes += child.getLength();
            }
            catch(UnsupportedOperationException ignored)
            {
            }
        }

        database.updateDirectoryCountAndSize(directoryId, len, totalBytes);
        // Stamps the directory with the current wall-clock time in milliseconds.
        database.updateDirectoryAccessed(directoryId, System.currentTimeMillis());

        return;
    }


    /** maps the source children of a directory into a HashMap indexed by uri.
     * 
     * @param directory
     * @return
     * @throws IOException
     */
    private HashMap<URI, FileObject> mapChildren(CacheFileObject directory)
            throws IOException {
        // Keyed by URI, so when two source children share a URI only the later one is kept.
        HashMap<URI, FileObject> sources = new HashMap<URI, FileObject>();
        FileObject[] directoryEntries = directory.getSourceFile().getChildren();
        FileObject[] arrayOfFileObject = directoryEntries;
        int i = 0;
        int j = directoryEntries.length;
        while (i < j) {
            FileObject e = arrayOfFileObject[i];
            sources.put(e.getUri(), e);
            ++i;
        }
        return sources;
    }
    
    /**
     * getFreeSpace, getTotalSpace, openStreamAt, deleteDirectory and readBytes each call the
     * same-named or matching method on the object's source file and do not consult the cache.
     */
    public long getFreeSpace(CacheFileObject fileObject) throws IOException {
        return fileObject.getSourceFile().getSize();
    }

    public long getTotalSpace(CacheFileObject fileObject) throws IOException {
        return fileObject.getSourceFile().getFileSize();
    }
	
    public FileObject renameFile(CacheFileObject sourceFileObject,
            String newFileObject) throws IOException {
        // Resolves the child on the source and, if a cache entry exists, on the cache too; the
        // cache result is discarded and the returned object wraps only the source child.
        synchronized (this.lockFor(sourceFileObject)) {
            FileObject resolvedSource = sourceFileObject.getSourceFile().resolveChild(
                    newFileObject);

            if (sourceFileObject.getCacheFile() != null) {
                sourceFileObject.getCacheFile().resolveChild(newFileObject);
            }

            this.releaseLock(sourceFileObject);
            CacheFileObject result = new CacheFileObject(resolvedSource);
            return result;
        }
    }
    
    public InputStream openStreamAt(CacheFileObject fileObject,
            long fileOffset) throws IOException {
        return  fileObject.getSourceFile().openInputStreamAt(fileOffset);
    }
    
    @Override
    public void fileChanged(FileObject fileObject, int eventType) {
        super.notifyListeners(fileObject, eventType);
    }
    
    public void createFile(CacheFileObject fileObject,
            String name) throws IOException {
        // Renames the source first, then the cache entry, and notifies listeners after the lock is
        // left.
        synchronized (this.lockFor(fileObject)) {
            fileObject.getSourceFile().rename(name);
            if (fileObject.getCacheFile() != null) {
                fileObject.getCacheFile().rename(name);
            }

            this.releaseLock(fileObject);
        }

        this.notifyListeners(fileObject, 2);
    }

	public void deleteFile(CacheFileObject fileObject) throws IOException {
        // Deletes the source first, then the cache entry, and notifies listeners after the lock is
        // left.
        synchronized(this.lockFor(fileObject)) {
            fileObject.getSourceFile().delete();
            if(fileObject.getCacheFile() != null) {
                fileObject.getCacheFile().delete();
            }

            this.releaseLock(fileObject);
        }

        this.notifyListeners(fileObject, 3);
	}
	
    public OutputStream openOutputStream(CacheFileObject fileObject,
            String itemName) throws IOException {
        return new CacheOutputStream(fileObject, itemName);
    }
    
    /**
     * Queries the cache first and then the source if necessary.
     * 
     * @param directory
     * @return
     * @throws IOException
     */
    public FileObject[] fillMetadata(CacheFileObject directory) throws IOException
    {
    	// Stays null only if neither path ran, which triggers the FileNotFoundException below.
    	CacheFileObject[] results = null;

    	// perform this in a synchronized block
    	synchronized (this.lockFor(directory))
    	{
            URI directoryUri = directory.getUri();
            // try and load locally
            if (!this.databaseDisabled) {
                database.getReadableDatabase();

                long directoryId = database.findDirectoryId(directoryUri);
                // An id of 0 means there is no stored listing, so the source path is taken. A
                // stored directory with no children yields an empty array, and the source is not
                // consulted.
                if (directoryId != 0L) {
                    SqliteFile[] cachedChildren = super.loadChildren(directoryId);
                    results = new CacheFileObject[cachedChildren.length];

                    for (int index = 0; index < results.length;
                            ++index) {
                        // Cache-backed wrappers; their source is resolved on demand through
                        // getSourceFile.
                        results[index] = new CacheFileObject(
                                cachedChildren[index].getUri(),
                                null, cachedChildren[index]);
                    }

                    ++this.cacheHits;
                }
            }
            if(results == null && !this.sourceDisabled) {
                // fall back to the source
                FileObject sourceFileObject = directory.getSourceFile();
                FileObject[] sourceChildren = sourceFileObject.getChildren();
                results = new CacheFileObject[sourceChildren.length];

                for(int i = 0; i < results.length; ++i) {
                    // Source-backed wrappers carry no cache entry, so these objects never consult
                    // the cache.
                    results[i] = new CacheFileObject(sourceChildren[i].getUri(), sourceChildren[i], (SqliteFile)null);
                }

                // Stores the listing under the id found for the source directory's URI, which is
                // what the database lookup above reads on later calls.
                this.storeChildren(sourceFileObject, sourceChildren);
                ++this.sourceListings;
            }

            if(results == null) {
                throw new FileNotFoundException();
            }

            this.releaseLock(directory);
    	} // release lock
		return results;        
	}

	public InputStream deleteDirectory(CacheFileObject fileObject) throws IOException {
		return  fileObject.getSourceFile().openInputStream();

	}

	/**
	 * Synchronizes the cached listing of a directory with its source: entries still in the
	 * source are updated, stale ones are deleted and new ones are inserted.
	 * 
	 * @throws IOException 
	 */
    public void syncChildren(FileObject directory) throws IOException {
        synchronized(this.lockFor(directory)) {
            // The directory must be a CacheFileObject, otherwise this cast throws
            // ClassCastException.
            HashMap<URI, FileObject> sources = this.mapChildren((CacheFileObject)directory);
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            // All updates, deletes and inserts commit together; if any step throws, endTransaction
            // runs without setTransactionSuccessful and Android rolls them back.
            writableDatabase.beginTransaction();

            try {
                long directoryId = database.findDirectoryId(directory.getUri());
                SqliteFile[] currentEntries = loadChildren(directoryId);
                int entryCount = currentEntries.length;

                for(int index = 0; index < entryCount; ++index) {
                    SqliteFile cachedEntry = currentEntries[index];
                    URI cachedUri = cachedEntry.getUri();
                    // Example: with cached {a, b} and source {b, c}, b is updated and removed from
                    // the map, a is deleted, and c remains to be inserted below.
                    if(sources.containsKey(cachedUri)) {
                        FileObject sourceValue = sources.get(cachedUri);
                        super.moveFile(cachedEntry, sourceValue);
                        cachedEntry.isFolder();

                        // Clears the flag that setCacheFlag sets, after the entry has been
                        // refreshed from its source.
                        cachedEntry.setHasThumbnail(false);
                        sources.remove(cachedUri);
                    } else {
                        database.deleteFile(cachedEntry.getRowId());
                    }
                }

                // Whatever is left in the map exists in the source but had no cached row.
                for (FileObject sourceEntry : sources.values()) {
                    database.insertFileEntry(sourceEntry, directoryId);
                }

                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }

            this.releaseLock(directory);
        }

    }

    /**
     * Every call raises the URI's user count and must be paired with releaseLock. For example,
     * after two calls the count is 2; the first release lowers it to 1 and keeps the object, and
     * the second removes it.
     */
    Object lockFor(FileObject fileObject) {
        synchronized (this.locks) {
            Object uriLock = this.locks.get(fileObject.getUri());
            if(uriLock == null) {
                uriLock = new Object();
                this.locks.put(fileObject.getUri(), uriLock);
            }

            Integer users = this.lockUsers.get(fileObject.getUri());
            this.lockUsers.put(fileObject.getUri(), users == null ? 1 : users + 1);
            return uriLock;
        }
    }


	public byte[] readBytes(CacheFileObject fileObject) throws IOException {
		return fileObject.getSourceFile().getHash();
	}

	/**
	 * Removes the map entry once no other caller holds or waits for it, so the next lockFor for
	 * this URI then creates a new object.
	 */
	void releaseLock(FileObject fileObject) {
        synchronized (this.locks) {
            Integer users = this.lockUsers.get(fileObject.getUri());
            // A release with no recorded user is treated as the last one.
            if (users == null || users <= 1) {
                this.lockUsers.remove(fileObject.getUri());
                this.locks.remove(fileObject.getUri());
            } else {
                this.lockUsers.put(fileObject.getUri(), users - 1);
            }
        }
    }
	
	public void syncRecursive(CacheFileObject cacheFileObject) throws IOException {
        // Syncs only one level: each member of a union that is itself a CacheFileObject is synced,
        // other members are skipped, and then the object itself is synced.
        if(cacheFileObject.getSourceFile() instanceof UnionFile) {
            FileObject[] unionSources;
            int sourceCount = (unionSources = ((UnionFile)cacheFileObject.getSourceFile()).getSources().toArray(new FileObject[0])).length;

            for(int index = 0; index < sourceCount; ++index) {
                FileObject fileObject = unionSources[index];
                if(fileObject instanceof CacheFileObject) {
                    this.syncChildren(fileObject);
                }
            }
        }

        this.syncChildren(cacheFileObject);
    }

}
