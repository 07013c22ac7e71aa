/*
 * Exposes one storage directory, by default the device's external storage, to Android's document
 * picker as a single root, translating document ids to FileObject instances and back. Ids are
 * "root" for the root directory itself or "root:" followed by a path relative to it.
 * getFileForDocId resolves an id through the registered file system and confines the result to the
 * root, and getDocIdForFile maps a file back. Queries fill MatrixCursors one row per file through
 * includeFile, while recents and search walk the tree breadth-first. onCreate must run first,
 * since it sets the context, resources, file system manager and root that the other methods use.
 */
package com.brabevo.provider;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.UbiquityFileSystemManager;
import com.brabevo.vfs.provider.cache.CacheFileObject;
import com.brabevo.vfs.provider.local.LocalFileObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;

/**
 * @see {@link #onCreate()} - init document provider
 *
 * @see {@link #openDocument(String, String, CancellationSignal)} - open the document
 *
 * @see {@link #queryChildDocuments(String, String[], String)} - query child files of a directory
 * @see {@link #queryDocument(String, String[])} - query info for single document
 * @see {@link #queryRoots(String[])} - query root documents provider info
 */
public class DocumentsProvider extends android.provider.DocumentsProvider {
    /**
     * When true, every query logs its whole result cursor and openDescriptor prints stack traces
     * of stream failures.
     */
    private static boolean debug = true;
    private static final String TAG = DocumentsProvider.class.getSimpleName();

    /**
     * Directory every document id is relative to. It stays null while external storage is absent,
     * and getFileForDocId and queryRoots retry getDefaultRootDir each time until it appears.
     */
    private FileObject rootDir;

    /** Default root projection */
    private final static String[] ROOT_PROJECTION = new String[] {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS, Root.COLUMN_ICON,
            Root.COLUMN_TITLE, Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES
    };

