/*
 * Multidex Application that, on creation, stores the application context in a static field,
 * installs a crash handler on the thread running onCreate, and logs the display metrics at debug
 * level. getAppContext returns null until onCreate has assigned the context.
 */
package com.brabevo.ui;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class DiagnosticApplication extends android.support.multidex.MultiDexApplication {
	public static final String TAG = DiagnosticApplication.class.getSimpleName();
	private static DiagnosticApplication instance;
	protected static Context appContext;
	public static Context getAppContext(){
		return appContext;
	}
	// Writes uncaught exceptions to a timestamped file in the external files directory
    public static void installCrashHandler(){
    	// The handler is set only on the calling thread, not as the process default, and it reads
    	// appContext, so that field must be assigned before it runs.
    	Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		    public void uncaughtException(Thread thread, Throwable e) {
		        Log.e("uncaughtException",e.toString());
		        e.printStackTrace();
		        try {
					File externalDir=appContext.getExternalFilesDir(null);
					// Each crash gets its own file named by the current time in milliseconds with
					// a ".txt" suffix.
					File errorFile=new File(externalDir,Long.toString(System.currentTimeMillis())+".txt");
					PrintWriter pw;
					pw = new PrintWriter(errorFile);
					e.printStackTrace(pw);
					pw.close();
				} catch (FileNotFoundException e1) {
					// If the file cannot be opened, the trace is only printed and the crash still
					// goes on to the default handler.
					e1.printStackTrace();
				}
		        // Handing the exception to the default handler after writing the file keeps the
		        // platform's usual crash handling.
		        Thread.getDefaultUncaughtExceptionHandler().
		        	uncaughtException(thread, e);
		      }
	    });    	
	}
    /**
     * Logs the SDK level and the default display's density, DPI and pixel size at debug level.
     */
    public void logDisplayMetrics(){
    	Log.d(TAG, "SDK_INT " + Build.VERSION.SDK_INT);
    	WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;
        Log.d(TAG, "density " + density);
        int densityDpi = outMetrics.densityDpi;
        Log.d(TAG, "densityDpi " + densityDpi);
        float xScale = outMetrics.scaledDensity;
        Log.d(TAG, "scaledDensity " + xScale);
        float xdpi = outMetrics.xdpi;
        Log.d(TAG, "xdpi " + xdpi);
        float ydpi = outMetrics.ydpi;
        Log.d(TAG, "ydpi " + ydpi);
        int widthPixels = outMetrics.widthPixels;
        Log.d(TAG, "widthPixels " + widthPixels);
        int heightPixels = outMetrics.heightPixels;
        Log.d(TAG, "heightPixels " + heightPixels);
    }
	/**
	 * appContext is assigned before installCrashHandler, because the handler writes through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance=this;
		appContext=(Context)super.getApplicationContext();
		installCrashHandler();
		logDisplayMetrics();
  	}
}
