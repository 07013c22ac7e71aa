/*
 * Owns the SQLite store FileStore.db (schema version 4), which caches file-system metadata. It
 * holds a files table of entries, a parents table linking each entry to a parent id, a directories
 * table keyed by URI with count, size and access time, and several auxiliary tables. Callers reach
 * it through the synchronized getInstance singleton. Insert methods write a files row and its
 * parents link in one transaction, queries return Cursors over the same nine-column projection,
 * and updateFile writes only changed columns. Any version change, up or down, drops every table
 * and rebuilds the schema, discarding all stored rows.
 */
package com.brabevo.vfs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.brabevo.vfs.provider.sqlite.SqliteFile;

import java.io.IOException;
import java.net.URI;

/**
 * Helper to manage {@link SQLiteDatabase} that stores file stuff.
 */
public class FileStoreDatabase extends SQLiteOpenHelper {

    public static final String TAG = FileStoreDatabase.class.getSimpleName();

    private static final String TABLE_FILE_SYSTEMS = "file_systems";
    private static final String TABLE_WORK_QUEUE = "work_queue";
    private static final String TABLE_FILE_OPERATIONS = "file_operations";
    private static final String TABLE_FILES = "files";
    private static final String TABLE_DIRECTORIES = "directories";

    private static final String COLUMN_NAME = "name";
    private static final String TABLE_DIRECTORIES2 = "directories2";

    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_MODIFIED = "modified";
    private static final String COLUMN_PERMISSIONS = "permissions";
    private static final String COLUMN_FILE_TYPE = "file_type";

    private static final String TABLE_FOLDER_FACET = "folderFacet";
    private static final String COLUMN_FOLDER_ID = "fid";
    private static final String COLUMN_FOLDER_COUNT = "fc";
    private static final String COLUMN_FOLDER_SIZE = "fs";
    private static final String COLUMN_FOLDER_HIDDEN = "fh";

    private static final String TABLE_PARENTS = "parents";
    private static final String COLUMN_PARENT_ID = "parent_id";
    private static final String COLUMN_FILE_ID = "file_id";
    private static FileStoreDatabase instance;

    /**
     * Synchronized so that concurrent first calls build only one helper; the context passed on
     * later calls is ignored. The constructor is public too, so other instances can still be made
     * directly.
     */
    public static synchronized FileStoreDatabase getInstance(Context context) {
        if (instance == null)
            instance = new FileStoreDatabase(context);
        return instance;
    }

    public FileStoreDatabase(Context context) {
        // A null CursorFactory selects the default cursors. Changing the version number 4 triggers
        // onUpgrade or onDowngrade, and both wipe all data.
        super(context, "FileStore.db", null, 4);
    }

