/*
 * Hosts the file screens in R.id.content and routes every callback to one of three outcomes. Home
 * tiles, folder and file taps, breadcrumb taps and change events either push a screen through
 * showScreen, open a file with FileOpener, or show a task dialog. showScreen adds one back-stack
 * entry per screen. onFileActivated counts on that entry per breadcrumb segment when it pops back
 * to a tapped segment. Zip confirmations from ZipParametersDialog go to a ZipTask dialog.
 */
package com.brabevo.ubiquity.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.dialogs.ConflictDialog;
import com.brabevo.ubiquity.dialogs.DeleteDialog;
import com.brabevo.ubiquity.dialogs.MoveTaskDialog;
import com.brabevo.ubiquity.dialogs.RenameDialog;
import com.brabevo.ubiquity.dialogs.ZipParametersDialog;
import com.brabevo.ubiquity.dialogs.ZipTask;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.files.FileOpener;
import com.brabevo.ubiquity.storage.StorageRoots;
import com.brabevo.ubiquity.fragments.ArchiveFragment;
import com.brabevo.ubiquity.fragments.BookmarksFragment;
import com.brabevo.ubiquity.fragments.CloudFilesFragment;
import com.brabevo.ubiquity.fragments.DocumentsFragment;
import com.brabevo.ubiquity.fragments.DownloadsFragment;
import com.brabevo.ubiquity.fragments.HistoryFragment;
import com.brabevo.ubiquity.fragments.HomeFragment;
import com.brabevo.ubiquity.fragments.LocationsFragment;
import com.brabevo.ubiquity.fragments.MusicFragment;
import com.brabevo.ubiquity.fragments.NetworkFragment;
import com.brabevo.ubiquity.fragments.PhotosFragment;
import com.brabevo.ubiquity.fragments.SecureFragment;
import com.brabevo.ubiquity.fragments.VideosFragment;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.ui.AppRater;
import com.brabevo.ui.ThemeActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.lingala.zip4j.model.ZipParameters;

import java.net.URI;

/**
 * The launcher: shows the home screen and opens the screen each home tile names.
 */
