/*
 * Base backend for file objects: subclasses must supply listChildren, and every other operation
 * throws UnsupportedOperationException unless overridden, apart from resolveChild, which searches
 * a listing, and notifyListeners, which dispatches change events.
 */
package com.brabevo.vfs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFileProvider implements FileHandle {
    public abstract FileObject[] listChildren(FileObject object) throws IOException;

    public long getFreeSpace(FileObject fileObject) {
        throw new UnsupportedOperationException();
    }

    /**
     * Goes through parent.getChildren, which in AbstractFileObject calls back into listChildren;
     * the first exact name match wins and a missing name throws FileNotFoundException.
     */
    public FileObject resolveChild(FileObject parent, String name) throws IOException {
        FileObject[] fileObjects = parent.getChildren();
        FileObject l = null;
        for (FileObject f : fileObjects) {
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

    public InputStream openInputStream(FileObject fileObject, long offset) throws IOException {
        throw new UnsupportedOperationException();
    }


    /**
     * Lookups rely on FileObject equals and hashCode, which AbstractFileObject does not override,
     * so a listener list is found only for the same instance.
     */
    Map<FileObject, List<FileListener>> listeners = new HashMap<>();

    /**
     * Listeners registered for this exact key get the event; only when none exist is it passed to
     * the registry's file system through setFlags, which in FileSystemManager matches it against
     * watched URIs.
     */
    public void notifyListeners(FileObject fileObject, int events) {
        List<FileListener> list = listeners.get(fileObject);
        if (list != null) {
            for (FileListener l : list) {
                l.fileChanged(fileObject, events);
            }
        } else {
            FileSystemRegistry.getFileSystem().setFlags(fileObject, events);
        }
    }

    public long getTotalSpace(FileObject f) {
        throw new UnsupportedOperationException();
    }

    public FileObject lookupChild(FileObject parent, String name) throws IOException {
        throw new UnsupportedOperationException();
    }

    public FileObject createFolder(FileObject parent, String name) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void deleteFile(FileObject file) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void rename(FileObject file, String fileName) throws IOException {
        throw new UnsupportedOperationException();
    }

    public OutputStream openOutputStream(FileObject fileObject, String name) {
        throw new UnsupportedOperationException();
    }
}
