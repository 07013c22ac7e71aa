package com.brabevo.vfs.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of file contents, one entry per URI (keyed by the MD5 of the URI).
 */
public class DiskCache {

    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskCache(DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /**
     * @return the cached contents of the URI, or null when not cached
     */
    public InputStream get(URI uri) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(keyFor(uri));
        return snapshot != null ? snapshot.getInputStream(0) : null;
    }

    /**
     * @return an editor for the entry of the URI, or null when another edit is in progress
     */
    public DiskLruCache.Editor edit(URI uri) throws IOException {
        return cache.edit(keyFor(uri));
    }

    private static String keyFor(URI uri) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b & 0xff));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        }
    }
}
