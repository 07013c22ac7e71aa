/*
 * Plays the audio files found in the folder of the opened URI, hosting a MusicPlayerFragment that
 * talks to the player. onCreate reads the URI and the sort settings, then finds or adds the
 * fragment. On a first launch it either gives the fragment a one-track playlist for an "http" URI,
 * or starts PlaylistLoader to list and sort the sibling audio files on a worker thread. When the
 * loader finishes, onTracksLoaded finds the opened file in that list and passes the list and its
 * index to the fragment. The options menu opens help or preferences.
 */
package com.brabevo.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.PreferencesActivity;
import com.brabevo.ubiquity.activities.ViewHtmlActivity;
import com.brabevo.util.FileSortComparator;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystem;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MusicPlayerActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Uri>> {

    /**
     * AsyncTaskLoader that builds the playlist off the UI thread. It keeps the last result in
     * cachedTracks, so a restart hands it straight back and only loads again when content changed
     * or nothing is cached.
     */
    private static class PlaylistLoader extends AsyncTaskLoader<List<Uri>> {

        private Uri dataUri;
        private int sortBy;
        private int sortOrder;

        /**
         * Holds the last delivered list. onReset clears it, and onStartLoading tests it for null
         * to decide whether a load is needed.
         */
        private List<Uri> cachedTracks = null;

        public PlaylistLoader(Context context, Bundle params) {
            super(context);
            this.dataUri = params.getParcelable("data");
            this.sortBy = params.getInt("sortBy", 0);
            this.sortOrder = params.getInt("sortOrder", 0);
        }

        private boolean isAudioFile(FileObject file) throws IOException {
            String name = file.getName();
            // Only one wrapper suffix is removed, ".gz" before ".aes": "song.mp3.gz" is checked as
            // "song.mp3", while "x.aes.gz" is checked as "x.aes".
            if(name.endsWith(".gz")) {
                name = name.substring(0,name.length() - ".gz".length());
            } else if(name.endsWith(".aes")) {
                name = name.substring(0,name.length() - ".aes".length());
            }
            String extension = UriUtils.getExtension(name);
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
            // A file counts as audio when its MIME type starts with "audio/" or is exactly
            // "application/ogg"; a missing extension or an unknown type gives false.
            return (mimeType != null && (
                    mimeType.equals("application/ogg") || mimeType.startsWith("audio/")));
        }

        public List<Uri> loadTracks() {
            List<Uri> uris = new ArrayList<>();
            try {
                final FileSystem registry = FileSystemRegistry.getFileSystem();
                // The playlist comes from the folder holding dataUri, not from dataUri itself, so
                // the opened file and its siblings are all candidates.
                final FileObject folder = registry.resolve(URI.create(UriUtils
                        .getParentUri(dataUri).toString()));

                FileObject[] files = folder.getChildren();
                LinkedList<FileObject> audioFiles = new LinkedList<>();

                // Filter audio files
                for (FileObject file : files) {
                    try {
                        if (isAudioFile(file)) {
                            audioFiles.add(file);
                        }
                    } catch (IOException e) {
                        // A file whose name cannot be read is left out, and the rest are still
                        // checked.
                        e.printStackTrace();
                    }
                }

                // The loader uses the activity's sort fields, which come from the launching
                // intent's extras and default to 0.
                Collections.sort(audioFiles, new FileSortComparator(sortBy, sortOrder));

                for (FileObject file : audioFiles) {
                    uris.add(Uri.parse(file.getUri().toString()));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            return uris;
        }

        public void deliverTracks(List<Uri> tracks) {
            if (isReset()) {
                // A result came in after the loader was reset.  We
                // don't need the result.
                return;
            }
            // The result is cached even when the loader is stopped, so the next onStartLoading can
            // deliver it without loading again.
            cachedTracks = tracks;

            if (isStarted()) {
                // If the Loader is in a started state, deliver the results to the
                // client.  The superclass method does this for us.
                super.deliverResult(tracks);
            }
        }

        /* Runs on a worker thread */
        @Override
        public List<Uri> loadInBackground() {
            return loadTracks();
        }

        /* Runs on the UI thread */
        @Override
        public void deliverResult(List<Uri> data) {
            deliverTracks(data);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            // Ensure the loader is stopped
            onStopLoading();

            // Drop the cached result.
            cachedTracks = null;
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            Log.d(TAG,"onStartLoading " + dataUri);
            if (cachedTracks != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverTracks(cachedTracks);
            }

            // After a cached result has been delivered, a second load runs only if
            // takeContentChanged reports a change; with no cache it always runs.
            if (takeContentChanged() || cachedTracks == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }
    }

    public static final String TAG = MusicPlayerActivity.class.getSimpleName();
    private MusicPlayerFragment playerFragment;
    private Uri uri;
    private int currentIndex;
    private int sortBy = 0;
    private int sortOrder = 0;

    public void onTracksLoaded(Loader<List<Uri>> loader, List<Uri> tracks) {
        // The index is found by comparing paths only, so scheme and host are ignored. With tracks
        // /m/a.mp3 and /m/b.mp3 and the opened path /m/b.mp3 the index is 1; when no path matches
        // it stays -1.
        currentIndex = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (uri.getPath().equals(tracks.get(i).getPath())) {
                currentIndex = i;
                break;
            }
        }
        playerFragment.setPlaylist(tracks,currentIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.music_player_title);
        uri = getIntent().getData();
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            sortBy = extras.getInt("sortBy", 0);
            sortOrder = extras.getInt("sortOrder", 0);
        }
        setContentView(R.layout.dialog_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        playerFragment = (MusicPlayerFragment) getSupportFragmentManager().findFragmentByTag(MusicPlayerFragment.TAG);

        if (playerFragment == null) {
            // The fragment is found by tag first, so recreation keeps the restored instance and
            // does not add a second one.
            playerFragment = MusicPlayerFragment.newInstance(uri);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, playerFragment, MusicPlayerFragment.TAG).commit();
        }

        if (savedInstanceState == null) {
            if (uri != null) {
                // Only the exact scheme "http" skips the loader and plays the single URI; every
                // other scheme, https included, goes through the folder listing.
                if(uri.getScheme().equals("http")) {
                    List<Uri> uris = new ArrayList<>(1);
                    uris.add(uri);
                    playerFragment.setPlaylist(uris,0);
                } else {
                    Bundle params = new Bundle();
                    params.putParcelable("data", uri);
                    params.putInt("sortBy", sortBy);
                    params.putInt("sortOrder", sortOrder);
                    // Loader id 0 with these params; onCreateLoader builds a PlaylistLoader from
                    // the same Bundle keys.
                    getSupportLoaderManager().initLoader(0, params, this);
                }
            }
        }
    }

    @Override
    public Loader<List<Uri>> onCreateLoader(int id, Bundle args) {
        return new MusicPlayerActivity.PlaylistLoader(this, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.musicplayer_menu, menu);
        return true;
    }

    @Override
    public void onLoadFinished(Loader<List<Uri>> loader, List<Uri> data) {
        onTracksLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<Uri>> loader) {
        // Clears the opened URI and index. The fragment's playlist is left unchanged.
        uri = null;
        currentIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.action_help:
                Intent helpView = new Intent(this, ViewHtmlActivity.class);
                helpView.setData(Uri.parse("file:///android_asset/help.html"));
                startActivity(helpView);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            default:
                // Unhandled ids fall through to the superclass, and its answer is returned.
                processed = false;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }
}
