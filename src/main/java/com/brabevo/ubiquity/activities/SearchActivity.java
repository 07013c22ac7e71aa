/*
 * Runs a search under a root URI for the query carried by an ACTION_SEARCH intent, showing results
 * in a SearchFragment below a toolbar and banner ad. handleIntent serves both the launching intent
 * from onCreate and later intents from onNewIntent. The first intent creates the fragment under
 * this class's TAG, and later ones retarget that fragment with setSearchRoot. Back first asks the
 * fragment to cancel a running search, and the fragment's close callback finishes the activity. A
 * tapped file result arrives through onChange and is opened with FileOpener.
 */
package com.brabevo.ubiquity.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.files.FileOpener;
import com.brabevo.ubiquity.fragments.SearchFragment;

public class SearchActivity extends AppCompatActivity implements SearchFragment.SearchListener, ProgressCallbacks.ChangeListener {
    public final static String TAG = SearchActivity.class.getSimpleName();
    public static boolean isSearchActive = false;
    /**
     * Assigned only in handleIntent, either from the tag lookup or from a newly created fragment.
     */
    private SearchFragment searchFragment;

    @Override
    public void onSearchClosed(SearchFragment searchFragment) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // cancelSearch returning true means a search was stopped and the press is consumed; Back
        // pressed with no search running leaves normally.
        if (!searchFragment.cancelSearch()) {
            super.onBackPressed();
        }
    }

    /**
     * A search for content has been requested so display the results.
     */
    private void handleIntent(Intent intent) {
        // Intents with any other action leave the screen unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Uri searchRoot = intent.getData();
            String query = intent.getStringExtra(SearchManager.QUERY);
            FragmentManager fm = getSupportFragmentManager();
            // Reusing the tagged fragment keeps a single results view when a new search arrives or
            // the activity is recreated.
            searchFragment = (SearchFragment) fm.findFragmentByTag(TAG);
            if (searchFragment == null) {
                searchFragment = SearchFragment.newInstance(searchRoot, query);
                fm.beginTransaction().replace(R.id.content, searchFragment, TAG).commit();
            } else {
                searchFragment.setSearchRoot(searchRoot, query);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code 0: a tapped result that is a file opens in its viewer.
     */
    @Override
    public void onChange(Object source, int event, Object payload) {
        // The Bundle cast runs only for code 0, because of the short-circuit. Directories and all
        // other codes are ignored; the payload must carry "is_directory", "name" and "uri".
        if (event == 0 && !((Bundle) payload).getBoolean("is_directory")) {
            Bundle args = (Bundle) payload;
            // The whole payload Bundle is passed on to the opener, along with the name and URI
            // taken from it.
            new FileOpener(this).openFile(args.getString("name"), null, (Uri) args.getParcelable("uri"), args, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is already running, a new search intent arrives here instead of
        // creating another instance.
        handleIntent(intent);
    }
}
