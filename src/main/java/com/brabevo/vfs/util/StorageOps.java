/*
 * Declares storage operations on BaseFile and FileObject: space queries, child resolution,
 * creation, listing, streams, renaming and deletion. Every one of them throws
 * UnsupportedOperationException, so a call succeeds only through an override in a subclass.
 */
package com.brabevo.vfs.util;

import com.brabevo.vfs.FileObject;

import java.io.InputStream;
import java.io.OutputStream;

public class StorageOps {
    public static final String simpleName = StorageOps.class.getSimpleName();

    /**
     * Neither space query returns a value; both throw rather than report zero or an unknown size.
     */
    public long getTotalSpace() {
        throw new UnsupportedOperationException();
    }

    public BaseFile resolveChild(BaseFile parent,String name) {
        throw new UnsupportedOperationException();
    }

    public BaseFile createFile(BaseFile parent,String name,long offset,long length) {
        throw new UnsupportedOperationException();
    }

    public BaseFile createFolder(FileObject parent, String name) {
        throw new UnsupportedOperationException();
    }

    public InputStream openInputStreamAt(BaseFile file,long offset) {
        throw new UnsupportedOperationException();
    }

    public void delete(BaseFile file) {
        throw new UnsupportedOperationException();
    }

    /**
     * list and createFolder take a FileObject parent, while the other file operations take
     * BaseFile.
     */
    public FileObject[] list(FileObject parent) {
        throw new UnsupportedOperationException();
    }

    public long getFreeSpace() {
        throw new UnsupportedOperationException();
    }

    public InputStream openInputStream(BaseFile file) {
        throw new UnsupportedOperationException();
    }

    public OutputStream openOutputStream(BaseFile tgt,String name) {
        throw new UnsupportedOperationException();
    }

    public void rename(BaseFile file,String name) {
        throw new UnsupportedOperationException();
    }
}
