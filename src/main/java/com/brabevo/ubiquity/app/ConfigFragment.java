/*
 * Keeps one UI-less fragment per FragmentManager, found or added under a fixed tag, which survives
 * configuration changes. It creates its BitmapCache on first request, so callers get the same
 * instance back across activity recreation.
 */
package com.brabevo.ubiquity.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.brabevo.util.BitmapCache;

public class ConfigFragment
    extends Fragment
{

	private static final String TAG = ConfigFragment.class.getSimpleName();
	private LruCache cache = new LruCache(4194304);
	private BitmapCache settings;

	public static ConfigFragment obtain(FragmentManager fragmentManager) 
	{
	    ConfigFragment fragment = 
	    		(ConfigFragment)fragmentManager.findFragmentByTag(TAG);
	    if (fragment == null) 
	    {
	        fragment = new ConfigFragment();
	        fragmentManager.beginTransaction()
	                .add(fragment, TAG)
	                .commitAllowingStateLoss();
	    }
	    return fragment;
	}
	
	public BitmapCache getSettings()
	{
		if (settings == null)
		{
			settings = new BitmapCache(Application.getAppContext());
		}
		
		return settings;
	}
	
	@Override
	public void onCreate(Bundle saved) 
	{
	    super.onCreate(saved);
	    // Retaining the instance keeps the settings field alive when the activity is recreated.
	    setRetainInstance(true);
	}
	
	
	
}
