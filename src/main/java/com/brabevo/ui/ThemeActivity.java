/*
 * Base activity that picks a light or dark theme from the "night_mode" preference: "on" gives
 * dark, "off" gives light, and "auto" (the default) follows the light sensor. In auto mode the
 * sensor is listened to only between onResume and onPause, and the activity recreates itself when
 * a reading crosses into the other theme's range. Dark begins at 10 lux or less and light at 90 or
 * more, and readings between these trigger no switch. A preference change made while the activity
 * was paused is picked up on resume by recreating.
 */
package com.brabevo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brabevo.ubiquity.R;

public class ThemeActivity extends AppCompatActivity implements SensorEventListener {
	
	private static final String TAG=ThemeActivity.class.getSimpleName();
	private Sensor lightSensor;
	private SensorManager sensorManager;
	private SharedPreferences prefs;
	/**
	 * Static, so the last reading survives recreate() and is shared by all instances; the starting
	 * value puts auto mode in the light theme until the first reading.
	 */
	private static float lux = 110000;
	private static boolean DEBUG=false;
	private String nightMode;
	private int currentTheme;
	private float updateLux(float lux) {
		this.lux=lux;
		return this.lux;
	}
	private void applyTheme(){
		// Light is the fallback, so in auto mode a reading between 10 and 90, say 50 lux, gives
		// the light theme at creation.
		currentTheme=R.style.AppThemeLight;
		switch (nightMode) {
			case "on":
				currentTheme=R.style.AppThemeDark;
				break;
			case "off":
				currentTheme=R.style.AppThemeLight;
				break;
			case "auto":
				if (lux<=10){
					currentTheme=R.style.AppThemeDark;
				} else if (lux>=90){
					currentTheme=R.style.AppThemeLight;
				}
				break;
			default:
				currentTheme=R.style.AppThemeLight;
				break;
	    }
		super.setTheme(currentTheme);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    if (DEBUG) {
	        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
	                .detectAll()
	                .penaltyLog()
	                .build());
	        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	                .detectAll()
	                .penaltyLog()
	                .build());
	        
	    }
	    prefs=PreferenceManager.getDefaultSharedPreferences(this);
	    nightMode = prefs.getString("night_mode", "auto");
	    // The theme must be set before super.onCreate so the window and views are built with it.
	    applyTheme();
		super.onCreate(savedInstanceState);
	    // The sensor is looked up only in auto mode; in other modes, or on a device with no light
	    // sensor, lightSensor stays null and registration is skipped.
	    if (nightMode.equals("auto")){
			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (lightSensor!=null){
			sensorManager.unregisterListener(this);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		if (lightSensor!=null){
			sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Posting recreate to the main looper lets it run after onResume has returned, rather than
		// in the middle of it.
		if (!nightMode.equals(prefs.getString("night_mode", "auto"))){
			Handler handler=new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				@Override
				public void run() {
					recreate();
				}
			});
		}
	}
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	    if (DEBUG) Log.d(TAG, "onAccuracyChanged(" + sensor + "," + accuracy + ")");
	}
	@Override
	public final void onSensorChanged(SensorEvent event) {
	    if (DEBUG) Log.d(TAG, "onSensorChanged(" + event + ")");
	    if (DEBUG) Log.d(TAG, "timestamp " + event.timestamp + "lux "+event.values[0]);
	    float newLux=updateLux(event.values[0]);
	    // Starting light at the initial lux, a reading of 5 triggers recreate and applyTheme then
	    // picks dark; while dark, a reading of 50 changes nothing until one reaches 90.
	    if (currentTheme==R.style.AppThemeLight && newLux<=10){
	    	if (DEBUG) Log.d(TAG, "change to dark theme");
	    	recreate();
	    } else if (currentTheme==R.style.AppThemeDark && newLux>=90){
	    	if (DEBUG) Log.d(TAG, "change to light theme");
	    	recreate();
	    }
	}
}
