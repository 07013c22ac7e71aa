/*
 * Process-wide singleton that opens streams through one shared disk cache and decides, from the
 * active network and two user preferences, whether data may be loaded or files updated. The first
 * getInstance call builds it from the application context: it reads the default SharedPreferences,
 * looks up the ConnectivityManager and opens the cache. openStream wraps each URI in a
 * CacheInputStream over that cache. The two policy methods query the connectivity service again on
 * every call.
 */
package com.brabevo.vfs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.vfs.cache.CacheInputStream;
import com.brabevo.vfs.cache.DiskCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class FileManager {

    private DiskCache cache;

    private static FileManager instance;
    private final SharedPreferences preferences;
    private final ConnectivityManager connectivityManager;

    private FileManager() {
        Context context = DiagnosticApplication.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        initCache(context);
    }

    public static FileManager getInstance() {
        if (instance == null)
            instance = new FileManager();
        return instance;
    }

    /**
     * If DiskCache.open throws, the trace is printed and cache stays null; the instance is still
     * created, and later streams are built over that null field.
     */
    private void initCache(Context context) {
        try {
            // The size argument is 1024 * 1024 * 250 = 262,144,000 bytes (250 MiB).
            cache = DiskCache.open(getCacheDirectory(context), 0, 1, 1024 * 1024 * 250);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a "files" folder under the external cache directory. mkdir creates only that last
     * level, and a failed create reaches initCache as an IOException.
     */
    private File getCacheDirectory(Context context) throws IOException {
        File cacheDir = new File(context.getExternalCacheDir(), "files");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdir()) {
                throw new IOException("Failed tp create file cache directory");
            }
        }
        return cacheDir;
    }

    public InputStream openStream(Uri uri) {
        // The Android Uri is converted through its string form; URI.create throws
        // IllegalArgumentException if that string is not a valid java.net.URI.
        return openStream(URI.create(uri.toString()));
    }

    public InputStream openStream(URI uri) {
        return new CacheInputStream(uri, cache);
    }

    // Policy
    public boolean canLoadData() {
        // Wi-Fi always allows loading and no active network always denies it. Any other network
        // type denies when load_data is true, which is also its value when unset. Example: on
        // mobile data with the preference unset this returns false; with it set to false it
        // returns true.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean result = true;
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    break;
                default:
                    if (preferences.getBoolean("load_data", true)) {
                        result = false;
                    }
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Makes the same decision as canLoadData, but keyed on the update_files preference, which also
     * defaults to true.
     */
    public boolean canUpdateFiles() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean result = true;
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    break;
                default:
                    if (preferences.getBoolean("update_files", true)) {
                        result = false;
                    }
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }
}
