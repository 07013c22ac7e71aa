/*
 * Shows a LibraryFragment for the library named by the intent's "library" string extra, titles the
 * screen after that library and loads a banner ad. The fragment is created only when
 * savedInstanceState is null, because a recreated activity gets its fragment back from the
 * fragment manager.
 */
package com.brabevo.ubiquity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.fragments.LibraryFragment;

public class LibrarySettingsActivity extends AppCompatActivity {

    private void applyLibraryTitle() {
        Intent intent = getIntent();
        String s = intent.getStringExtra("library");
        // Only "documents", "photos", "videos" and "music" set a title; any other value keeps the
        // default title.
        switch(s) {
        case "documents":
            setTitle(R.string.document_library);
            break;
        case "photos":
            setTitle(R.string.photo_library);
            break;
        case "videos":
            setTitle(R.string.video_library);
            break;
        case "music":
            setTitle(R.string.music_library);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLibraryTitle();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            String s = intent.getStringExtra("library");
            // The same extra that chose the title is passed on to the fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, LibraryFragment.newInstance(s)).commit();
        }
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The ad is requested on every creation, whether or not the fragment was newly added.
        adView.loadAd(adRequest);
    }
}
