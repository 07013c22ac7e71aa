/*
 * Shows the recent-files list as a ViewFilesFragment whose layout, sort field and sort order are
 * read from and written to the default shared preferences under "recents.*" keys. The getters turn
 * stored strings into positions in the ViewPreferences arrays, and the save methods write strings
 * back under the same keys. Once the view exists, the breadcrumb URI is fixed to "file:/History"
 * and the floating button is hidden. The options menu offers a remove-all item that empties the
 * FileStore recent list.
 */
package com.brabevo.ubiquity.fragments;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.app.ViewPreferences;
import com.brabevo.ubiquity.files.FileStore;
import com.brabevo.widget.EmptyStateView;

public class HistoryFragment extends ViewFilesFragment {
	/**
	 * Returns the fragment as a ViewFilesFragment, with the tag under "name" and the URI under
	 * "data" in its arguments.
	 */
	public static ViewFilesFragment newInstance(String tag, Uri uri) {
		final ViewFilesFragment f = new HistoryFragment();
		final Bundle args = new Bundle();
		args.putString("name", tag);
		args.putParcelable("data", uri);
		f.setArguments(args);
		return f;
	}

	private void layoutChanged() {
		FileStore.getInstance().clearRecentFiles();
	}

	@Override
	protected int getLayoutMode() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String defaultValue = "listFiles";
		final String viewMode = preferences.getString("recents.layout", defaultValue);
		// The default "listFiles" applies only when the key was never saved; the resulting index
		// drives the switch in onCreateOptionsMenu.
		return appState.indexOf(viewMode, ViewPreferences.layoutValues);
	}

	@Override
	protected int getSortField() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String defaultValue = "last_modified";
		final String sortCol = preferences.getString("recents.sort.field", defaultValue);
		return appState.indexOf(sortCol, ViewPreferences.sortValues);
	}
	
	@Override
	protected int getSortMode() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String defaultSortOrder = "descending";
		final String sortOrder = preferences.getString("recents.sort.order", defaultSortOrder);
		return appState.indexOf(sortOrder, ViewPreferences.orderValues);
	}

	@Override
	protected void saveLayoutPreference(String s) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("recents.layout", s).apply();
	}

	@Override
	protected void saveSortByPreference(String s) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("recents.sort.field", s).apply();
	}

	@Override
	protected void saveSortOrderPreference(String s) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("recents.sort.order", s).apply();
	}

	@Override
	protected void onUpdateView() {
		// History shows the same empty message wherever it is opened.
		showEmptyView(R.string.empty_history);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the current sort indexes alongside the superclass state.
		outState.putInt("sort_by", sortColumn);
		outState.putInt("sort_order", sortOrder);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EmptyStateView empty = new EmptyStateView(view.getContext(), view);
        empty.setIcon(R.drawable.ic_history_24dp);
        // Set after super.onViewCreated, so it replaces any breadcrumb URI set there, and it is
        // also the URI shown by the empty view.
        breadcrumbsUri = Uri.parse("file:/History");
        empty.setUri(breadcrumbsUri);
        view.findViewById(R.id.fab).setVisibility(View.GONE);
    }
	
	/**
	 * Left empty so that item visibility comes only from inflation and from onCreateOptionsMenu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.files_options_menu_2, menu);

		// Reveal the layout switch item for the current layout mode
		switch (getLayoutMode()) {
		// Index 1 reveals the list item and index 0 reveals the grid item; any other index leaves
		// both as inflated.
		case 1:
			menu.findItem(R.id.menu_list_layout).setVisible(true);
			break;
		case 0:
			menu.findItem(R.id.menu_grid_layout).setVisible(true);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case R.id.menu_remove_all:
			// Clears the FileStore recent list and reports the item as handled.
			layoutChanged();
			break;
		default:
			// Any other item is passed to the superclass, and its result is returned.
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}
}
