package com.brabevo.ubiquity.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.storage.StorageRoots;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.widget.EmptyStateView;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

// Lists the location URIs of a library in a single column view.
public class LocationsFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks {
	public static boolean enabled = true;
	private ListView listView;
	private ArrayList<String> uriStrings;
	private ArrayAdapter adapter;
	String widthParam;
	String fsParam;
	private String libraryKey;
	
	public static final String TAG = LocationsFragment.class.getSimpleName();
	/**
	 * The URI carries the first location as its base. It may also carry a "w" query value and one
	 * "u" value per further location, which onCreate splits apart.
	 */
	public static LocationsFragment newInstance(String subtitle, String libraryKey, URI uri) {
		LocationsFragment f = new LocationsFragment();
		Bundle args = new Bundle();
		args.putString("subtitle", subtitle);
		args.putString("library", libraryKey);
		args.putString("uristrings", uri.toString());
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Returns null for any key not listed.
	 */
	private String getLibraryName(String libraryKey) {
		String name = null;
		switch (libraryKey) {
		case "documents":
			name = "Document";
			break;
		case "photos":
			name = "Photo";
			break;
		case "videos":
			name = "Video";
			break;
		case "music":
			name = "Music";
			break;
		case "archive":
			name = "Archive";
			break;
		case "secure":
			name = "Secure";
			break;
		}
		return name;
	}
	
	/**
	 * Appends every storage root after the current locations without checking for duplicates. The
	 * whole list then goes back to loader 0.
	 */
	private void loadLocations() {
		for (Uri uri : StorageRoots.getRoots()) {
			uriStrings.add(uri.toString());
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("uristrings", uriStrings);
		getLoaderManager().restartLoader(0, bundle, this);
	}
	
	/**
	 * Returns 0 for keys with no icon here, including "archive" and "secure".
	 */
	private int getLibraryIcon(String libraryKey) {
		int icon = 0;
		switch (libraryKey) {
		case "documents":
			icon = R.drawable.ic_documents_library_24dp;
			break;
		case "photos":
			icon = R.drawable.ic_photo_library_24dp;
			break;
		case "videos":
			icon = R.drawable.ic_video_library_24dp;
			break;
		case "music":
			icon = R.drawable.ic_music_library_24dp;
			break;
		}
		return icon;
	}

	
	private void removeCheckedLocations() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		// Sized for every entry in the array, then trimmed to the positions that are really
		// checked.
		int[] checkedIndex = new int[checked.size()];
		int count = 0;
		for (int i = 0; i < checked.size(); i++) {
			// Unchecked positions stay in the array with a false value
			if (checked.valueAt(i)) {
				checkedIndex[count++] = checked.keyAt(i);
			}
		}
		checkedIndex = Arrays.copyOf(checkedIndex, count);
		
		// Each checked row is removed by the string it was resolved from, because entries that
		// fail to resolve have no row and row positions need not match list indexes.
		Arrays.sort(checkedIndex);
		for (int i = checkedIndex.length - 1; i >= 0; i--) {
			uriStrings.remove(((Location) adapter.getItem(checkedIndex[i])).source);
		}

		Bundle bundle = new Bundle();
		bundle.putStringArrayList("uristrings", uriStrings);
		getLoaderManager().restartLoader(0, bundle, this);
	}
	
	@Override
	public Loader<List<Location>> onCreateLoader(int id, Bundle args) {
		return new LocationsLoader(getContext(), args);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateAdapter(loader, (List<Location>) data);
	}

	/**
	 * Replaces the whole adapter contents with the new results.
	 */
	public void updateAdapter(Loader<List<Location>> loader, List<Location> data) {
		adapter.clear();
		adapter.addAll(data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.clear();
	}

	/**
	 * Resolves each URI string to a Location on a worker thread. The last result is cached and
	 * redelivered when the loader restarts.
	 */
	private static class LocationsLoader extends AsyncTaskLoader {
		private List<Location> results;
		List<String> uris;
		private Exception error;

		public LocationsLoader(Context context, Bundle params) {
			super(context);
			uris = new ArrayList<String>(params.getStringArrayList("uristrings"));
		}

		/**
		 * This is where the heavy work takes place. This method is called on a
		 * worker thread and may execute for a very long time.
		 */
		public List<Location> resolveLocations() {
			error = null;
			List<Location> entries = new ArrayList<Location>();
			Location entry = null;
			// A URI that throws IOException is left out of the list, and only the last such error
			// is kept in error.
			for (String uri : uris) {
				try {
					final FileObject fo = FileSystemRegistry.getFileSystem().resolve(URI.create(uri));
					entry = Location.fromEntry(fo);
					entry.source = uri;
					entries.add(entry);
				} catch (IOException ex) {
					error = ex;
				}
			}
			return entries;
		}

		/**
		 * Called on the main thread to deliver the results to the registered
		 * listener
		 */
		@Override
		public void deliverResult(Object data) {
			setResults((List<Location>) data);
		}

		/**
		 * Results that arrive after a reset are dropped. While the loader is stopped, they are
		 * cached but not delivered.
		 */
		private void setResults(List<Location> results) {
            if (!isReset()) {
                this.results = results;

                if (isStarted()) {
                    // If the Loader is in a started state, delivers the results to the
                    // client. The superclass method does this for us.
                    super.deliverResult(results);
                }
            }
		}

		/**
		 * This is where the bulk of our work is done. This function is called
		 * in a background thread and should generate a set of data.
		 */
		@Override
		public List<Location> loadInBackground() {
			return resolveLocations();
		}

		/**
		 * Called when the loader is started: delivers cached results and starts
		 * a load when there are none or the content has changed.
		 */
		@Override
		protected void onStartLoading() {
			if (results != null) {
				setResults(results);
			}
			if (takeContentChanged() || results == null) {
		        // If the data has changed since the last time it was loaded
		        // or is not currently available, start a load.
		        forceLoad();
			}
		}
	}

	/**
	 * Rows reuse convertView. Views for each row are looked up once and kept in its tag.
	 */
	private static class LocationAdapter extends ArrayAdapter<Location> {
		/**
		 * Constructor
		 *
		 * @param context
		 *            The current context.
		 * @param resource
		 *            The resource ID for a layout file containing a TextView to
		 *            use when instantiating views.
		 * @param objects
		 *            The objects to represent in the ListView.
		 */
		public LocationAdapter(Context context, int resource, List<Location> objects) {
			super(context, resource, objects);
		}

		private static class LocationViewHolder {
			public TextView titleView;
			public TextView subtitleView;
			public TextView sizeView;
			public View itemView;

			public LocationViewHolder(View view) {
				itemView = view;
				titleView = (TextView) view.findViewById(R.id.text1);
				subtitleView = (TextView) view.findViewById(R.id.text2);
				sizeView = (TextView) view.findViewById(R.id.size);
			}
		}

		private View createView(ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_item, parent, false);
			view.setTag(new LocationViewHolder(view));
			return view;
		}

		private void bindView(View view, ArrayAdapter<Location> adapter, int position) {
			LocationViewHolder holder = (LocationViewHolder) view.getTag();
			final Location item = adapter.getItem(position);
			if (item != null) {
				holder.titleView.setText(item.getName());
				holder.subtitleView.setText(item.getUri().toString());
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = createView(parent);
			}
			bindView(view, this, position);
			return view;
		}
	}

		/**
		 * Name and URI of one resolved entry. fromEntry passes on any IOException from getName or
		 * getUri.
		 */
		static class Location {
		private String name;
		private URI uri;
		private String source;

		public Location() {
		}

		public static Location fromEntry(FileObject entry) throws IOException {
			Location location = new Location();
			location.name = entry.getName();
			location.uri = entry.getUri();
			return location;
		}
		public String getName() {
			return name;
		}
		public URI getUri() {
			return uri;
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Example: "file:/a?w=2&u=file%253A%252Fb" gives widthParam "2" and uriStrings ["file:/a",
		// "file:/b"]. getQueryParameters decodes once and Uri.decode decodes again, which matches
		// the double encoding in onDetach.
		if (getArguments() != null) {
			libraryKey = getArguments().getString("library");
			String uriString = getArguments().getString("uristrings");
			Log.d(TAG, "init " + libraryKey + " " + uriString);
			Uri uri = Uri.parse(uriString);
            widthParam = uri.getQueryParameter("w");
            fsParam = uri.getQueryParameter("fs");
			List<String> params = uri.getQueryParameters("u");
			uriStrings = new ArrayList<String>();
			// Without a query, the whole string is the only location. With one, the part before
			// '?' comes first, followed by each "u" value in order. The "w" value is never added
			// to the list.
			if (uriString.indexOf('?') == -1) { 
				uriStrings.add(uriString);
			}
			else {
				uriStrings.add(uriString.substring(0, uriString.indexOf('?')));
				for (String param : params) {
					uriStrings.add(Uri.decode(param));
				}
			}
		}
		if (savedInstanceState != null && savedInstanceState.getStringArrayList("uristrings") != null) {
			uriStrings = savedInstanceState.getStringArrayList("uristrings");
		}
		setHasOptionsMenu(true);
        // Starts empty. The loader fills it once the view is created.
        adapter = new LocationAdapter(getContext(), android.R.layout.simple_list_item_1, new LinkedList<Location>());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("uristrings", uriStrings);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.locations_options_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_files_list_single_column, container, false);
        EmptyStateView emptyStateView = new EmptyStateView(layout.getContext(), layout);
		emptyStateView.setIcon(getLibraryIcon(libraryKey));
		String subtitle = getString(R.string.locations_subtitle, getLibraryName(libraryKey), getString(R.string.locations_title));
        emptyStateView.setSubtitle(subtitle);
        layout.findViewById(R.id.swiperefresh).setEnabled(false);
        layout.findViewById(R.id.fab).setVisibility(View.GONE);
		return layout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Writes the list back under libraryKey. The first entry becomes the base, "w" and "fs" are
		// appended again if present, and the rest become "u" values. Each value is Uri.encode'd before
		// appendQueryParameter encodes it a second time. An empty list removes the key instead.
		if (uriStrings.size() > 0){
			Uri.Builder b = Uri.parse(uriStrings.get(0)).buildUpon();
            if (widthParam != null) {
                b.appendQueryParameter("w", widthParam);
            }
            if (fsParam != null) {
                b.appendQueryParameter("fs", fsParam);
            }
			if (uriStrings.size() > 1) {
				for (int i = 1; i < uriStrings.size(); i++) {
					b.appendQueryParameter("u", Uri.encode(uriStrings.get(i)));
				}
			}
			Uri uri = b.build();
			Log.d(TAG, "edit " + libraryKey + " " + uri.toString());
			prefs.edit().putString(libraryKey, uri.toString()).apply();
		}
		else {
			Log.d(TAG, "remove " + libraryKey);
			prefs.edit().remove(libraryKey).apply();
		}
		prefs.edit().apply();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		// Adds every storage root as a location.
		case R.id.menu_paste:
			loadLocations();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new SelectionModeCallback());
		listView.setAdapter(adapter);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("uristrings", uriStrings);
		// Loader 0 serves both this first load and every later change to the list.
		getLoaderManager().initLoader(0, bundle, this);
	}

	private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
		/**
		 * Kept in step with check changes so the title can show the current selection count.
		 */
		private int checkedCount;
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean success = true;
			switch (item.getItemId()) {
			case R.id.action_remove:
				removeCheckedLocations();
				break;
			default:
				success = false;
			}
			if (success) {
				// Closing the action mode after a handled action ends the selection.
				mode.finish();
			}
			return success;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.locations_context_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The list clears its choices without reporting each one
			checkedCount = 0;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			checkedCount += checked ? 1 : -1;
			mode.setTitle(getResources().getString(R.string.selected, checkedCount));
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false leaves the inflated menu unchanged.
			return false;
		}
	}
}
