/*
 * Photo-library screen built on the shared file-list fragment, with its own layout, sort and
 * hidden-file rules. A list passes through the PhotosFilter installed in onCreate and is then
 * sorted by the current column and order. The layout and sort settings are read from and written
 * to default shared preferences under "photos.*" keys. When the folder is empty, onUpdateView
 * picks between an intro panel and a plain empty message, depending on the breadcrumb depth.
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

public class PhotosFragment extends ViewFilesFragment {

    public static PhotosFragment newInstance(String title, Uri uri, Uri breadcrumbs) {
        Bundle args = new Bundle();
        args.putString("name", title);
        args.putParcelable("breadcrumbs", breadcrumbs);
        args.putParcelable("data", uri);
        args.putString("type", "*/*");
        args.putBoolean("view_roots", false);

        PhotosFragment photos = new PhotosFragment();
        photos.setArguments(args);

        return photos;
    }

    @Override
    protected int getLayoutMode() {
        // Reads the stored layout name, which is "grid" if nothing was saved yet, and maps it to
        // its position in ViewPreferences.layoutValues through appState.indexOf.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String layout = prefs.getString("photos.layout", "grid");
        return appState.indexOf(layout, ViewPreferences.layoutValues);
    }

    /*
     * Same as the base filter, but a file named folder.jpg is also treated as
     * hidden.
     */
    private static class PhotosFilter extends FileListFragment.HiddenFileFilter {

        PhotosFilter(boolean showHidden) {
            super(showHidden);
        }

        @Override
        protected boolean isHidden(FileEntry file) {
            // Keeps every file the base rule already hides, and only adds cases on top of it.
            boolean match = super.isHidden(file);

            // The name is lowercased first, so "Folder.JPG" also matches. A directory named
            // folder.jpg stays visible.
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
        // Builds a new list, so the caller's list is left unchanged and keeps its order.
        List<FileEntry> files = new ArrayList<>();

        for (FileEntry file : items) {
            if (fileFilter.accept(file))
                files.add(file);
        }

        // Collections.sort is stable, so files that compare equal keep the order they had in the
        // input.
        Collections.sort(files, new FileListFragment.FileComparator(sortColumn, sortOrder));

        return files;
    }

    @Override
    protected void showLocationPopup(View view, Uri uri) {
        // The empty-state view is created for every call, but the URI, icon and listener are set
        // only when a URI is given.
        EmptyStateView emptyView = new EmptyStateView(view.getContext(), view);

        if (uri != null) {
            emptyView.setUri(uri);
            emptyView.setIcon(R.drawable.ic_photo_library_24dp);
            emptyView.setListener(this);
        }
    }

    /*
     * What initial sort value should we use?
     */
    @Override
    protected int getSortField() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "last_modified" with the "descending" order below, until the user saves
        // another choice through saveSortByPreference.
        String size = prefs.getString("photos.sort.field", "last_modified");
        return appState.indexOf(size, ViewPreferences.sortValues);
    }

    /*
     * What initial sort order should we use?
     */
    @Override
    protected int getSortMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String order = prefs.getString("photos.sort.order", "descending");
        return appState.indexOf(order, ViewPreferences.orderValues);
    }

    @Override
    protected void saveLayoutPreference(String layout) {
        // Writes the same key that getLayoutMode reads. apply() saves in the background, so the
        // call does not block the UI thread.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("photos.layout", layout).apply();
    }

    @Override
    protected void saveSortByPreference(String order) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("photos.sort.field", order).apply();
    }

    @Override
    protected void saveSortOrderPreference(String order) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("photos.sort.order", order).apply();
    }

    @Override
    protected void onUpdateView() {
        // True only for a breadcrumb path of exactly one segment, for example "/photos". A deeper
        // path such as "/photos/2019" gets the short empty message instead of the intro.
        boolean hasBreadcrumbs = (breadcrumbsUri.getPathSegments().size() == 1);

        if (hasBreadcrumbs) {
            showEmptyView(
                    R.string.photos_intro_title,
                    R.string.photos_intro_description,
                    R.drawable.ic_photo_library_24dp);
        } else {
            showEmptyView(R.string.photos_empty);
        }
    }

    /*
     * Create the file filter, passing whether hidden files are shown.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Bit 0x20 of the app's filter flags decides whether hidden files are shown. The filter is
        // set after super.onCreate, so it replaces any filter the base class installed there.
        int mode = appState.getFilterFlags();
        boolean show = (mode & 0x20) != 0;
        fileFilter = new PhotosFilter(show);
    }
}
