/*
 * Contract for a file or folder in the virtual file system, addressed both as a java.net.URI and
 * an android Uri. It covers navigation by child name, reading and writing through streams,
 * metadata such as length, times, content type and hash, and tree copying that reports progress to
 * a TransferTask. AbstractFileObject supplies defaults that delegate to a provider or throw, and
 * FileSystemManager builds implementations from a URI's scheme.
 */
package com.brabevo.vfs;

import android.net.Uri;

import com.brabevo.vfs.task.TransferTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public interface FileObject {

    FileObject resolveRelative(FileObject f) throws IOException;

    FileObject resolveChild(String s) throws IOException;

    FileObject resolveChildRange(String s, long start, long length) throws IOException;

    InputStream openInputStream() throws IOException;

    InputStream openInputStreamAt(long offset)
            throws IOException;

    OutputStream createOutputStream(String clientId, long length) throws IOException;

    OutputStream openWritableStream(boolean append) throws IOException;

    long getLength() throws IOException;

    long getLastModified() throws IOException;

    long getCreatedTime() throws IOException;

    OutputStream openOutputStreamAt(String clientId, long id, long length) throws IOException;

    OutputStream openOutputStream(String clientId) throws IOException;

    long getSize() throws IOException;

    boolean isSymlink() throws IOException;

    /**
     * AbstractFileObject writes this object into the argument, recursing through folders and
     * skipping names already present there.
     */
    void copyFrom(FileObject file, TransferTask timer) throws IOException;

    boolean exists() throws FileNotFoundException;

    void rename(String s) throws IOException;

    FileObject[] getChildren() throws IOException;

    FileObject getChild(String s) throws IOException;

    String getContentType() throws IOException;

    String getName() throws IOException;

    byte[] getHash() throws IOException;

    boolean isFolder() throws IOException;

    boolean canExecute() throws IOException;

    boolean isWritable() throws IOException;

    void delete() throws IOException;

    URI getUri();

    String getPath();

    boolean isHidden() throws IOException;

    String getLink() throws IOException;

    long getFileSize() throws IOException;

    void refresh() throws IOException;

    Uri toUri();
}
