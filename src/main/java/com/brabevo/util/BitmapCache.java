/*
 * Disk cache of PNG thumbnails through DiskLruCache. Every call goes through open, which reopens a
 * cache that is null or closed. Keys are hashed by diskKey into names the cache accepts, and get
 * and put read and write the single value of each entry.
 */
package com.brabevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of thumbnails under the app's cache folder ("thumbnails"). One instance is shared by
 * the list screens, so a closed cache opens again on its next use.
 */
public class BitmapCache {

    private static final String TAG = BitmapCache.class.getSimpleName();
    private final File directory;
    /**
     * Replaced by open when missing or closed; guarded by open's lock only while it is being
     * swapped.
     */
    private DiskLruCache cache;

    public BitmapCache(Context context) {
        directory = new File(context.getCacheDir(), "thumbnails");
        open();
    }

    private synchronized DiskLruCache open() {
        try {
            if (cache == null || cache.isClosed()) {
                // App version 1, one value per entry and at most 10 MiB on disk, after which the
                // cache evicts least recently used entries.
                cache = DiskLruCache.open(directory, 1, 1, 10 * 1024 * 1024);
            }
        } catch (IOException e) {
            // On failure open returns whatever cache was there before, possibly null, so callers
            // are not shielded from that.
            Log.w(TAG, "Unable to open thumbnail cache", e);
        }
        return cache;
    }

    // DiskLruCache keys are limited to [a-z0-9_-], so the key is stored by its MD5.
    private static String diskKey(String key) {
        try {
            // key.getBytes uses the platform default charset, so equal keys hash equally only on
            // the same platform setting.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            // %032x pads to 32 hex digits, so a digest starting with byte 0x0a still gives a
            // 32-character key starting "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // The fallback is the hash as an unsigned decimal, digits only, which fits the key
            // rules: hashCode -1 gives "4294967295".
            return String.valueOf(key.hashCode() & 0xffffffffL);
        }
    }

    public Bitmap get(String key, int width, int height, BitmapFactory.Options options) throws IOException {
        DiskLruCache.Snapshot snapshot = open().get(diskKey(key));
        // A missing entry gives null rather than an exception.
        if (snapshot == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(snapshot.getInputStream(0), null, options);
        } finally {
            // The snapshot is closed after decoding, whether decoding succeeds or throws.
            snapshot.close();
        }
    }

    public void put(String key, Bitmap bitmap) throws IOException {
        DiskLruCache.Editor editor = open().edit(diskKey(key));
        // DiskLruCache gives null while another edit of the same entry is open, and the bitmap is
        // then not stored.
        if (editor != null) {
            OutputStream out = editor.newOutputStream(0);
            // PNG is lossless, so the quality value 100 does not affect the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            editor.commit();
        }
    }

    public void flush() {
        try {
            open().flush();
        } catch (IOException e) {
            Log.w(TAG, "Unable to flush thumbnail cache", e);
        }
    }

    public void close() {
        try {
            cache.close();
        } catch (IOException e) {
            Log.w(TAG, "Unable to close thumbnail cache", e);
        }
    }
}
