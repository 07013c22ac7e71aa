/*
 * Opens its source on the first read: the cached copy when DiskCache.get finds one, otherwise the
 * resolved file plus, if an editor is free, a stream into the cache entry. Bytes read from the
 * file are mirrored there, committed at end of stream and aborted on an early close.
 */
package com.brabevo.vfs.cache;

import com.brabevo.vfs.FileSystemRegistry;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Reads a file through the disk cache: the cached copy when there is one, else the file itself,
 * whose bytes are written to the cache as they are read (kept once the end is reached).
 */
public class CacheInputStream extends InputStream {

    private final URI uri;
    private final DiskCache cache;
    private InputStream in;
    private DiskLruCache.Editor editor;
    /**
     * Non-null only while mirroring an uncached read; a cache hit or a busy editor leaves it null,
     * and reads pass straight through.
     */
    private OutputStream out;

    public CacheInputStream(URI uri, DiskCache cache) {
        this.uri = uri;
        this.cache = cache;
    }

    private InputStream open() throws IOException {
        if (in == null) {
            if (cache != null) {
                in = cache.get(uri);
            }
            if (in == null) {
                in = FileSystemRegistry.getFileSystem().resolve(uri).openInputStream();
                if (cache != null) {
                    editor = cache.edit(uri);
                    // edit returns null while another edit of the entry is open, and the read then
                    // goes ahead uncached.
                    if (editor != null) {
                        out = editor.newOutputStream(0);
                    }
                }
            }
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        int b = open().read();
        if (out != null) {
            if (b == -1) {
                // commit nulls out, so repeated reads at end of stream commit only once.
                commit();
            } else {
                out.write(b);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = open().read(buffer, offset, count);
        if (out != null) {
            if (n == -1) {
                commit();
            } else {
                // Copies only the n bytes actually read; an 8192-byte buffer that got 300 bytes
                // writes 300.
                out.write(buffer, offset, n);
            }
        }
        return n;
    }

    private void commit() throws IOException {
        out.close();
        out = null;
        editor.commit();
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
            // Closed before end of stream, the entry is incomplete and is discarded.
            editor.abort();
        }
        if (in != null) {
            in.close();
        }
    }
}
