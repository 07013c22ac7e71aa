/*
 * Base FileObject that forwards listing, child lookup, streams, renaming and deletion to an
 * attached AbstractFileProvider, and throws UnsupportedOperationException or returns fixed
 * defaults for the rest. Each object holds two forms of its address: a java.net.URI and an
 * optional android Uri, and names come from the android form through toUri. Tree copying runs
 * copyFrom, then copyChildren recursing through folders, then copyFileTo piping one file through a
 * write stream while reporting to a TransferTask. The provider field is used without a null check,
 * so a subclass must set it before any delegating method runs.
 */
package com.brabevo.vfs;

import android.net.Uri;

import com.brabevo.vfs.task.TransferTask;
import com.brabevo.vfs.util.UriUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public abstract class AbstractFileObject implements FileObject {
    private static final String TAG = AbstractFileObject.class
            .getSimpleName();

    /**
     * Address returned by getUri and read by getPath; both public constructors set it, the
     * no-argument one leaves it null.
     */
    public URI uri;

    /**
     * Android form of the address; only the Uri constructor sets it, and toUri falls back to
     * parsing uri while it is null.
     */
    public Uri fileUri;

    /**
     * Backend called by the delegating methods; none of the constructors here assign it.
     */
    protected AbstractFileProvider provider;

    public AbstractFileObject(URI u) {
        this.uri = u;
    }

    protected AbstractFileObject() {
    }

    /**
     * Keeps both forms in step by reparsing the Uri's string; URI.create throws
     * IllegalArgumentException when that string is not a valid URI.
     */
    public AbstractFileObject(Uri fileUri) {
        this.fileUri = fileUri;
        this.uri = URI.create(fileUri.toString());
    }


    public boolean isFolder() throws IOException {
        throw new UnsupportedOperationException("isDirectory()");
    }

    /**
     * Uses the provider's lookupChild, which the base provider rejects with
     * UnsupportedOperationException, whereas getChild below scans the listing instead.
     */
    public FileObject resolveChild(String name) throws IOException {
        return provider.lookupChild(this, name);
    }


    /**
     * The range bounds are ignored and the child is resolved whole.
     */
    public FileObject resolveChildRange(String s, long start, long length) throws IOException {
        return resolveChild(s);
    }


    public FileObject resolveRelative(FileObject f) throws IOException {
        return null;
    }

    public InputStream openInputStream() throws IOException {
        return provider.openInputStream(this, 0);
    }

    /**
     * Reaches the offset by skipping forward on a new stream from openInputStream, since skip may
     * move fewer bytes than asked.
     */
    public InputStream openInputStreamAt(long offset)
            throws IOException {
        InputStream in = openInputStream();
        while (offset > 0) {
            long skipped = in.skip(offset);
            // A skip of zero or less forces a one-byte read to make progress. Example: offset 10,
            // skip returns 4, then 0, the read consumes one byte, leaving 5.
            if (skipped <= 0) {
                if (in.read() == -1) {
                    // End of stream before the offset stops the loop without an error, returning
                    // the stream at its end.
                    break;
                }
                skipped = 1;
            }
            offset -= skipped;
        }
        return in;
    }


    public long getLength() throws IOException {

        throw new UnsupportedOperationException("length");
    }

    public void setLength(long length) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void truncate(long t) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Zero stands for an unknown modification time here.
     */
    public long getLastModified() throws IOException {
        return 0;
    }

    public long getCreatedTime() throws IOException {
        throw new UnsupportedOperationException("created");
    }

    /**
     * The id and length are ignored; only the client id reaches openOutputStream.
     */
    public OutputStream openOutputStreamAt(String clientId, long id, long length) throws IOException {
        return openOutputStream(clientId);
    }

    public OutputStream createOutputStream(String clientId, long length) throws IOException {
        return openOutputStream(clientId);
    }

    @Override
    public OutputStream openWritableStream(boolean append) throws IOException {
        throw new UnsupportedOperationException("openOutputStream");
    }

    /**
     * Delegates to the provider's free-space query, which the base provider rejects with
     * UnsupportedOperationException.
     */
    public long getSize() throws IOException {
        return provider.getFreeSpace(this);
    }


    public boolean isSymlink() throws IOException {
        return false;
    }

    /**
     * A folder has its children walked by copyChildren, with the argument's listing as the names
     * already present; a plain file is written into the argument by copyFileTo.
     */
    public void copyFrom(FileObject file, TransferTask timer) throws IOException {
        if (isFolder()) {
            copyChildren(this, file, file.getChildren(), timer);
        } else {
            copyFileTo(this, file, timer);
        }
    }

    /**
     * The target is asked for a stream named after the source and sized to its length. The stream
     * is closed even if copying throws, but notifyDone is reached only without an exception, which
     * includes a cancelled copy.
     */
    protected void copyFileTo(FileObject file, FileObject target, TransferTask timer) throws IOException {
        timer.beginFile(file);
        OutputStream out = target.createOutputStream(file.getName(), file.getLength());
        try {
            copyTo(file, out, timer);
        } finally {
            out.close();
        }
        timer.notifyDone();
    }

    private void copyTo(FileObject file, OutputStream out, TransferTask timer) throws IOException {
        InputStream in = file.openInputStream();
        try {
            copyStream(in, out, timer);
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 8192-byte chunks. Cancellation is checked after each write, so the chunk read when
     * cancelling is still written, and a cancelled copy returns normally with partial output.
     */
    private void copyStream(InputStream in, OutputStream out, TransferTask timer) throws IOException {
        long bytesCopied = 0;
        byte[] buffer = new byte[8192];
        int bytes = 0;
        while ((bytes = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytes);
            bytesCopied += bytes;
            if (timer.isCancelled()) {
                break;
            }
        }
    }

    /**
     * Exact, case-sensitive name search returning the first match, or null when nothing matches or
     * the array is empty.
     */
    private FileObject findChild(FileObject[] children, FileObject child) throws IOException {
        String name = child.getName();
        FileObject existing = null;
        for (FileObject f : children) {
            if (f.getName().equals(name)) {
                existing = f;
                break;
            }
        }
        return existing;
    }

    /**
     * If source's name is in children, that entry becomes the destination and its listing marks
     * files already present; otherwise the target resolves a child of that name and the
     * destination counts as empty, so every file is copied. Subfolders recurse with the
     * destination listing as their children.
     */
    protected void copyChildren(FileObject source, FileObject target,
                                FileObject[] children, TransferTask timer) throws IOException {
        FileObject existing = findChild(children, source);
        FileObject[] destChildren;
        if (existing != null) {
            destChildren = existing.getChildren();
        } else {
            existing = target.resolveChild(source.getName());
            destChildren = new FileObject[0];
        }
        FileObject[] sourceChildren = source.getChildren();
        for (FileObject fromChild : sourceChildren) {
            if (fromChild.isFolder()) {
                copyChildren(fromChild, existing, destChildren, timer);
            } else {
                copyChildIfAbsent(existing, fromChild, destChildren, timer);
            }
        }
    }

    /**
     * Files whose names already appear at the destination are skipped, so this path never
     * overwrites.
     */
    private void copyChildIfAbsent(FileObject target, FileObject file,
                                   FileObject[] children, TransferTask timer) throws IOException {
        FileObject existing = findChild(children, file);
        if (existing == null) {
            copyFileTo(file, target, timer);
        }
    }

    /**
     * Reports true without checking anything.
     */
    public boolean exists() throws FileNotFoundException {
        return true;
    }

    public void rename(String name) throws IOException {
        provider.rename(this, name);
    }

    public OutputStream openOutputStream(String clientId) throws IOException {
        return provider.openOutputStream(this, clientId);
    }

    /**
     * Every call asks the provider for a fresh listing; nothing is cached here.
     */
    public FileObject[] getChildren() throws IOException {
        return provider.listChildren(this);
    }

    /**
     * Throws FileNotFoundException instead of returning null when no child has exactly this name.
     */
    public FileObject getChild(String name) throws IOException {
        FileObject[] filesObjects = getChildren();
        FileObject l = null;
        for (FileObject f : filesObjects) {
            if (f.getName().equals(name)) {
                l = f;
                break;
            }
        }
        if (l == null) {
            throw new FileNotFoundException();
        }
        return l;

    }

    /**
     * The type is derived only from the name, not from the content.
     */
    public String getContentType() throws IOException {
        return UriUtils.getMimeType(getName());
    }

    /**
     * Uri.getLastPathSegment returns null when the path has no segments, as for a bare root.
     */
    public String getName() throws IOException {
        return toUri().getLastPathSegment();
    }

    public byte[] getHash() throws IOException {
        return null;
    }


    public boolean canExecute() throws IOException {
        throw new UnsupportedOperationException("canExecute");
    }

    public boolean isWritable() throws IOException {
        return true;
    }


    public void delete() throws IOException {
        provider.deleteFile(this);
    }

    public String getPath() {
        return uri.getPath();
    }

    public boolean isHidden() throws IOException {
        return false;
    }

    public URI getUri() {
        return uri;
    }

    public String getLink() throws IOException {
        throw new UnsupportedOperationException("getLink");
    }

    public long getFileSize() throws IOException {
        return provider.getTotalSpace(this);
    }

    @Override
    public void refresh() throws IOException {
    }

    /**
     * Prefers the Uri given at construction, otherwise parses the URI's string on each call.
     */
    public Uri toUri() {
        return fileUri != null ? fileUri : Uri.parse(uri.toString());
    }

}