    private void dropAllTables(SQLiteDatabase db) {
        // All eight drops run in one transaction, and IF EXISTS lets this succeed even when some
        // tables were never created.
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_SYSTEMS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORK_QUEUE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_OPERATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIRECTORIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDER_FACET);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIRECTORIES2);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The (parent_id, file_id) primary key rejects a repeated pair; SQLiteDatabase.insert then
     * returns -1 rather than throwing.
     */
    private long insertParent(long parent, long child) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PARENT_ID, parent);
        values.put(COLUMN_FILE_ID, child);
        return db.insert(TABLE_PARENTS, null, values);
    }

    private void createTables(SQLiteDatabase db) {
        // files is created before parents because the parents foreign keys reference files._id.
        // Inside onCreate, this transaction nests in the one SQLiteOpenHelper already holds.
        db.beginTransaction();
        try {
            createFilesTable(db);
            createDirectories2Table(db);
            createDirectoriesTable(db);
            createParentsTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createDirectoriesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DIRECTORIES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "_count INTEGER,"
                + COLUMN_SIZE + " INTEGER,"
                + "accessed INTEGER,"
                + "uri TEXT" + ")");
    }

    /**
     * Removes every files row linked under the parent through the parents table, one level deep
     * only; the parents link rows themselves are not removed here. Returns the number of files
     * rows deleted.
     */
    private int deleteChildren(long parent) {
        return getWritableDatabase()
                .delete(TABLE_FILES, "_id IN (SELECT "
                        + COLUMN_FILE_ID + " FROM " + TABLE_PARENTS + " WHERE "
                        + COLUMN_PARENT_ID + " = ?)", new String[] { Long
                        .toString(parent) });
    }

    /**
     * One link row per parent and child pair, and both ends reference files._id.
     */
    private void createParentsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + TABLE_PARENTS
                + " ("
                + COLUMN_PARENT_ID
                + " INTEGER, "
                + COLUMN_FILE_ID
                + " INTEGER, "
                + " PRIMARY KEY("
                + COLUMN_PARENT_ID
                + ","
                + COLUMN_FILE_ID
                + "), "
                + " FOREIGN KEY("
                + COLUMN_FILE_ID
                + ") REFERENCES "
                + TABLE_FILES
                + "("
                + "_id"
                + "), "
                + " FOREIGN KEY("
                + COLUMN_PARENT_ID
                + ") REFERENCES "
                + TABLE_FILES
                + "(" + "_id" + "))");
    }

    /**
     * file_type holds Constants.FLAG_ON for rows from createFile and FLAG_OFF for rows from
     * createDirectory. data holds the entry's URI string, which queryFileByUri matches on.
     */
    private void createFilesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FILES + " ("
                + "_id INTEGER PRIMARY KEY,"
                + COLUMN_NAME + " TEXT,"
                + COLUMN_FILE_TYPE + " INTEGER,"
                + "type TEXT,"
                + COLUMN_SIZE + " INTEGER,"
                + "created INTEGER,"
                + COLUMN_MODIFIED + " INTEGER,"
                + COLUMN_PERMISSIONS + " INTEGER,"
                + "thumbnail INTEGER,"
                + "data TEXT"
                + ")");
    }

    private void createDirectories2Table(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DIRECTORIES2 + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "_count INTEGER,"
                + "hidden INTEGER,"
                + COLUMN_NAME + " TEXT,"
                + COLUMN_SIZE + " INTEGER,"
                + COLUMN_MODIFIED + " INTEGER,"
                + COLUMN_PERMISSIONS + " INTEGER,"
                + "thumbnail INTEGER"
                + ")");
    }

    /**
     * The same id is used as the parent key in parents and as _id in directories. deleteChildren
     * obtains the same writable database, so its delete joins this transaction and rolls back with
     * it. The returned count is 0 or 1 because _id is the primary key. The -1 start value is never
     * returned, since an exception skips the return.
     */
    public int deleteDirectory(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int count = -1;
        try {
            int children = deleteChildren(id);
            Log.d(TAG, "deleteDirectory: deleted " + children
                    + " immediate children");
            count = db.delete(TABLE_DIRECTORIES, "_id=?",
                    new String[] { Long.toString(id) });
            Log.d(TAG, "deleteDirectory: deleted " + count + " directory entry");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "deleteDirectoryCount id: count=" + count);
        return count;
    }

    /**
     * Overwrites _count and size on the directories row and returns the number of rows changed,
     * which is 0 when no row has that id.
     */
    public int updateDirectoryCountAndSize(long dirId, int count, long size) {
        SQLiteDatabase db = getWritableDatabase();

        final String whereClause = "_id=?";
        final String[] whereArgs = { Long.toString(dirId) };

        ContentValues values = new ContentValues();
        values.put("_count", count);
        values.put(COLUMN_SIZE, size);
        return db.update(TABLE_DIRECTORIES, values, whereClause, whereArgs);
    }

    /**
     * Stores the caller's accessed value exactly as given; nothing here checks its unit or range.
     */
    public int updateDirectoryAccessed(long dirId, long accessed) {
        SQLiteDatabase db = getWritableDatabase();

        final String whereClause = "_id=?";
        final String[] whereArgs = { Long.toString(dirId) };

        ContentValues values = new ContentValues();
        values.put("accessed", accessed);
        return db.update(TABLE_DIRECTORIES, values, whereClause, whereArgs);

    }

    /**
     * Writes whatever columns the caller put in values, so the keys must be directories column
     * names (_count, size, accessed, uri).
     */
    public int updateDirectory(long l, ContentValues values) {
        return getWritableDatabase().update(TABLE_DIRECTORIES, values,
                "_id=?", new String[] { Long.toString(l) });
    }

    /**
     * Each probe has its own try, so an unsupported or failing probe only leaves its bit clear and
     * the remaining probes still run. Example: an existing, visible, non-executable folder gives 2
     * | 0x10 = 0x12 (18). Bit 1 is never set.
     */
    public int getPermissionFlags(FileObject file) {
        // bit flags: 2 exists, 4 executable, 8 hidden, 0x10 folder
        int permissions = 0;
        try {
            if (file.exists()) {
                permissions |= 2;
            }
        } catch (UnsupportedOperationException | IOException e) {
            Log.w(TAG, e.toString());
        }
        try {
            if (file.canExecute()) {
                permissions |= 4;
            }
        } catch (UnsupportedOperationException | IOException e) {
            Log.w(TAG, e.toString());
        }
        try {
            if (file.isHidden()) {
                permissions |= 8;
            }
        } catch (UnsupportedOperationException | IOException e) {
            Log.w(TAG, e.toString());
        }
        try {
            if (file.isFolder()) {
                permissions |= 0x10;
            }
        } catch (UnsupportedOperationException | IOException e) {
            Log.w(TAG, e.toString());
        }
        return permissions;
    }

    /**
     * Builds a partial update that holds only the attributes differing between the stored
     * SqliteFile and the live FileObject. An attribute whose getter throws
     * UnsupportedOperationException is left unchanged, while an IOException propagates to the
     * caller. Permissions are compared as the combined bit mask that getPermissionFlags computes
     * for both sides. Returns the number of rows updated, or 0 without touching the database when
     * nothing differs.
     */
    public int updateFile(SqliteFile sqlFile, FileObject file)
            throws IOException {
        ContentValues values = new ContentValues();
        try {
            String name = file.getName();
            if (!sqlFile.getName().equals(name)) {
                values.put(COLUMN_NAME, name);
            }
        } catch (UnsupportedOperationException ignore) {
        }

        try {
            long size = file.getLength();
            if (sqlFile.getLength() != size) {
                values.put(COLUMN_SIZE, size);
            }
        } catch (UnsupportedOperationException ignore) {
        }
        try {
            long modified = file.getLastModified();
            if (sqlFile.getLastModified() != modified) {
                values.put(COLUMN_MODIFIED, modified);
            }
        } catch (UnsupportedOperationException ignore) {
        }

        int permissions = getPermissionFlags(file);
        if (getPermissionFlags(sqlFile) != permissions) {
            values.put(COLUMN_PERMISSIONS, permissions);
        }
        if (values.size() != 0) {
            return updateFileRow(sqlFile.getRowId(), values);
        }
        return 0;
    }

    /**
     * The files insert and the parents link commit together or not at all. Returns the new files
     * _id.
     */
    public long insertFileRow(ContentValues values, long parent) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long id = db.insert(TABLE_FILES, null, values);
            insertParent(parent, id);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each descriptive attribute is optional: if its getter throws UnsupportedOperationException,
     * the column is left NULL and a warning is logged. Permissions and the data URI are always
     * written, and that data string is what queryFileByUri looks up later.
     */
    public long insertFileEntry(FileObject file, long parent)
            throws IOException {
        ContentValues values = new ContentValues();
        try {
            values.put(COLUMN_NAME, file.getName());
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e.toString());
        }
        try {
            values.put("type", file.getContentType());
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e.toString());
        }
        try {
            values.put(COLUMN_SIZE, file.getLength());
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e.toString());
        }
        try {
            values.put(COLUMN_MODIFIED, file.getLastModified());
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, e.toString());
        }
        values.put(
                COLUMN_PERMISSIONS,
                getPermissionFlags(file));
        values.put("data", file.getUri().toString());

        return insertFileRow(values, parent);

    }

    /**
     * Starts the file empty (size 0), stamps it with the current wall-clock time in milliseconds,
     * and links it under parentId through insertFileRow.
     */
    public long createFile(String name, long parentId, int permissions, URI uri) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(FileStoreDatabase.COLUMN_FILE_TYPE, Constants.FLAG_ON);
        values.put(COLUMN_SIZE, 0);
        values.put(COLUMN_MODIFIED, System.currentTimeMillis());
        values.put(COLUMN_PERMISSIONS, permissions);
        values.put("data", uri.toString());
        return insertFileRow(values, parentId);
    }

    /**
     * insertOrThrow raises SQLException on failure instead of returning -1. Nothing makes uri
     * unique, so repeated calls add rows with the same URI.
     */
    public long insertDirectory(URI uri) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uri", uri.toString());
        return db.insertOrThrow(TABLE_DIRECTORIES, null, values);
    }

    /**
     * Unlike createFile, this does not set permissions, which stays NULL; file_type gets FLAG_OFF.
     */
    public long createDirectory(URI uri, String name, long parentId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_FILE_TYPE, Constants.FLAG_OFF);
        values.put(COLUMN_SIZE, 0);
        values.put(COLUMN_MODIFIED, System.currentTimeMillis());
        values.put("data", uri.toString());
        return insertFileRow(values, parentId);
    }

    public int updateFileRow(long rowId, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();

        return db.update(TABLE_FILES, values, "_id=?",
                new String[] { Long.toString(rowId) });
    }

    /**
     * longForQuery reads the first column of the first row. With no matching row it throws
     * SQLiteDoneException, which is caught here so that the method returns 0 to mean not found.
     * When several rows share a URI, SQLite decides which one comes first.
     */
    public long findDirectoryId(URI uri) {
        SQLiteDatabase db = getReadableDatabase();
        long result = 0;
        try {
            result = DatabaseUtils.longForQuery(db, "SELECT "
                    + "_ID" + " FROM " + TABLE_DIRECTORIES
                    + " WHERE " + "uri" + "=?",
                    new String[] { uri.toString() });
        } catch (SQLiteDoneException ignore) {
        }
        return result;
    }

    /**
     * Joins files to parents so that only entries linked under parentId are returned; _id is
     * unambiguous because parents has no such column. The projection and its order match
     * queryFileByUri, so one reader can handle both cursors. The caller must close the Cursor.
     */
    public Cursor queryChildren(long parentId) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_FILES + " JOIN " + TABLE_PARENTS + " ON "
                + "_id" + "=" + COLUMN_FILE_ID);
        return builder
                .query(db,
                        new String[] { "_id",
                                COLUMN_NAME,
                                FileStoreDatabase.COLUMN_FILE_TYPE,
                                "type", COLUMN_SIZE,
                                COLUMN_MODIFIED, COLUMN_PERMISSIONS,
                                "thumbnail",
                                "data" },
                        COLUMN_PARENT_ID + "=?",
                        new String[] { Long.toString(parentId) }, null, null,
                        null);
    }

    /**
     * Link rows naming the file as a child are deleted first, then its files row, all in one
     * transaction; links where it is the parent are left in place. Returns the number of files
     * rows deleted, 0 or 1.
     */
    public int deleteFile(long fileId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        try {
            db.delete(TABLE_PARENTS, COLUMN_FILE_ID + "=?",
                    new String[] { Long.toString(fileId) });
            count = db.delete(TABLE_FILES, "_id=?",
                    new String[] { Long.toString(fileId) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Matches the data column exactly as a string, so the URI must be in the same form that was
     * used at insert time; several rows may match.
     */
    public Cursor queryFileByUri(URI uri) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(
                TABLE_FILES,
                new String[] { "_id", COLUMN_NAME,
                        FileStoreDatabase.COLUMN_FILE_TYPE,
                        "type", COLUMN_SIZE, COLUMN_MODIFIED,
                        COLUMN_PERMISSIONS, "thumbnail",
                        "data" }, "data"
                        + "=?", new String[] { uri.toString() }, null, null,
                null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file_systems, work_queue and file_operations are created only here, not in createTables.
        db.execSQL("CREATE TABLE " + TABLE_FILE_SYSTEMS + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "scheme TEXT,"
                + "authority TEXT,"
                + COLUMN_SIZE + " INTEGER,"
                + "free_space INTEGER" + ")");

        db.execSQL("CREATE TABLE " + TABLE_WORK_QUEUE + " ("
                + "_id INTEGER PRIMARY KEY," + "action"
                + " TEXT," + "data TEXT" + ")");

        db.execSQL("CREATE TABLE " + TABLE_FILE_OPERATIONS + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "type TEXT,"
                + "data TEXT,"
                + "extra TEXT" + ")");

        createTables(db);

        // folderFacet uses its first column as the INTEGER PRIMARY KEY instead of _id, so its rows
        // are addressed by that key.
        db.execSQL("CREATE TABLE " + TABLE_FOLDER_FACET + " ("
                + COLUMN_FOLDER_ID + " INTEGER PRIMARY KEY,"
                + COLUMN_FOLDER_COUNT + " INTEGER,"
                + COLUMN_FOLDER_SIZE + " INTEGER,"
                + COLUMN_FOLDER_HIDDEN + " INTEGER,"
                + "data TEXT,"
                + "thumbnail INTEGER" + ")");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTables(db);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTables(db);
        onCreate(db);
    }

}
