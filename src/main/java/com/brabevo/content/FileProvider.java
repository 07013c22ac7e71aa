/*
 * Exposes files from the virtual file system to other apps through content URIs. toContentUri
 * stores each generated URI against its source URI in the static uriMap, and query and openFile
 * look the source up there and resolve it through FileSystemRegistry. onCreate has to run before
 * any of these, since it creates both the map and the single-thread executor that query waits on.
 * Plain local files are opened as real descriptors, and other files are copied into a pipe by a
 * daemon thread.
 */
package com.brabevo.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.cache.CacheFileObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileProvider extends ContentProvider
{
    public static final String TAG = com.brabevo.content.FileProvider.class.getSimpleName();
    private static final String[] DEFAULT_PROJECTION = new String[]{"_display_name", "_size"};
    /**
     * Created in onCreate; query runs every lookup on this one thread, so concurrent queries are
     * handled one at a time.
     */
    private ExecutorService executor;
    /**
     * Shared by all instances and threads, so every access locks on the FileProvider class;
     * mappings exist only in memory.
     */
    private static HashMap<Uri, Uri> uriMap;

    /**
     * Maps the ContentProvider mode string to ParcelFileDescriptor flags: "w" and "wt" truncate,
     * "wa" appends, "rw" keeps existing content, and any string other than the six handled, such
     * as "x", throws IllegalArgumentException.
     */
    private int parseMode( String mode ) {
        int _mode;
        if ( "r".equals(mode) ) {
            _mode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ( "w".equals(mode) || "wt".equals(mode) ) {
            _mode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ( "wa".equals(mode) ) {
            _mode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        } else if ( "rw".equals(mode) ) {
            _mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else {
            if ( !"rwt".equals(mode) ) {
                throw new IllegalArgumentException("Invalid mode: " + mode);
            }

            _mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }

        return _mode;
    }

    /**
     * Builds a one-row cursor for a mapped URI, or returns null for an unmapped one; requested
     * columns other than the two known names come back as null values.
     */
    private Cursor queryFile(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        FileObject file = this.resolveFile(uri);
        if(file == null) {
            return null;
        } else {
            if(projection == null) {
                projection = DEFAULT_PROJECTION;
            }

            Object[] values = new Object[projection.length];
            String[] columns = projection;
            int count = projection.length;

            for(int index = 0; index < count; ++index) {
                String col = columns[index];
                if ("_display_name".equals(col)) {
                    try {
                        values[index] = file.getName();
                    } catch (IOException e) {
                        // This unchecked exception surfaces in query as an ExecutionException from
                        // the future, so the caller gets null instead of a cursor.
                        throw new NullPointerException(e.getMessage());
                    }
                } else if ("_size".equals(col)) {
                    try {
                        values[index] = file.getLength();
                    } catch (IOException e) {
                        throw new NullPointerException(e.getMessage());
                    }
                }
            }

            MatrixCursor assetCursor = new MatrixCursor((String[])projection.clone(), 1);
            assetCursor.addRow(values);

            return assetCursor;
        }
    }

    /**
     * The path is a name-based UUID of the whole source URI followed by its last segment, so one
     * source always yields the same content URI and its extension stays visible to getType; a
     * source ending in /music/a.mp3 becomes /<uuid>/a.mp3.
     */
    public static Uri toContentUri(Uri uri) {
        String path = "/" + UUID.nameUUIDFromBytes(uri.toString().getBytes()).toString() + "/" + uri.getLastPathSegment();
        Uri retUri = new Uri.Builder().scheme("content").authority("com.brabevo.ubiquity.provider").path(path).build();
        synchronized (com.brabevo.content.FileProvider.class) {
            uriMap.put(retUri, uri);
        }
        return retUri;
    }

    /**
     * Only URIs produced by toContentUri since the map was created resolve; anything else gives
     * null, which openFile turns into FileNotFoundException.
     */
    private FileObject resolveFile(Uri uri) {
        Uri cache;
        synchronized (com.brabevo.content.FileProvider.class) {
            cache = (Uri)uriMap.get(uri);
        }
        return cache != null ?FileSystemRegistry.getFileSystem().resolve(URI.create(cache.toString())):null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Answers from the name alone, without opening the file; no dot, or an extension MimeTypeMap
     * does not know, gives application/octet-stream.
     */
    public String getType(Uri uri) {
        String path = uri.getLastPathSegment();
        String extension = null;
        // 46 is the char code of '.'; the last dot counts, so "a.tar.gz" gives "gz".
        int lastDot = path.lastIndexOf(46);
        if(lastDot >= 0) {
            extension = path.substring(lastDot + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(mimeType != null) {
                return mimeType;
            }
        }

        return "application/octet-stream";
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    public boolean onCreate() {
        this.executor = Executors.newSingleThreadExecutor();
        uriMap = new HashMap();
        return true;
    }

    /**
     * Cache entries are unwrapped to their source first. Local files are opened directly with the
     * requested mode. Any other file, a zip entry too, is streamed through a pipe, which is read-only whatever mode
     * was asked for.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        FileObject file = this.resolveFile(uri);
        if(file == null) {
            throw new FileNotFoundException();
        } else {
            ParcelFileDescriptor pfd;
            // A cache wrapper is replaced by its source, so a cached local file can still be
            // opened directly.
            if(file instanceof CacheFileObject) {
                file = ((CacheFileObject)file).getSourceFile();
            }

            // An object that is both a LocalFileObject and a ZipEntryFile takes the pipe branch,
            // so only plain local files are opened by path.
            if(file instanceof com.brabevo.vfs.provider.local.LocalFileObject && !(file instanceof com.brabevo.vfs.provider.zip.ZipEntryFile)) {
                File src = ((com.brabevo.vfs.provider.local.LocalFileObject)file).file;
                // An unknown mode throws IllegalArgumentException from parseMode rather than
                // FileNotFoundException.
                pfd = ParcelFileDescriptor.open(src, this.parseMode(mode));
                return pfd;
            } else {
                try {
                    pfd = com.brabevo.content.FileProvider.PipeStreamer.startPipe(file.openInputStream());
                    return pfd;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Stream failures are reported as FileNotFoundException, the only checked
                    // exception openFile may throw.
                    FileNotFoundException e0 = new FileNotFoundException(e.getMessage());
                    throw e0;
                }
            }
        }
    }

    /**
     * Runs queryFile on the executor and blocks the caller until it finishes; an exception inside
     * it or an interrupt while waiting is printed and null is returned.
     */
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        Future future = this.executor.submit(new Callable() {
            Cursor runQuery() {
                Cursor ret = null;
                ret = com.brabevo.content.FileProvider.this.queryFile(uri, projection, selection, selectionArgs, sortOrder);
                return ret;
            }

            public Object call() {
                return this.runQuery();
            }
        });

        Cursor ret = null;
        try {
            ret = (Cursor)future.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static class PipeStreamer {

        /**
         * Returns the read end at once while a thread fills the write end; wrapping the write end
         * in AutoCloseOutputStream means closing the output also closes that descriptor, which is
         * what lets the reader see end of file.
         */
        static ParcelFileDescriptor startPipe(InputStream stream) throws IOException {
            ParcelFileDescriptor[] parcelFds = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor readable = parcelFds[0];
            ParcelFileDescriptor writeable = parcelFds[1];
            com.brabevo.content.FileProvider.PipeStreamer.TransferThread thread = new com.brabevo.content.FileProvider.PipeStreamer.TransferThread(stream, new ParcelFileDescriptor.AutoCloseOutputStream(writeable));
            thread.start();
            return readable;
        }

        /**
         * Daemon, so a copy still running does not keep the process alive; it owns and closes both
         * streams.
         */
        static class TransferThread extends Thread {
            final InputStream input;
            final OutputStream output;

            TransferThread(InputStream input, OutputStream output) {
                super("ParcelFileDescriptor Transfer Thread");
                this.input = input;
                this.output = output;
                this.setDaemon(true);
            }

            public void run() {

                try {
                    byte[] t = new byte[1024];

                    int b;
                    while( (b=input.read(t)) > 0) {
                        output.write(t,0,b);
                    }
                } catch (IOException ignored) {
                    // A read or write error simply ends the copy; the reader gets what was written
                    // before it, then end of file.
                    ;
                } finally {
                    try {
                        this.input.close();
                    } catch (IOException ignored) {
                        ;
                    }

                    try {
                        this.output.close();
                    } catch (IOException ignored) {
                        ;
                    }

                }

            }

        }

    }
}
