/*
 * Video-library screen that mirrors the photo screen but keeps its own settings under "videos.*"
 * preference keys and uses the video icon and strings. Lists pass through the VideosFilter set in
 * onCreate and are then sorted by the current column and order. The layout and sort defaults come
 * from shared preferences and are saved back by the save* overrides.
 */
package com.brabevo.ubiquity.fragments;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.app.ViewPreferences;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.widget.EmptyStateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideosFragment extends ViewFilesFragment {

    public static VideosFragment newInstance(String title, Uri uri, Uri breadcrumbs) {
        Bundle args = new Bundle();
        args.putString("name", title);
        args.putParcelable("breadcrumbs", breadcrumbs);
        args.putParcelable("data", uri);
        args.putString("type", "*/*");
        args.putBoolean("view_roots", false);

        VideosFragment videos = new VideosFragment();
        videos.setArguments(args);

        return videos;
    }

    @Override
    protected int getLayoutMode() {
        // Uses "grid" when no layout is stored, then converts the name to an index in
        // ViewPreferences.layoutValues.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String layout = prefs.getString("videos.layout", "grid");
        return appState.indexOf(layout, ViewPreferences.layoutValues);
    }

    /*
     * Same as the base filter, but a file named folder.jpg is also treated as
     * hidden.
     */
    private static class VideosFilter extends FileListFragment.HiddenFileFilter {

        VideosFilter(boolean showHidden) {
            super(showHidden);
        }

        @Override
        protected boolean isHidden(FileEntry file) {
            // Extends the base hidden rule without ever un-hiding a file it already hides.
            boolean match = super.isHidden(file);

            // Matching ignores case, and it applies only to files: a directory called folder.jpg
            // is still listed.
            if (!match && !file.directory && file.name.toLowerCase().equals("folder.jpg"))
                match = true;

            return match;
        }
    }

    /*
     * Keep the files that pass the file filter and sort them by the current
     * sort column and order.
     */
    @Override
    protected List<FileEntry> filterAndSort(List<FileEntry> items) {
        // Filters into a fresh list, leaving the input untouched.
        List<FileEntry> files = new ArrayList<>();

        for (FileEntry file : items) {
            if (fileFilter.accept(file))
                files.add(file);
        }

        // A stable sort, so entries that the comparator ties keep their original relative order.
        Collections.sort(files, new FileListFragment.FileComparator(sortColumn, sortOrder));

        return files;
    }

    @Override
    protected void showLocationPopup(View view, final Uri uri) {
        // Only configured when a URI is present. With a null URI the view is constructed but given
        // no URI, icon or listener.
        final EmptyStateView emptyView = new EmptyStateView(view.getContext(), view);

        if (uri != null) {
            emptyView.setUri(uri);
            emptyView.setIcon(R.drawable.ic_video_library_24dp);
            emptyView.setListener(this);
        }
    }

    /*
     * What initial sort value should we use?
     */
    @Override
    protected int getSortField() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Videos default to sorting by "name", with "ascending" order, unlike photos, which
        // default to newest-modified first.
        String size = prefs.getString("videos.sort.field", "name");
        return appState.indexOf(size, ViewPreferences.sortValues);
    }

    /*
     * What initial sort order should we use?
     */
    @Override
    protected int getSortMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String order = prefs.getString("videos.sort.order", "ascending");
        return appState.indexOf(order, ViewPreferences.orderValues);
    }

    @Override
    protected void saveLayoutPreference(String layout) {
        // Same key as getLayoutMode. apply() commits asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("videos.layout", layout).apply();
    }

    @Override
    protected void saveSortByPreference(String order) {
        // The key must match the one read in getSortField, or the saved choice is never picked up.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("videos.sort.field", order).apply();
    }

    @Override
    protected void saveSortOrderPreference(String order) {
        // Paired with getSortMode's "videos.sort.order" key.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("videos.sort.order", order).apply();
    }

    @Override
    protected void onUpdateView() {
        // Exactly one path segment, such as "/videos", shows the intro panel. Any deeper or
        // shallower breadcrumb shows the empty message.
        boolean hasBreadcrumbs = (breadcrumbsUri.getPathSegments().size() == 1);

        if (hasBreadcrumbs) {
            showEmptyView(
                    R.string.videos_intro_title,
                    R.string.videos_intro_description,
                    R.drawable.ic_video_library_24dp);
        } else {
            showEmptyView(R.string.videos_empty);
        }
    }

    /*
     * Create the file filter, passing whether hidden files are shown.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A set 0x20 bit in the filter flags means hidden files are shown. Assigning after
        // super.onCreate overrides any filter set by the base class.
        int mode = appState.getFilterFlags();
        boolean show = (mode & 0x20) != 0;
        fileFilter = new VideosFilter(show);
    }
}