    /** Default document projection */
    private final static String[] DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE
    };

    /**
     * Supplied by the second constructor or filled from getContext() in onCreate; used for
     * resources, the permission check and the main looper that runs close callbacks of writable
     * descriptors.
     */
    private Context context;
    private Resources resources;

    public DocumentsProvider() {
    }

    /**
     * A context given here is kept by onCreate instead of being replaced with getContext().
     */
    public DocumentsProvider(Context context) {
        this.context = context;
    }

    /**
     * Opens a file for reading by another process, using the mode only for local files. Other
     * files are streamed through a pipe, which the reader cannot seek. Stream failures are
     * rethrown as FileNotFoundException because that is the only checked exception the provider
     * callbacks declare.
     */
    private ParcelFileDescriptor openDescriptor(FileObject file, int mode) throws FileNotFoundException {
        Log.d(TAG, "openParcelFileDescriptor(" + file + "," + mode + ")");

        FileObject fileToOpen = file;
        // A cache wrapper is swapped for its source file, so a local file behind the cache still
        // gets a real descriptor.
        if (file instanceof CacheFileObject) {
            CacheFileObject cacheFileObject = (CacheFileObject) file;
            fileToOpen = cacheFileObject.getSourceFile();

        }

        if (fileToOpen instanceof LocalFileObject) {
            return ParcelFileDescriptor.open(((LocalFileObject) fileToOpen).file, mode);
        }

        try {
            return PipeUtils.createPipeFrom(fileToOpen.openInputStream());
        } catch (IOException e) {
            if (debug) e.printStackTrace();
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Returns the directory MIME type for folders and otherwise a type guessed from the name. It
     * returns null if isFolder throws.
     */
    private static String getMimeType(FileObject file) {
        String retval = null;
        try {
            retval = file.isFolder() ? Document.MIME_TYPE_DIR : getMimeTypeFromName(file.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * The extension is the text after the last dot, so "backup.tar.gz" looks up "gz". Names with
     * no dot, or an extension the map does not know, get the generic binary type.
     */
    private static String getMimeTypeFromName(String name) {
        final int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            final String extension = name.substring(lastDot + 1);
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }

        return "application/octet-stream";
    }

    /**
     * Logs the column names, then one line per row. Afterwards the cursor is positioned after its
     * last row.
     */
    private void dumpCursor(Cursor c) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<c.getColumnCount();i++) {
            sb.append(c.getColumnName(i));
            sb.append(' ');
        }
        Log.d(TAG, sb.toString() );
        for(c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
            sb.setLength(0);
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(c.getString(i));
                sb.append(' ');
            }
            Log.d(TAG, sb.toString() );
        }
    }

    /**
     * Exactly one of docId and file is expected. With a null docId the id is derived from the
     * file, and otherwise the file is resolved again from the id and the passed file is not used.
     * Values are added by column name, so columns missing from the cursor's projection are
     * skipped. Any IOException from the file object becomes FileNotFoundException.
     */
    private void includeFile(MatrixCursor result, String docId, FileObject file)
            throws FileNotFoundException {
        Log.d(TAG, "includeFile(" + result + "," + docId + "," + file + ")");

        int flags = 0;
        try {
            if (docId == null) {
                docId = getDocIdForFile(file);
            } else {
                file = getFileForDocId(docId);
            }
            if (file.isFolder() ||  !file.exists()) {
            }

            final String displayName = file.getName();
            final String mimeType = getMimeType(file);
            // Only image types advertise thumbnails; openDocumentThumbnail serves them.
            if (mimeType.startsWith("image/")) {
                flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
            }

            final MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, docId);
            row.add(Document.COLUMN_DISPLAY_NAME, displayName);
            row.add(Document.COLUMN_SIZE, file.getLength());
            row.add(Document.COLUMN_MIME_TYPE, mimeType);
            row.add(Document.COLUMN_LAST_MODIFIED, file.getLastModified());
            row.add(Document.COLUMN_FLAGS, flags);

        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }


    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : ROOT_PROJECTION;
    }

    /**
     * Returns null when the platform reports no external storage directory or it does not exist
     * yet.
     */
    private FileObject getDefaultRootDir() {
        File file =  Environment.getExternalStorageDirectory();
        return file != null && file.exists() ? new LocalFileObject(file.toURI()) : null;
    }


    /**
     * Strips the root path and its separator from the file's URI path. For example, root
     * "/storage/emulated/0" and file "/storage/emulated/0/Music/a.mp3" give "root:Music/a.mp3",
     * and a root path ending in "/" is cut without skipping an extra character. The file must lie
     * under rootDir, which must be non-null.
     */
    private String getDocIdForFile(FileObject file) {
        String path = file.getUri().getPath();
        // Start at first char of path under root
        String rootPath = rootDir.getPath();
        String pathSuffix = rootPath.equals(path) ? "" : rootPath.endsWith("/") ? path.substring(rootPath.length()) : path.substring(rootPath.length()+1);
        return ROOT_ID_PREFIX + pathSuffix;
    }


    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DOCUMENT_PROJECTION;
    }

    /**
     * Returns 0, the granted value, below Jelly Bean, where READ_EXTERNAL_STORAGE was not yet a
     * platform permission.
     */
    private int checkStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? 0 : ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    /**
     * Both ids are resolved before refusing, so a malformed or out-of-root id surfaces as
     * FileNotFoundException rather than the unsupported-operation error.
     */
    @Override
    public String copyDocument(String sourceDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        FileObject sourceFile = getFileForDocId(sourceDocumentId);
        FileObject targetFile = getFileForDocId(targetParentDocumentId);
        throw new UnsupportedOperationException("Copy not supported");
    }

    @Override
    public String createDocument(String documentId, String mimeType, String newDocumentName) {
        // Creating documents is not supported
        return null;
    }

    /**
     * A failed delete is reported as FileNotFoundException, the only checked exception the
     * override declares.
     */
    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        FileObject file = getFileForDocId(documentId);
        try {
            file.delete();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        return getMimeType(getFileForDocId(documentId ));
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        FileObject sourceFile = getFileForDocId(sourceDocumentId);
        FileObject targetFile = getFileForDocId(targetParentDocumentId);
        throw new UnsupportedOperationException("Move not supported");

    }

    /**
     * The order matters: the context must exist before resources are read, and the file system
     * manager must be registered before any id is resolved. The root may stay null here. The
     * provider still reports success when the storage permission is missing and only logs it, so
     * later file access may fail.
     */
    @Override
    public boolean onCreate() {
        if (context == null) {
            context = getContext();
        }
        resources = context.getResources();
        FileSystemRegistry.setFileSystem(new UbiquityFileSystemManager(context));
        rootDir = getDefaultRootDir();
        if (checkStoragePermission() != 0) {
            Log.e(TAG, "permission not granted");
        }
        return true;
    }

    /**
     * Any mode containing 'w', such as "w", "rw" or "wt", opens the underlying java.io.File
     * directly, with a close listener run on the main looper that only logs. Other modes go
     * through openDescriptor. parseMode rejects unknown mode strings with IllegalArgumentException
     * before either path runs.
     */
    @Override
    public ParcelFileDescriptor openDocument(final String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        Log.d(TAG, "openDocument(" + documentId + "," + mode + "," + signal );

        FileObject file = getFileForDocId(documentId);

        final int modeint = ParcelFileDescriptor.parseMode(mode);
        if (mode.indexOf('w') != -1) {
            // Writable mode: only logs when the descriptor gets closed
            try {
                return ParcelFileDescriptor.open(((LocalFileObject) file).file, modeint, new Handler(context.getMainLooper()), new ParcelFileDescriptor.OnCloseListener() {
                    @Override
                    public void onClose(final IOException e) {
                        Log.i(TAG,
                                "A file with id " +
                                        documentId +
                                        " has been closed!  Time to update the server.");
                    }
                });
            } catch (IOException e) {
                throw new FileNotFoundException("Failed to open document with id " + documentId +
                        " and mode " + mode);
            }
        } else {
            return openDescriptor(file, modeint);
        }
    }



    /**
     * The whole file is returned as its own thumbnail and sizeHint is not used. Starting at offset
     * 0 with unknown length lets the reader consume the full stream.
     */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        Log.d(TAG, "openDocumentThumbnail(" + documentId + "," + sizeHint + "," + signal + ")");

        try {
            FileObject file = getFileForDocId(documentId);

            ParcelFileDescriptor pfd = openDescriptor(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /**
     * Each child becomes one row whose id is derived from its path. An error listing the parent or
     * reading any child fails the whole query.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        Log.d(TAG, "queryChildDocuments(" + parentDocumentId + "," + projection + "," + sortOrder + ")" );

        MatrixCursor result;
        try {
            result = new MatrixCursor(resolveDocumentProjection(projection));

            FileObject parent = getFileForDocId(parentDocumentId);
            for (FileObject file : parent.getChildren()) {
                includeFile(result, null, file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (debug) dumpCursor(result);
        return result;
    }

    /**
     * Only the id is passed, so includeFile resolves the file itself and rejects ids outside the
     * root.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        Log.d(TAG, "queryDocument(" + documentId + "," + projection + ")");
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        includeFile(result, documentId, null);
        if (debug) dumpCursor(result);
        return result;
    }

    /**
     * Treats rootId as a document id, so "root" searches from rootDir. The entire tree is walked
     * and every non-folder file is queued, newest first, before any limit applies. With 100 files,
     * only the 65 most recently modified become rows. Files whose time cannot be read compare as
     * equal to any other.
     */
    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection) throws FileNotFoundException {

        try {
            MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));

            FileObject baseFileObject = getFileForDocId(rootId);

            // The initial capacity of 5 is only a sizing hint, and the queue grows to hold every
            // file found.
            PriorityQueue<FileObject> q = new PriorityQueue<FileObject>(5, new Comparator<FileObject>() {
                public int compareLastModified(FileObject lhs, FileObject rhs) {
                    try {
                        return Long.compare(lhs.getLastModified(), rhs.getLastModified());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }

                @Override
                public int compare(FileObject lhs, FileObject rhs) {
                    // newest first
                    return compareLastModified(rhs, lhs);
                }
            });


            // Breadth-first walk: a folder is removed and its children are appended to the end of
            // the list.
            LinkedList<FileObject> tmplist = new LinkedList<FileObject>();
            tmplist.add(baseFileObject);
            while (!tmplist.isEmpty()) {
                FileObject fileObject = tmplist.removeFirst();
                if (fileObject.isFolder()) {
                    Collections.addAll(tmplist, fileObject.getChildren());
                } else {
                    q.add(fileObject);
                }
            }

            // At most 65 rows; fewer when the tree holds fewer files.
            int count = Math.min(65, q.size());
            for (int i = 0; i < count; i++) {
                includeFile(result, null, q.remove());
            }
            return result;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Create a cursor with either the requested fields, or the default projection if "projection" is null.
        MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
        // Storage that was missing when the provider started is looked for again; without it no
        // root is offered.
        if (rootDir == null) {
            // This lazy retry shares rootDir with getFileForDocId, so whichever call finds storage
            // first sets it for both.
            rootDir = getDefaultRootDir();
        }
        if (rootDir == null) {
            return result;
        }

        // Add the root
        MatrixCursor.RowBuilder row = result.newRow();
        // Matches ROOT_ID, the id getFileForDocId maps to the root directory.
        row.add(Root.COLUMN_ROOT_ID, "root");
        row.add(Root.COLUMN_ICON, R.mipmap.ic_launcher);
        row.add(Root.COLUMN_TITLE, resources.getString(R.string.documents_provider_title));
        row.add(Root.COLUMN_SUMMARY, resources.getString(R.string.documents_provider_root_summary));
        // These flags make the picker call queryRecentDocuments and querySearchDocuments. Mime
        // types and available bytes are never set, so those columns read as null.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_SEARCH);

        row.add(Root.COLUMN_DOCUMENT_ID, getDocIdForFile(rootDir));

        return result;
    }

    /**
     * Folders never match; only file names are compared, case-insensitively as substrings, so the
     * query "Rep" matches "report.pdf". The count is checked before each list entry is taken, and
     * each step adds at most one row, so the walk stops once 20 matches are collected.
     */
    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection) throws FileNotFoundException {
        try {
            MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));

            FileObject baseFileObject = getFileForDocId(rootId);

            LinkedList<FileObject> tmplist = new LinkedList<FileObject>();
            tmplist.add(baseFileObject);
            int maxResultSize = 20;
            while (!tmplist.isEmpty() && result.getCount()<maxResultSize) {
                FileObject fileObject = tmplist.removeFirst();
                if (fileObject.isFolder()) {
                    Collections.addAll(tmplist, fileObject.getChildren());
                } else {
                    if (fileObject.getName().toLowerCase().contains(query.toLowerCase())) {
                        includeFile(result, null, fileObject);
                    }
                }
            }
            return result;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Same effect as deleteDocument; the parent id is not used.
     */
    @Override
    public void removeDocument(String documentId, String parentDocumentId) throws FileNotFoundException {
        FileObject file = getFileForDocId(documentId);
        try {
            file.delete();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * The returned id is derived from the same file object's URI after the rename call.
     */
    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        FileObject file = getFileForDocId(documentId);
        try {
            file.rename(displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return getDocIdForFile(file);
    }


    /**
     * A non-null id is required. Ids other than "root" must contain a colon after the first
     * character; the text after it is a relative path. The path is quoted into a URI, so "root:My
     * Files/a b.txt" is accepted, then resolved against the root URI and normalized. With a root
     * URI ending in "/", "root:Music/a.mp3" becomes that root plus "Music/a.mp3". Results that
     * fail isWithinRoot, such as "root:../x", are rejected before the file system is asked.
     */
    private FileObject getFileForDocId(String docId) throws FileNotFoundException {
        Log.d(TAG, "getFileForDocId(" + docId + ")");

        if (rootDir == null) {
            rootDir = getDefaultRootDir();
        }
        if (rootDir == null) {
            throw new FileNotFoundException("No storage for " + docId);
        }
        FileObject target = rootDir;
        if (!docId.equals(ROOT_ID)) {
            int index = docId.indexOf(':', 1);

            if (index < 0) {
                throw new FileNotFoundException("Missing root for " + docId);
            }
            else {
                String pathPart = docId.substring(index+1);
                URI rootUri = rootDir.getUri();
                URI uri;
                try {
                    uri = rootUri.resolve(new URI(null, null, pathPart, null)).normalize();
                } catch (IllegalArgumentException | URISyntaxException e) {
                    throw new FileNotFoundException("Invalid document id " + docId);
                }
                if (!isWithinRoot(rootUri, uri)) {
                    throw new FileNotFoundException("Invalid document id " + docId);
                }

                target = FileSystemRegistry.getFileSystem().resolve(uri);
            }
        }
        return target;
    }

    /**
     * Requires a hierarchical URI with the same scheme (ignoring case) and the same raw authority
     * as the root, where two null authorities count as equal. It also requires no remaining ".."
     * segment, and a path equal to the root path or starting with the root path plus "/". For root
     * path "/sdcard", "/sdcard" and "/sdcard/x" pass but "/sdcardx" fails.
     */
    private static boolean isWithinRoot(URI rootUri, URI uri) {
        URI base = rootUri.normalize();
        if (uri.isOpaque() || base.getScheme() == null || uri.getScheme() == null
                || !base.getScheme().equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String baseAuthority = base.getRawAuthority();
        String authority = uri.getRawAuthority();
        if (baseAuthority == null ? authority != null : !baseAuthority.equals(authority)) {
            return false;
        }
        String rootPath = base.getPath();
        String path = uri.getPath();
        if (rootPath == null || path == null) {
            return false;
        }
        // normalize keeps ".." segments it cannot collapse, as in "/../etc", so any segment still
        // present is rejected.
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        return path.equals(rootPath) || path.equals(prefix.substring(0, prefix.length() - 1)) || path.startsWith(prefix);
    }

    /**
     * The id of the root directory itself; every other document id starts with ROOT_ID_PREFIX.
     */
    private static final String ROOT_ID = "root";
    private static final String ROOT_ID_PREFIX = ROOT_ID + ":";

    /**
     * Turns an InputStream into a descriptor another process can read, by copying it into a pipe
     * on a background thread.
     */
    private static class PipeUtils {
        /**
         * Copies until end of stream, then closes both streams. Closing the output lets the reader
         * see end of data. A read or write error ends the copy silently, so the reader just gets a
         * shorter stream.
         */
        static class TransferThread extends Thread {
            final InputStream input;
            final OutputStream output;

            TransferThread(InputStream input, OutputStream out) {
                super("ParcelFileDescriptor Transfer Thread");
                this.input = input;
                this.output = out;
                setDaemon(true);
            }

            @Override
            public void run() {
                byte[] buf = new byte[1024];
                int len;

                try {
                    // read returns -1 at end of stream, which ends the loop; the stream is copied
                    // in 1024-byte chunks.
                    while ((len = input.read(buf)) > 0) {
                        output.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    // nothing to do really
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                        /* ignore */
                    }
                    try {
                        output.close();
                    } catch (IOException e) {
                        /* ignore */
                    }
                }
            }
        }

        /**
         * createPipe returns the read end first and the write end second. The write end is wrapped
         * so that closing the stream also closes its descriptor. The thread starts before
         * returning, and writes block on the full pipe buffer until the caller's client reads from
         * the returned read end.
         */
        static ParcelFileDescriptor createPipeFrom(InputStream in) throws IOException {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();

            ParcelFileDescriptor sink = pipe[0];
            ParcelFileDescriptor source = pipe[1];

            TransferThread thread = new TransferThread(in, new ParcelFileDescriptor.AutoCloseOutputStream(source));
            thread.start();

            return sink;
        }
    }
}
