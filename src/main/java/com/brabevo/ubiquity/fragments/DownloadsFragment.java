/*
 * Lists a downloads location with the same preference-backed layout and sort handling as the
 * documents listing, but under "downloads."-prefixed keys, so each listing keeps its own choices.
 * The getters map stored strings to indices via appState.indexOf against the ViewPreferences value
 * arrays, and the save methods write those keys back with apply(). onUpdateView shows one empty
 * message at every level, and onViewCreated hides the floating action button once the base view is
 * set up.
 */
package com.brabevo.ubiquity.fragments;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.app.ViewPreferences;
import com.brabevo.widget.EmptyStateView;

public class DownloadsFragment extends ViewFilesFragment {

    /**
     * dataUri is stored under "breadcrumbs" and downloadsUri under "data"; the Bundle is kept
     * across fragment re-creation.
     */
    public static DownloadsFragment newInstance(String title, Uri downloadsUri, Uri dataUri) {
        Bundle args = new Bundle();
        args.putString("name", title);
        args.putParcelable("breadcrumbs", dataUri);
        args.putParcelable("data", downloadsUri);
        args.putString("type", "*/*");
        args.putBoolean("view_roots", false);

        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String layout = preferences.getString("downloads.layout", "listFiles");
        return appState.indexOf(layout, ViewPreferences.layoutValues);
    }

    @Override
    protected void showLocationPopup(View view, Uri uri) {
        EmptyStateView dialog = new EmptyStateView(view.getContext(), view);
        // For a non-null uri only the icon and URI are set; no listener is attached here, unlike
        // the documents listing.
        if(uri != null) {
            dialog.setIcon(R.drawable.ic_downloads);
            dialog.setUri(uri);
        }
    }

    @Override
    protected int getSortField() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "name", as getSortMode falls back to "ascending", when nothing has been
        // saved yet.
        String size = preferences.getString("downloads.sort.field","name");
        return appState.indexOf(size, ViewPreferences.sortValues);
    }

    @Override
    protected int getSortMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = preferences.getString("downloads.sort.order","ascending");
        return appState.indexOf(mode, ViewPreferences.orderValues);
    }

    @Override
    protected void saveLayoutPreference(String mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("downloads.layout", mode).apply();
    }

    @Override
    protected void saveSortByPreference(String mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("downloads.sort.field", mode).apply();
    }

    @Override
    protected void saveSortOrderPreference(String mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("downloads.sort.order", mode).apply();
    }

    @Override
    protected void onUpdateView() {
        // No depth check here: every level shows the same downloads_empty message.
        showEmptyView(R.string.downloads_empty);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // super runs first so the layout exists before the fab is looked up; GONE also removes the
        // space it took.
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fab).setVisibility(View.GONE);
    }
}
