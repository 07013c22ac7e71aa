package com.brabevo.ubiquity.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.fragments.HomeFragment;
import com.brabevo.ui.AppRater;
import com.brabevo.ui.ThemeActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URI;

/**
 * The launcher: shows the home screen and opens the screen each home tile names.
 */
public class ViewFilesActivity extends ThemeActivity implements HomeFragment.HomeFragmentListener, ProgressCallbacks.ChangeListener {
    public final static String TAG = ViewFilesActivity.class.getSimpleName();
    public static FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // First creation only: after recreation the fragment manager restores the screens, and a
        // rotation is no new launch.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, HomeFragment.newInstance()).commit();
            AppRater.trackLaunch(this);
        }
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void openLocation(String alias, URI uri) {
    }

    @Override
    public void openFolder(URI data, String title, String type) {
    }

    @Override
    public void openCloud() {
    }

    @Override
    public void openWebServer() {
    }

    @Override
    public void openNetwork() {
    }

    @Override
    public void onChange(Object source, int event, Object payload) {
    }
}
