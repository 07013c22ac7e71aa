/*
 * Compares two FileObjects by one field chosen in the constructor and flips the sign for
 * descending order. The values are read through FileObject calls that may throw IOException, and
 * compare rethrows that unchecked.
 */
package com.brabevo.util;

import com.brabevo.vfs.FileObject;

import java.io.IOException;
import java.util.Comparator;

/**
 * Orders files by name (0), type (1), size (2) or last modified (3), ascending (order 0) or
 * descending (order 1), the indices of the sort preferences.
 */
public class FileSortComparator implements Comparator<FileObject> {
    private final int sortBy, sortOrder;

    public FileSortComparator(int sortBy, int sortOrder) {
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(FileObject a, FileObject b) {
        try {
            int result;
            switch (sortBy) {
                case 1:
                    // String.valueOf makes a null extension the text "null", so if getExtension
                    // returns null such files sort among extensions near "null".
                    result = String.valueOf(MimeTypes.getExtension(a.getName())).compareTo(String.valueOf(MimeTypes.getExtension(b.getName())));
                    break;
                case 2:
                    result = Long.compare(a.getLength(), b.getLength());
                    break;
                case 3:
                    result = Long.compare(a.getLastModified(), b.getLastModified());
                    break;
                default:
                    // Any sortBy other than 1, 2 or 3 sorts by name. String.compareTo is
                    // case-sensitive, so "Zeta" sorts before "alpha".
                    result = a.getName().compareTo(b.getName());
            }
            // Only sortOrder 1 reverses the result; every other value sorts ascending.
            return sortOrder == 1 ? -result : result;
        } catch (IOException e) {
            // Comparator cannot throw checked exceptions, so an IOException reading a file ends
            // the sort with IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
