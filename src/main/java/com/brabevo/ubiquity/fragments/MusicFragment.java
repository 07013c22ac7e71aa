/*
 * Shows a music library folder as a ViewFilesFragment, storing layout and sort choices under
 * "music.*" preference keys, with name ascending as the default sort. onCreate replaces fileFilter
 * with FolderCoverFilter. filterAndSort then uses that filter to drop hidden entries and
 * "folder.jpg" files before sorting with a FileComparator built from sortColumn and sortOrder.
 * onUpdateView shows intro text at the library root, meaning breadcrumbs with one path segment,
 * and a plain empty message in deeper folders.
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
import com.brabevo.ubiquity.fragments.FileListFragment.FileComparator;
import com.brabevo.ubiquity.fragments.FileListFragment.HiddenFileFilter;
import com.brabevo.widget.EmptyStateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicFragment extends ViewFilesFragment {
    // Also hides "folder.jpg" cover images
    private static class FolderCoverFilter extends HiddenFileFilter {
        /**
         * Passes showHidden straight to HiddenFileFilter, which applies its own hidden rule first.
         */
        FolderCoverFilter(boolean showHidden) {
            super(showHidden);
        }
        @Override
        protected boolean isHidden(FileEntry entry) {
            boolean hidden = super.isHidden(entry);
            if (hidden) {
                return true;
            }
            else {
                // Only non-directories are matched, and case is ignored: "Folder.JPG" is hidden,
                // while a directory named "folder.jpg" is kept.
                return !entry.directory && entry.name.toLowerCase().equals("folder.jpg");
            }
        }
    }
	
    @Override
	protected int getLayoutMode() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String defaultLayout = "listFiles";
		final String viewMode = preferences.getString("music.layout", defaultLayout);
		return appState.indexOf(viewMode, ViewPreferences.layoutValues);
	}
	public static MusicFragment newInstance(String tag, Uri uri, Uri breadcrumbsUri) {
		Bundle args = new Bundle();
		args.putString("name", tag);
		args.putParcelable("breadcrumbs", breadcrumbsUri);
		args.putParcelable("data", uri);
		args.putString("type", "*/*");
		args.putBoolean("view_roots", false);
		final MusicFragment f = new MusicFragment();
		f.setArguments(args);
		return f;
	}
    @Override
    protected List<FileEntry> filterAndSort(List<FileEntry> fileEntries) {
        // Builds a new list and leaves the input unchanged; an empty input gives an empty result.
        List<FileEntry> newList = new ArrayList<>();
        for (FileEntry entry : fileEntries) {
            if (fileFilter.accept(entry)) {
                newList.add(entry);
            }
        }
        // The comparator is built on each call from the current sortColumn and sortOrder, so a
        // changed sort applies the next time this runs; Collections.sort is stable, so entries
        // that compare equal keep their filtered order.
        final Comparator<FileEntry> comparator = new FileComparator(sortColumn, sortOrder);
        Collections.sort(newList, comparator);
        return newList;
    }

    @Override
    protected void showLocationPopup(View view, Uri uri) {
        EmptyStateView empty = new EmptyStateView(view.getContext(), view);
        // With a null URI the view is still created, but it gets no URI, icon or listener.
        if (uri != null) {
            empty.setUri(uri);
            empty.setIcon(R.drawable.ic_music_library_24dp);
            empty.setListener(this);
        }
    }

    @Override
    protected int getSortField() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String defaultValue = "name";
		final String sortCol = preferences.getString("music.sort.field", defaultValue);
		return appState.indexOf(sortCol, ViewPreferences.sortValues);

    }
	@Override
	protected int getSortMode() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String defaultSortOrder = "ascending";
		final String sortOrder = preferences.getString("music.sort.order", defaultSortOrder);
		return appState.indexOf(sortOrder, ViewPreferences.orderValues);
	}

	@Override
	protected void saveLayoutPreference(String s) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("music.layout", s).apply();
	}

	@Override
	protected void saveSortByPreference(String s) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("music.sort.field", s).apply();
	}

	@Override
	protected void saveSortOrderPreference(String s) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("music.sort.order", s).apply();
	}

	@Override
	protected void onUpdateView() {
		// A breadcrumb path of "/Music" has one segment and shows the intro; "/Music/Rock" has two
		// and shows music_empty.
		boolean isRoot = breadcrumbsUri.getPathSegments().size() == 1;
		if (isRoot) {
			showEmptyView(R.string.music_intro_title, R.string.music_intro_description, R.drawable.ic_music_library_24dp);
		}
		else {
			showEmptyView(R.string.music_empty);
		}
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bit masked by 0x20 in the app's filter flags becomes the showHidden argument.
        final boolean showHidden = (appState.getFilterFlags() & 0x20) != 0;
        // Assigned after super.onCreate, so it replaces any filter set there, and filterAndSort
        // reads this field.
        fileFilter = new FolderCoverFilter(showHidden);
    }
}
