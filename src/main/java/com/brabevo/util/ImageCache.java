/*
 * Memory LRU cache of BitmapDrawables, sized as a share of the heap and measured in KiB.
 * getInstance keeps one ImageCache per FragmentManager inside a RetainFragment found by TAG.
 * Because that fragment is retained, the same cache is returned after a configuration change.
 */
package com.brabevo.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * Memory cache of thumbnails, kept in a retained fragment so that it outlives a configuration
 * change.
 */
public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();
    /**
     * Both the capacity and sizeOf are in KiB, so the two must stay in the same unit.
     */
    private final LruCache<String, BitmapDrawable> cache;

    public static class ImageCacheConfig {
        /**
         * Share of the maximum heap given to the cache; 0.1 means a tenth.
         */
        private float memoryCachePercent = 0.1f;

        public ImageCacheConfig(Context context, String dir) {
        }

        public void setMemoryCachePercent(float percent) {
            memoryCachePercent = percent;
        }
    }

    public static class RetainFragment extends Fragment {
        private ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained across configuration changes, which is what keeps imageCache alive with it.
            setRetainInstance(true);
        }
    }

    private ImageCache(ImageCacheConfig config) {
        // With a 64 MiB heap: 0.1 × 67108864 / 1024 is about 6553.6, so the cache holds 6554 KiB.
        int size = Math.round(config.memoryCachePercent * Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, BitmapDrawable>(size) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // A 200×200 ARGB_8888 bitmap is 160000 bytes, which counts as 156 KiB. A bitmap
                // under 1 KiB counts as 0 by integer division.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheConfig config) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss lets this run even after the activity state has been saved.
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        // A config is read only when a cache is first created; later calls return the existing
        // cache and ignore their config.
        if (fragment.imageCache == null) {
            fragment.imageCache = new ImageCache(config);
        }
        return fragment.imageCache;
    }

    public Drawable get(String key) {
        return cache.get(key);
    }

    public void put(String key, BitmapDrawable drawable) {
        cache.put(key, drawable);
    }
}
