package com.brabevo.util;

import android.content.Context;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * Disk cache of thumbnails under the app's cache folder ("thumbnails").
 */
public class BitmapCache {

    private static final String TAG = BitmapCache.class.getSimpleName();
    private DiskLruCache cache;

    public BitmapCache(Context context) {
        try {
            cache = DiskLruCache.open(new File(context.getCacheDir(), "thumbnails"), 1, 1, 10 * 1024 * 1024);
        } catch (IOException e) {
            Log.w(TAG, "Unable to open thumbnail cache", e);
        }
    }
}
