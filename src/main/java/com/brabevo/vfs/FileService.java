/*
 * Mirrors a file tree into the SQLite "files" table, whose links to parent folders are kept in
 * "parents". Each queued intent names a URI, which is resolved through FileSystemRegistry.
 * waitAndSync and syncFolder then walk the folders depth-first, and reconcileRecords updates,
 * deletes or inserts the child rows of each folder. Folders that are not on the local "file"
 * scheme block on lock until waitingForNetwork turns false. The connectivity receiver and the
 * "load_data" preference listener both recompute that flag from FileManager.canLoadData and wake
 * the waiting worker.
 */
package com.brabevo.vfs;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class FileService extends IntentQueueService {
    public static final String TAG = FileService.class.getSimpleName();

    private String filesTable = "files";
    private String dataTable = "parents";

    private FileStoreDatabase database;

    final Object lock = new Object();

    /**
     * Starts true, so a sync of a non-local folder waits until a connectivity broadcast or a
     * "load_data" change first sets it from canLoadData. It is guarded by lock.
     */
    private boolean waitingForNetwork = true;

    private ConnectivityReceiver connectivityReceiver;
    private OnSharedPreferenceChangeListener preferenceListener;

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                // Recomputed on every connectivity broadcast, and notifyAll wakes the worker so it
                // can check the new value.
                waitingForNetwork = !FileManager.getInstance().canLoadData();

                lock.notifyAll();
            }
        }
    }

    public FileService() {
        super(FileService.class.getSimpleName());
    }

    private long findFileId(FileObject file) {
        long id;
        String scheme = file.getUri().toString();
        SQLiteDatabase helper = database.getReadableDatabase();

        String[] columns = {"_id"};
        String selection = "data=?";
        String[] selectionArgs = {scheme};

        Cursor cursor = helper.query(
                filesTable, columns, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            // The first matching row's _id is used. 0 means "not recorded", both when no row
            // matches and when the query gives no cursor.
            id = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            cursor.close();

        } else {
            id = 0;
        }

        return id;
    }

    private long getOrInsertId(FileObject file) throws IOException {
        long id = findFileId(file);

        // Relies on 0 never being a real row id. A new top-level entry is inserted with parent id
        // 0.
        if (id == 0)
            id = database.insertFileEntry(file, 0);

        return id;
    }

    private void updateRecord(long id, Cursor current, FileObject foreign) throws IOException {
        ContentValues values = new ContentValues();

        String name = foreign.getName();
        // Column indexes follow the projection in syncChildren: 1 name, 2 size, 3 modified, 4
        // permissions, 5 data. Only fields that differ are put into values.
        if (!name.equals(current.getString(1)))
            values.put("name", name);

        // A file system that cannot report length or date throws UnsupportedOperationException.
        // That field is then skipped and the other fields are still compared.
        try {
            long length = foreign.getLength();
            if (length != current.getLong(2))
                values.put("size", length);

        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e.toString());
        }

        try {
            long date = foreign.getLastModified();
            if (date != current.getLong(3))
                values.put("modified", date);

        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e.toString());
        }

        int permissions = database.getPermissionFlags(foreign);
        if (permissions != current.getLong(4))
            values.put("permissions", permissions);

        // Update SQLite
        if (values.size() != 0) {
            SQLiteDatabase helper = database.getWritableDatabase();
            String[] selectionArgs = {Long.toString(id)};

            helper.update(filesTable, values, "_id=?", selectionArgs);
        }
    }

    private void reconcileRecords(FileObject[] children, long parentId,
            Cursor cursor) throws IOException {

        // Keyed by the URI string, which is the same value stored in the data column, so rows and
        // listed children can be matched.
        Map<String, FileObject> foreignChildren = new HashMap<>();

        for (FileObject file : children)
            foreignChildren.put(file.getUri().toString(), file);

        /*
         * For each of our children:
         *
         * 1. Update the known children in the cursor
         *
         * 2. Remove children that are no longer listed
         *
         * 3. Insert children not yet recorded
         */
        if (cursor.moveToFirst()) {
            // Example: the rows recorded for the folder are a and b, and the listing has b and c.
            // Row a is deleted, row b is updated and removed from the map, and c is left over and
            // inserted below.
            do {
                long id = cursor.getLong(0);
                String data = cursor.getString(5);

                if (foreignChildren.containsKey(data)) {
                    updateRecord(id, cursor, foreignChildren.get(data));
                    foreignChildren.remove(data);

                } else {
                    database.deleteFile(id);
                }

            } while (cursor.moveToNext());
        }

        // Whatever remains in the map had no recorded row, so it is inserted under this parent.
        for (FileObject foreignChild : foreignChildren.values())
            database.insertFileEntry(foreignChild, parentId);
    }

    private void syncChildren(long parentId, FileObject[] children) throws IOException {

        // Query all of the recorded children of the parent
        SQLiteDatabase helper = database.getReadableDatabase();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The join links each file row to its parent links, so the query gets the children of
        // parentId with their data URIs.
        builder.setTables(filesTable + " JOIN " + dataTable + " ON _id = file_id");

        String[] projection = { "_id", "name", "size", "modified", "permissions", "data" };
        String selection = "parent_id=?";
        String[] selectionArgs = { Long.toString(parentId) };

        // Closed in finally, so the cursor is released even when reconciling throws IOException.
        Cursor cursor = builder.query(helper, projection, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                reconcileRecords(children, parentId, cursor);
            } finally {
                cursor.close();
            }
        }
    }

    private void syncFolder(FileObject folder, FileObject[] forObjects) throws IOException, InterruptedException {
        long folderId = getOrInsertId(folder);

        syncChildren(folderId, forObjects);

        /*
         * Sync each child folder that isn't hidden. Files were already
         * recorded by syncChildren().
         */
        for (FileObject fork : forObjects) {
            try {
                // Recursion runs only into folders that are not hidden. An IOException in one
                // child folder is logged and the rest continue. An InterruptedException is not
                // caught here, so it ends the whole sync.
                if (fork.isFolder()) {
                    if (fork.isHidden()) {
                        Log.d(TAG, "Ignoring hidden folder");

                    } else {
                        waitAndSync(fork);
                    }
                }
            } catch (IOException e) {
                // Log and continue with next folder
                Log.w(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    private void waitAndSync(FileObject fork) throws IOException, InterruptedException {
        String scheme = fork.getUri().getScheme();

        // Non-local files wait until data may be loaded
        if (!scheme.equals(ContentResolver.SCHEME_FILE)) {
            // Waits in a loop, so a wakeup while the flag is still true just waits again.
            synchronized (lock) {
                while (waitingForNetwork)
                    lock.wait();
            }
        }

        syncFolder(fork, fork.getChildren());
    }

    private void refreshFile(FileObject file) throws IOException, InterruptedException {
        file.getUri();

        // The database is fetched before any sync step, because every lookup, insert and delete
        // below uses it.
        database = FileStoreDatabase.getInstance(this);

        waitAndSync(file);
    }

    private void persistRequest(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();

            try {
                // The intent's data URI is converted to java.net.URI. A null data URI or a resolve
                // failure ends up in the generic catch below and is only printed.
                FileObject file = FileSystemRegistry.getFileSystem()
                        .resolve(URI.create(data.toString()));
                refreshFile(file);

            } catch (InterruptedException e) {
                e.printStackTrace();
                // Only an interruption restores the worker thread's interrupt flag.
                Thread.currentThread().interrupt();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        persistRequest(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        connectivityReceiver = new ConnectivityReceiver();

        preferenceListener = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                // Only the "load_data" key triggers a recheck. Other preference changes are
                // ignored.
                if (key.equals("load_data")) {
                    synchronized (lock) {
                        boolean canLoad = FileManager.getInstance().canLoadData();

                        waitingForNetwork = !canLoad;

                        lock.notifyAll();
                    }
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(preferenceListener);

        IntentFilter connectivityFilter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes reach ConnectivityReceiver, which updates waitingForNetwork the
        // same way as the preference listener.
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both registrations made in onCreate are undone here, so neither callback outlives the
        // service.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);

        unregisterReceiver(connectivityReceiver);
    }
}
