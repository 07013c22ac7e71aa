package com.brabevo.ubiquity.app;

import android.os.Bundle;
import android.support.v4.b.q;
import android.support.v4.b.v;
import android.support.v4.i.g;

import com.brabevo.util.BitmapCache;

public class ConfigFragment
    extends q
{

	private static final String TAG = ConfigFragment.class.getSimpleName();
	private g cache = new g(4194304);
	private BitmapCache settings;

	public static ConfigFragment obtain(v fragmentManager) 
	{
	    ConfigFragment fragment = 
	    		(ConfigFragment)fragmentManager.a(TAG);
	    if (fragment == null) 
	    {
	        fragment = new ConfigFragment();
	        fragmentManager.a()
	                .a(fragment, TAG)
	                .c();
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
	    setRetainInstance(true);
	}
	
	
	
}
