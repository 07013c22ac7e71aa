/*
 * Sets up process-wide state at start-up: after the parent application's own start-up it installs
 * an HTTP response cache under the cache directory on API 14 and later, then hands this instance
 * to FileStore as its application context.
 */
package com.brabevo.ubiquity.app;

import android.net.http.HttpResponseCache;
import android.os.Build;
import android.util.Log;

import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.ubiquity.files.FileStore;

import java.io.File;
import java.io.IOException;

public class Application extends DiagnosticApplication
{
	public static final String TAG7 = Application.class.getSimpleName();
	
	public static boolean initialized = false;

    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate()
    {
        Log.d(TAG7,"onCreate");
        super.onCreate();



        // The cache is installed only on API 14 and later, capped at 10 MiB; if installation
        // fails, the error is logged and start-up goes on without a cache.
        if (Build.VERSION.SDK_INT >= 14)
            try {
                HttpResponseCache.install(
                        new File(getCacheDir(),"http"),
                        10*1024*1024);
            } catch (IOException e) {
                Log.i(TAG7, "HTTP response cache installation failed:" + e);
            }

        FileStore.appContext = this;
    }


}
