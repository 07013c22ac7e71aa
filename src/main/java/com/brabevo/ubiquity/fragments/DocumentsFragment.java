/*
 * Shows a document collection as a file listing whose layout and sort choices persist under
 * "documents."-prefixed keys in the default shared preferences. The getters turn stored strings
 * into indices through appState.indexOf, and the save methods write the same keys back, so a saved
 * choice is what the next getter returns. onUpdateView chooses between an intro and a plain empty
 * message by the depth of breadcrumbsUri.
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

public class DocumentsFragment extends ViewFilesFragment {

    /**
     * docsUri is stored under "breadcrumbs" and uri under "data"; going through setArguments keeps
     * them across fragment re-creation.
     */
    public static DocumentsFragment newInstance(String title, Uri uri, Uri docsUri) {
        Bundle args = new Bundle();
        args.putString("name", title);
        args.putParcelable("breadcrumbs", docsUri);
        args.putParcelable("data", uri);
        args.putString("type", "*/*");
        args.putBoolean("view_roots", false);

        DocumentsFragment fragment = new DocumentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved value the key falls back to "listFiles" before the lookup in
        // ViewPreferences.layoutValues.
        String layout = preferences.getString("documents.layout", "listFiles");
        return appState.indexOf(layout, ViewPreferences.layoutValues);
    }

    @Override
    protected void showLocationPopup(View view, Uri uri) {
        EmptyStateView dialog = new EmptyStateView(view.getContext(), view);
        // Icon, URI and listener are set only for a non-null uri; with null the view is built but
        // left unconfigured.
        if(uri != null) {
            dialog.setUri(uri);
            dialog.setIcon(R.drawable.ic_documents_library_24dp);
            dialog.setListener(this);
        }
    }

    @Override
    protected int getSortField() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String size = preferences.getString("documents.sort.field","name");
        return appState.indexOf(size, ViewPreferences.sortValues);
    }

    @Override
    protected int getSortMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = preferences.getString("documents.sort.order","ascending");
        return appState.indexOf(mode, ViewPreferences.orderValues);
    }

    @Override
    protected void saveLayoutPreference(String mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getLayoutMode call already reads the new value.
        preferences.edit().putString("documents.layout", mode).apply();
    }

    @Override
    protected void saveSortByPreference(String mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("documents.sort.field", mode).apply();
    }

    @Override
    protected void saveSortOrderPreference(String mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("documents.sort.order", mode).apply();
    }

    @Override
    protected void onUpdateView() {
        // One path segment, as in /documents, marks the top level and gets the intro title, text
        // and icon; /documents/work has two segments and gets the plain empty message.
        boolean isTop = breadcrumbsUri.getPathSegments().size() == 1;
        if (isTop) {
            showEmptyView(R.string.documents_intro_title, R.string.documents_intro_description, R.drawable.ic_documents_library_24dp);
        } else {
            showEmptyView(R.string.documents_empty);
        }
    }

}