public class ViewFilesActivity extends ThemeActivity implements HomeFragment.HomeFragmentListener, ProgressCallbacks.ChangeListener,
        ViewFilesFragment.FileSelectionListener, ZipParametersDialog.ZipParametersListener {
    public final static String TAG = ViewFilesActivity.class.getSimpleName();
    /**
     * Static, and set again in each onCreate, so it holds the instance from the latest creation.
     */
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
        // Runs on every creation, recreation included, so each new view loads its own ad.
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void openLocation(String alias, URI uri) {
        showScreen(LocationsFragment.newInstance(alias, alias, uri));
    }

    private void showScreen(Fragment fragment) {
        // Each call adds exactly one back-stack entry, so Back returns to the previous screen.
        // Opening three nested folders leaves three entries for onFileActivated to pop.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void openFolder(URI data, String title, String type) {
        // The java.net.URI is carried over to an android Uri through its string form.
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
            case "bookmarks":
                // Bookmarks and history are the only typed screens built without a breadcrumbs
                // Uri.
                showScreen(BookmarksFragment.newInstance(title, uri));
                break;
            case "history":
                showScreen(HistoryFragment.newInstance(title, uri));
                break;
            default:
                // "device" and "bluetooth"
                showScreen(ViewFilesFragment.newInstanceWithBreadcrumbs(title, uri, breadcrumbs));
                break;
        }
    }

    @Override
    public void onFileSelected(ViewFilesFragment frag, int pos) {
        // Resolves the tapped position to its entry. isContainer then decides whether the entry
        // opens as a new list screen or as a file.
        FileEntry entry = frag.getItem2(pos);
        if (frag.isContainer(entry)) {
            // The new screen's breadcrumbs are the parent's plus the entry name as one more path
            // segment: "documents:/Documents" with "Work" becomes "documents:/Documents/Work".
            showScreen(ViewFilesFragment.newInstanceWithBreadcrumbs(entry.name, entry.getUri(),
                    frag.getBreadcrumbsUri().buildUpon().appendPath(entry.name).build()));
        } else {
            Bundle extras = new Bundle();
            // The entry size travels to FileOpener as the "length" extra.
            extras.putLong("length", entry.size);
            new FileOpener(this).openFile(entry.name, null, entry.getUri(), extras, false);
        }
    }

    @Override
    public void onSingleUriConfirmed(String destPath, Uri uri, ZipParameters zipParameters) {
        // One Uri or several, both confirmations go to the matching ZipTask.newInstance overload,
        // shown as a dialog.
        ZipTask.newInstance(destPath, uri, zipParameters).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onMultipleUrisConfirmed(String destPath, Uri[] uris, ZipParameters zipParameters) {
        ZipTask.newInstance(destPath, uris, zipParameters).show(getSupportFragmentManager(), null);
    }

    /**
     * Nothing to undo: no screen or task has been started when the zip dialog is cancelled.
     */
    @Override
    public void onDialogCancelled(DialogFragment dialog) {
    }

    @Override
    public void onFileActivated(ViewFilesFragment frag, int pos) {
        // Back to the screen of the chosen breadcrumb segment.
        for (int i = frag.getBreadcrumbsUri().getPathSegments().size() - 1; i > pos; i--) {
            // With breadcrumbs "documents:/Documents/Work/2020" there are 3 segments. Tapping pos
            // 0 runs i from 2 down to 1 and pops twice, back to Documents. Tapping pos 2 pops
            // nothing.
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void openCloud() {
        // The cloud screen always opens with the fixed title "Cloud" and breadcrumbs
        // "cloud:/Cloud".
        showScreen(CloudFilesFragment.newInstance("Cloud", Uri.parse("cloud:/Cloud"), true));
    }

    @Override
    public void openWebServer() {
        // The web server runs in its own activity rather than as a screen on this back stack.
        startActivity(new Intent(this, HttpServiceActivity.class));
    }

    @Override
    public void openNetwork() {
        showScreen(NetworkFragment.newInstance("Network", Uri.parse("network:///"), false));
    }

    @Override
    public void onChange(Object source, int event, Object payload) {
        // Code 0: an entry was tapped in a list; a folder opens in a new list screen.
        if (event == 0 && ((Bundle) payload).getBoolean("is_directory")) {
            // For code 0 the payload must be a Bundle, or the cast throws. A missing
            // "is_directory" reads as false, so such an entry is opened as a file.
            Bundle args = (Bundle) payload;
            // This screen gets no breadcrumbs Uri, unlike one pushed from onFileSelected.
            showScreen(ViewFilesFragment.newInstance(args.getString("name"), (Uri) args.getParcelable("uri"), false));
        } else if (event == 0) {
            Bundle args = (Bundle) payload;
            // The whole event Bundle goes to FileOpener as its extras.
            new FileOpener(this).openFile(args.getString("name"), null, (Uri) args.getParcelable("uri"), args, false);
        }
        // Code 3 pastes the pending copy or move into a folder, 4 deletes, 5 renames.
        if (event == 3) {
            (StorageRoots.getRoot().equals("copy") ? ConflictDialog.newInstance(StorageRoots.getRoots(), (Uri) payload)
                    : MoveTaskDialog.newInstance(StorageRoots.getRoots(), (Uri) payload)).show(getSupportFragmentManager(), null);
        } else if (event == 4) {
            // For code 4 the payload must be a Uri array, the items to delete.
            DeleteDialog.newInstance((Uri[]) payload).show(getSupportFragmentManager(), null);
        } else if (event == 5) {
            // For code 5 the payload is the FileEntry itself, and its current name is passed to
            // the rename dialog. Codes other than 0, 3, 4 and 5 are ignored.
            RenameDialog.newInstance(((FileEntry) payload).getUri(), ((FileEntry) payload).name).show(getSupportFragmentManager(), null);
        }
    }
}
