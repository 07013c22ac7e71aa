package com.brabevo.ubiquity.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.fragments.ArchiveFragment;
import com.brabevo.ubiquity.fragments.DocumentsFragment;
import com.brabevo.ubiquity.fragments.DownloadsFragment;
import com.brabevo.ubiquity.fragments.HomeFragment;
import com.brabevo.ubiquity.fragments.MusicFragment;
import com.brabevo.ubiquity.fragments.PhotosFragment;
import com.brabevo.ubiquity.fragments.SecureFragment;
import com.brabevo.ubiquity.fragments.VideosFragment;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.ui.AppRater;
import com.brabevo.ui.ThemeActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URI;

/**
 * The launcher: shows the home screen and opens the screen each home tile names.
 */
public class ViewFilesActivity extends ThemeActivity implements HomeFragment.HomeFragmentListener, ProgressCallbacks.ChangeListener,
        ViewFilesFragment.FileSelectionListener {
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

    private void showScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void openFolder(URI data, String title, String type) {
        Uri uri = Uri.parse(data.toString());
        // The breadcrumbs name the screen by its type and title, e.g. "documents:/Documents".
        Uri breadcrumbs = Uri.parse(type + ":/" + title);
        switch (type) {
            case "documents":
                showScreen(DocumentsFragment.newInstance(title, uri, breadcrumbs));
                break;
            case "photos":
                showScreen(PhotosFragment.newInstance(title, uri, breadcrumbs));
                break;
            case "videos":
                showScreen(VideosFragment.newInstance(title, uri, breadcrumbs));
                break;
            case "music":
                showScreen(MusicFragment.newInstance(title, uri, breadcrumbs));
                break;
            case "archive":
                showScreen(ArchiveFragment.newInstance(title, uri, breadcrumbs));
                break;
            case "private":
                showScreen(SecureFragment.newInstance(title, uri, breadcrumbs));
                break;
            case "downloads":
                showScreen(DownloadsFragment.newInstance(title, uri, breadcrumbs));
                break;
            default:
                // "device" and "bluetooth"
                showScreen(ViewFilesFragment.newInstanceWithBreadcrumbs(title, uri, breadcrumbs));
                break;
        }
    }

    @Override
    public void onFileSelected(ViewFilesFragment frag, int pos) {
        FileEntry entry = frag.getItem2(pos);
        if (entry.directory) {
            showScreen(ViewFilesFragment.newInstanceWithBreadcrumbs(entry.name, entry.getUri(),
                    frag.getBreadcrumbsUri().buildUpon().appendPath(entry.name).build()));
        }
    }

    @Override
    public void onFileActivated(ViewFilesFragment frag, int pos) {
        // Back to the screen of the chosen breadcrumb segment.
        for (int i = frag.getBreadcrumbsUri().getPathSegments().size() - 1; i > pos; i--) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void openCloud() {
    }

    @Override
    public void openWebServer() {
        startActivity(new Intent(this, HttpServiceActivity.class));
    }

    @Override
    public void openNetwork() {
    }

    @Override
    public void onChange(Object source, int event, Object payload) {
        // Code 0: an entry was tapped in a list; a folder opens in a new list screen.
        if (event == 0 && ((Bundle) payload).getBoolean("is_directory")) {
            Bundle args = (Bundle) payload;
            showScreen(ViewFilesFragment.newInstance(args.getString("name"), (Uri) args.getParcelable("uri"), false));
        }
    }
}
