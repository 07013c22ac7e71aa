/*
 * Shows HttpServiceFragment in the main layout under a toolbar and loads a banner ad into the
 * adView. The fragment is added only on first creation; when savedInstanceState is non-null, the
 * fragment manager restores the fragment itself.
 */
package com.brabevo.ubiquity.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.fragments.HttpServiceFragment;
import com.brabevo.ui.ThemeActivity;

public class HttpServiceActivity extends ThemeActivity {
    public final static String TAG = HttpServiceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, HttpServiceFragment.newInstance()).commit();
        }
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // A new ad request is made on every onCreate, including after a configuration change.
        adView.loadAd(adRequest);
    }
}
