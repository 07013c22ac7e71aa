/*
 * Shows bookmarks through the ViewFilesFragment base, keeping its layout and sort choices under
 * "bookmarks."-prefixed keys in the default shared preferences, apart from other file views. Each
 * getter reads the stored string and turns it into an index with appState.indexOf against the
 * matching ViewPreferences value array. Each save method writes the string back. The options menu
 * reads the layout index to decide which layout toggle to show. The remove-all item calls
 * clearBookmarks on the FileStore singleton.
 */
package com.brabevo.ubiquity.fragments;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.app.ViewPreferences;
import com.brabevo.ubiquity.files.FileStore;
import com.brabevo.widget.EmptyStateView;

public class BookmarksFragment extends ViewFilesFragment {
    /**
     * Only name and data go into the arguments; breadcrumbs are set later in onViewCreated rather
     * than passed in.
     */
    public static BookmarksFragment newInstance(String name, Uri data) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putParcelable("data", data);

        BookmarksFragment fragment = new BookmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The breadcrumb URI is the fixed file:/Bookmarks, and the empty-state view is given the
        // same URI.
        EmptyStateView emptyView = new EmptyStateView(view.getContext(), view);
        emptyView.setIcon(R.drawable.ic_bookmarks_24dp);
        breadcrumbsUri = Uri.parse("file:/Bookmarks");
        emptyView.setUri(breadcrumbsUri);

        View fab = view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutMode() {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored this falls back to "listFiles", which has to appear in
        // ViewPreferences.layoutValues; onCreateOptionsMenu treats the index 0 as list and 1 as
        // grid.
        String layoutPref = prefs.getString("bookmarks.layout", "listFiles");
        return appState.indexOf(layoutPref, ViewPreferences.layoutValues);
    }

    @Override
    protected int getSortField() {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String sortPref = prefs.getString("bookmarks.sort.field", "name");
        return appState.indexOf(sortPref, ViewPreferences.sortValues);
    }

    @Override
    protected int getSortMode() {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String orderPref = prefs.getString("bookmarks.sort.order", "ascending");
        return appState.indexOf(orderPref, ViewPreferences.orderValues);
    }

    @Override
    protected void saveLayoutPreference(String layoutType) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // getLayoutMode call already sees the new value.
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("bookmarks.layout", layoutType).apply();
    }

    @Override
    protected void saveSortByPreference(String sortBy) {
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("bookmarks.sort.field", sortBy).apply();
    }

    @Override
    protected void saveSortOrderPreference(String sortOrder) {
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("bookmarks.sort.order", sortOrder).apply();
    }


    /**
     * Called only from the remove-all menu item; it clears bookmarks through the FileStore
     * singleton and does not touch the layout.
     */
    private void layoutChanged() {
        FileStore.getInstance().clearBookmarks();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only one layout toggle is made visible: index 0 (list) shows the grid toggle and index 1
        // (grid) shows the list toggle. Any other index shows neither.
        inflater.inflate(R.menu.files_options_menu_2, menu);

        // 0 = list layout, 1 = grid layout
        int layoutMode = getLayoutMode();
        if (layoutMode == 0) {
            MenuItem viewMode = menu.findItem(R.id.menu_grid_layout);
            viewMode.setVisible(true);
        } else if (layoutMode == 1) {
            MenuItem viewMode = menu.findItem(R.id.menu_list_layout);
            viewMode.setVisible(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean changed = false;

        // Remove-all returns false even after clearing, because changed is never set on that path.
        // Other items go to the base class, and its result is returned.
        switch (item.getItemId()) {
            case R.id.menu_remove_all:
                layoutChanged();
                break;
            default:
                changed = super.onOptionsItemSelected(item);
                break;
        }

        return changed;
    }

    @Override
    protected void onUpdateView()
    {
        // Every update shows the empty_bookmarks message.
        showEmptyView(R.string.empty_bookmarks);
    }
}
