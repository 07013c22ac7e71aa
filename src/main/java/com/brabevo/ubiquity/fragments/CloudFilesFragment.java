/*
 * Shows the user's linked cloud storage accounts as list rows or grid tiles, each with free-space
 * figures fetched in the background. CloudFilesLoader reads drive, dropbox and onedrive accounts
 * from AccountDb on a worker thread and hands them to onLoadFinished, which filters and sorts them
 * and fills FileAdapter. FileAdapter builds tiles, picks an icon from the URI scheme, and fills
 * the quota text either from the shared QuotaCache or by starting a QuotaTask whose result is
 * stored back in that cache. The cache and the loader id are saved in onSaveInstanceState and read
 * back in onCreate, so a recreated fragment reconnects to its loader and skips quota lookups it
 * already made. A layout-size change rebuilds the adapter, and waits for onResume if the fragment
 * is not resumed.
 */
package com.brabevo.ubiquity.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.events.ProgressCallbacks.ChangeListener;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.dialogs.CloudStorageDialog;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.files.FileStore;
import com.brabevo.util.FormatUtils;
import com.brabevo.util.IdGenerator;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.widget.EmptyStateView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callback, so the id in mLoaderId must stay the same between onCreate and
 * onViewCreated, which both call initLoader with it.
 */
public class CloudFilesFragment extends FileListFragment implements
		LoaderManager.LoaderCallbacks<List<FileEntry>>, AdapterView.OnItemLongClickListener {

	public static final String TAG = CloudFilesFragment.class.getSimpleName();

	/**
	 * Quota results keyed by account root URI; QuotaTask fills it and bindTile reads it, so a tile
	 * scrolled back into view shows its figures without another lookup.
	 */
	private QuotaCache mAccountHolderCache;

	/**
	 * Id under which the loader is registered with the LoaderManager; it is saved across
	 * recreation so that initLoader and restartLoader keep addressing the same loader.
	 */
	private int mLoaderId;

	// Set when the layout size changes while the fragment is not resumed;
	// the layout is then applied in onResume().
	private boolean mLayoutRefreshPending = false;

	/**
	 * Packs name and data into the arguments bundle, which is the bundle later handed to
	 * initLoader and restartLoader.
	 */
	public static CloudFilesFragment newInstance(String name, Uri data,
			boolean root) {

		CloudFilesFragment cloudFragment = null;
		Bundle args = null;

		args = new Bundle();
		args.putString("name", name);
		args.putParcelable("data", data);
		cloudFragment = new CloudFilesFragment();
		cloudFragment.setArguments(args);
		return cloudFragment;

	}

	private ViewGroup mEmptyView;

	/**
	 * Request codes 1 and 2 with RESULT_OK restart the loader, which, unlike initLoader, discards
	 * the held list and reads the accounts again; other codes and cancelled results leave the list
	 * as it is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				getLoaderManager().restartLoader(mLoaderId, getArguments(),
						this);
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				getLoaderManager().restartLoader(mLoaderId, getArguments(),
						this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Open and remove act on the row the context menu was raised for, found through
	 * AdapterContextMenuInfo.position; other items go to the superclass, and its answer is
	 * returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = ((AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo());
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_open:
			openItem(menuInfo.position);
			break;
		case R.id.menu_remove:
			removeItem(adapter.getItem(menuInfo.position));
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Goes through onItemClick so opening from the menu behaves like a tap, analytics event
	 * included; getChildViewAt gives null when the row is off screen.
	 */
	private void openItem(int position) {
		Log.d(TAG, "onActionOpen()");
		onItemClick(listView, getChildViewAt(listView, position), position,
				adapter.getItemId(position));

	}

	private void removeItem(FileEntry item) {
		Log.d(TAG, "onActionRemove()");

		Uri uri = Uri.parse(item.uriString);
		String authority = uri.getAuthority();
		String type = uri.getScheme();
		Account2 account = new Account2(authority, type);
		AccountDb accountDb = AccountDb.getInstance(context);
		accountDb.removeAccount(account);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The saved value is whatever the Bundle holds under the key; only a Map is accepted and
		// copied into a fresh QuotaCache, and anything else leaves the field to the null check
		// below.
		if (savedInstanceState != null) {
			Object saved = savedInstanceState.get("mAccountHolderCache");
			if (saved instanceof Map) {
				mAccountHolderCache = new QuotaCache();
				mAccountHolderCache.putAll((Map<Uri, QuotaInfo>) saved);
			}
			Log.d(TAG, "mAccountHolderCache1 " + mAccountHolderCache);
		} else {
			mAccountHolderCache = new QuotaCache();
			Log.d(TAG, "mAccountHolderCache2 " + mAccountHolderCache);
		}

		// Covers a restored state without a usable cache, so bindTile can read the cache without
		// checking for null.
		if (mAccountHolderCache == null) {
			mAccountHolderCache = new QuotaCache();
			Log.d(TAG, "mAccountHolderCache2 " + mAccountHolderCache);
		}

		// Created before any view exists because onCreateView attaches it to the list and
		// onLoadFinished fills it.
		adapter = new FileAdapter(context, android.R.layout.simple_list_item_1,
				android.R.id.text1);

		// A restored fragment reuses its saved loader id; otherwise a new id comes from IdGenerator.
		mLoaderId = savedInstanceState != null && savedInstanceState.containsKey("mLoaderId")
				? savedInstanceState.getInt("mLoaderId") : IdGenerator.nextId();
		// initLoader reuses an existing loader with this id, so a recreated fragment with a saved
		// id reconnects to the loader that already holds the account list instead of reading it
		// again.
		getLoaderManager().initLoader(mLoaderId, getArguments(), this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.files_context_menu_2,
				menu);
	}

	@Override
	public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
		// The id and args are not used: every loader this fragment requests lists the same
		// accounts.
		Log.d(TAG, "onCreateLoader(" + id + "," + args + ")");
		return new CloudFilesLoader(context);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the item that switches to the other layout is revealed: listFiles reveals the grid
		// item, and grid, which is also the default when the preference is unset, reveals the list
		// item; any other value leaves both as the menu resource defines them.
		inflater.inflate(R.menu.cloud_options_menu, menu);
		String layoutSize = PreferenceManager.getDefaultSharedPreferences(context).getString("layout", "grid");
		if (layoutSize.equals("listFiles")) {
			MenuItem actionGridSize = menu.findItem(R.id.menu_grid_layout);
			actionGridSize.setVisible(true);
		} else if (layoutSize.equals("grid")) {
			MenuItem actionListSize = menu.findItem(R.id.menu_list_layout);
			actionListSize.setVisible(true);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Layout index 1 inflates the grid layout and sizes its columns from the stored layout
		// size; 0 and any other index use the list layout. The inflated root is kept in emptyView
		// and returned as the fragment's view.
		switch (appState.getLayoutIndex()) {
		case 0:
			emptyView = inflater.inflate(R.layout.fragment_files_list,
					container, false);
			break;
		case 1:
			emptyView = inflater.inflate(R.layout.fragment_files_grid,
					container, false);
			String layoutSize = layoutPrefs.getLayoutSize();
			listView = (AbsListView) emptyView.findViewById(android.R.id.list);
			applyGridColumnWidth((GridView) listView, layoutSize);
			break;
		default:
			emptyView = inflater.inflate(R.layout.fragment_files_list,
					container, false);
			break;
		}
		setWatermark(emptyView);

		FloatingActionButton fab = (FloatingActionButton) emptyView
				.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hiddenFilesChanged();
			}
		});
		// Pull-to-refresh is turned off; the list changes only through loader restarts and
		// content-change notices.
		View swipe = emptyView.findViewById(R.id.swiperefresh);
		swipe.setEnabled(false);
		listView = (AbsListView) emptyView.findViewById(android.R.id.list);
		// Modal multi-choice lets a long press start the action mode that MultiSelectCallback
		// handles, which is where bulk removal happens.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiSelectCallback());
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		return emptyView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// After the superclass handles the tap, a select_content event is logged whose item id is
		// only the URI scheme, such as drive.
		super.onItemClick(parent, view, position, id);
		FileEntry item = (FileEntry) parent.getAdapter().getItem(position);

		Bundle params = new Bundle();
		params.putString("content_type",
				"cloudItemClick");
		params.putString("item_id", item.getUri()
				.getScheme());
		ViewFilesActivity.analytics.logEvent("select_content",
				params);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int which,
			long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	// Opens the dialog for adding a cloud storage account.
	private void hiddenFilesChanged() {
		CloudStorageDialog cloudStorageFragment = new CloudStorageDialog();
		// Request code 14 routes the dialog's result back to this fragment through
		// setTargetFragment.
		cloudStorageFragment.setTargetFragment(this, 14);
		cloudStorageFragment.show(getFragmentManager(), null);

	}

	@Override
	public void onLoaderReset(Loader<List<FileEntry>> l) {
		// The loader's data is no longer valid, so its rows are dropped; the empty view is shown
		// only if the fragment still has a view.
		adapter.clear();
		if (getView() != null) {
			getView().findViewById(android.R.id.empty)
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the add-storage branch reports the item as consumed.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_add_storage:
			hiddenFilesChanged();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * Turns an adapter position into a child index by subtracting the first visible position,
	 * because the list only has children for rows on screen; for example, position 12 with first
	 * visible 10 gives child 2, and an off-screen row gives null.
	 */
	public View getChildViewAt(final AbsListView aListView, final int index) {
		return aListView.getChildAt(index - aListView.getFirstVisiblePosition());
	}

	protected class MultiSelectCallback implements
			AbsListView.MultiChoiceModeListener {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
			case R.id.menu_remove:
				// The checked array can hold false entries for rows that were checked and then
				// unchecked, hence the valueAt test before each removal.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				final int checkedSize = checked.size();
				for (int i = 0; i < checkedSize; ++i) {
					if (checked.valueAt(i)) {
						int position = checked.keyAt(i);
						removeItem(adapter.getItem(position));
					}
				}
				handled = true;
				break;
			default:
				break;
			}

			if (handled) {
				// Ending the mode dismisses the action bar once removal has run; unhandled items
				// keep the mode open.
				mode.finish();
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.files_context_menu_2, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the action menu was not changed.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int pos,
				long id, boolean checked) {
		}
	}

	@Override
	protected void recreateListView(Bundle savedInstanceState) {
		showSortDialog();
	}

	@Override
	public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> result) {
		onFilesLoaded(loader, result);
	}

	/**
	 * Keeps the raw list in files and the filtered, sorted copy in items; applyLayout and
	 * showSortDialog refill new adapters from items, so it must be current before they run.
	 */
	public void onFilesLoaded(Loader<List<FileEntry>> loader, List<FileEntry> files) {
		Log.d(TAG, "onLoadFinished(" + loader + "," + files + ")");
		this.files = files;
		items = filterAndSort(this.files);
		adapter.clear();
		adapter.addAll(items);
		listView.setEmptyView(mEmptyView);
		// An empty result hides the list and shows the cloud intro message through onUpdateView;
		// otherwise the list is shown and the empty view hidden.
		updateEmptyState(adapter.getCount() == 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies a layout change that arrived while the fragment was not resumed, then clears the
		// flag so the change is applied only once.
		if (mLayoutRefreshPending) {
			applyLayout(layoutPrefs.getLayoutSize());
			mLayoutRefreshPending = false;
		}
	}

	private void updateEmptyState(boolean empty) {
		if (empty) {
			listView.setVisibility(View.GONE);
			onUpdateView();
		} else {
			listView.setVisibility(View.VISIBLE);
			hideEmptyView();
		}
	}

	@Override
	protected void setWatermark(View emptyView) {
		ImageView watermark = (ImageView) emptyView
				.findViewById(R.id.watermark);
		if (watermark != null) {
			watermark.setImageResource(R.drawable.ic_cloud);
		}
	}

	@Override
	protected void showLocationPopup(View v, Uri uri) {
		EmptyStateView emptyView2;

		// Builds an EmptyStateView over the given view with the cloud icon and the fixed URI
		// cloud:/Cloud.
		emptyView2 = new EmptyStateView(v.getContext(), v);
		emptyView2.setIcon(R.drawable.ic_cloud);
		emptyView2.setUri(Uri.parse("cloud:/Cloud"));
	}

	@Override
	protected void onLayoutSizeChanged(String layoutSize) {
		// The flag is set first and cleared only after the layout is applied, so a change that
		// arrives while paused is picked up by onResume.
		mLayoutRefreshPending = true;

		if (isResumed()) {
			applyLayout(layoutSize);
			mLayoutRefreshPending = false;
		}
	}

	/**
	 * A new FileAdapter is needed because the adapter reads the size preference and picks its tile
	 * layout when it is built; it is refilled from items so the list does not go blank until the
	 * next load.
	 */
	private void applyLayout(String layoutSize) {
		if (listView instanceof GridView) {
			applyGridColumnWidth((GridView) listView, layoutSize);
		}
		adapter = new FileAdapter(context, android.R.layout.simple_list_item_1,
				android.R.id.text1);
		if (items != null) {
			adapter.addAll(items);
		}
		listView.setAdapter(adapter);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		EmptyStateView emptyView2;

		emptyView2 = new EmptyStateView(v.getContext(), v);
		emptyView2.setIcon(R.drawable.ic_cloud);
		emptyView2.setUri(Uri.parse("cloud:/Cloud storage"));

		// A second initLoader with the same id returns the existing loader, and if that loader
		// already holds data it is delivered again, which refills a list rebuilt by
		// showSortDialog.
		getLoaderManager().initLoader(mLoaderId, getArguments(), this);
	}

	// Rebuilds the content view in place and attaches a fresh adapter.
	protected void showSortDialog() {
		// Runs only while a view exists; the new content goes through the same onCreateView and
		// onViewCreated as the first time, so listView points at the new list before the adapter
		// is attached.
		ViewGroup parent = (ViewGroup) getView();
		if (parent != null) {
			parent.removeAllViews();
			View content = onCreateView(LayoutInflater.from(context), parent,
					null);
			onViewCreated(content, null);
			parent.addView(content);
			adapter = new FileAdapter(context,
					android.R.layout.simple_list_item_1, android.R.id.text1);
			if (items != null) {
				adapter.addAll(items);
			}
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onUpdateView() {
		showEmptyView(R.string.cloud_intro_title,
				R.string.cloud_intro_description, R.drawable.ic_cloud);
	}

	/**
	 * Binds each account entry to a tile whose layout comes from viewMode and the layout.size
	 * preference.
	 */
	private class FileAdapter extends ArrayAdapter<FileEntry> {

		private SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		/**
		 * Read once when the adapter is built and again in notifyDataSetChanged, so a size change
		 * takes effect on the next refresh.
		 */
		private String sizeSetting = prefs.getString("layout.size", "medium");
		private int layoutRes = resolveLayoutRes(viewMode, sizeSetting);

		FileAdapter(Context context, int layout, int textViewResourceId) {
			super(context, layout, textViewResourceId);
		}

		/**
		 * Mode 1 picks a grid tile and mode 0 a list tile, each sized small, medium or large; an
		 * unknown size gives medium, and an unknown mode gives the medium list tile. For example,
		 * mode 1 with large gives grid_tile_large.
		 */
		private int resolveLayoutRes(int viewMode, String sizeSetting) {
			int layout;
			switch (viewMode) {
			case 1:
				switch (sizeSetting) {
				case "small":
					layout = R.layout.grid_tile_small;
					break;
				case "medium":
					layout = R.layout.grid_tile_medium;
					break;
				case "large":
					layout = R.layout.grid_tile_large;
					break;
				default:
					layout = R.layout.grid_tile_medium;
					break;
				}
				break;
			case 0:
				switch (sizeSetting) {
				case "small":
					layout = R.layout.list_tile_small;
					break;
				case "medium":
					layout = R.layout.list_tile_medium;
					break;
				case "large":
					layout = R.layout.list_tile_large;
					break;
				default:
					layout = R.layout.list_tile_medium;
					break;
				}
				break;
			default:
				layout = R.layout.list_tile_medium;
				break;
			}
			return layout;
		}

		/**
		 * The schemes drive, dropbox and onedrive each get their own icon; any other scheme gets
		 * the generic cloud icon.
		 */
		private int iconFor(FileEntry item) {
			int icon;
			switch (item.getUri().getScheme()) {
			 case "drive":{
				 icon = R.drawable.ic_drive;
				 break;
			 }
			 case "dropbox":{
				 icon = R.drawable.ic_dropbox;
				 break;
			 }
				 case "onedrive":{
					 icon = R.drawable.ic_onedrive;
					 break;
				 }
				 default:{

					 icon = R.drawable.ic_cloud;
				 }
			}
			return  icon;
		}

		/**
		 * Inflates the chosen tile, places the thumbnail layout inside its image frame, and stores
		 * a TileHolder as the tag so later binds skip findViewById; the tile layout must contain
		 * tile_image_frame_layout.
		 */
		private View inflateTile(ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view = inflater.inflate(layoutRes, parent, false);
			FrameLayout mFrameLayout = (FrameLayout) view
					.findViewById(R.id.tile_image_frame_layout);
			View view2 = inflater.inflate(R.layout.grid_thumbnail2, parent,
					false);
			mFrameLayout.addView(view2);
			view.setTag(new TileHolder(view));
			return view;
		}

		/**
		 * Resets the icon and hides the quota text first, because a recycled view may still show
		 * the previous account's figures. A cache hit cancels any task still running for this
		 * holder, so a late result for another entry cannot overwrite the cached figures.
		 */
		private void bindTile(View view, ArrayAdapter<FileEntry> adapter,
				int position) {
			FileEntry item = adapter.getItem(position);
			TileHolder holder = (TileHolder) view.getTag();
			holder.item = item;
			holder.nameText.setText(item.name);
			holder.nameText.setGravity(Gravity.CENTER_HORIZONTAL);

			bindTileDefaults(view, holder, item);

			QuotaInfo cachedQuota = mAccountHolderCache.get(Uri.parse((item.uriString)));
			if(cachedQuota != null) {
				if (holder.quotaTask != null) {
					holder.quotaTask.cancel(true);
				}
				showQuota(holder, cachedQuota);
			} else {
				startQuotaLoad(holder, item);
			}
		}

		private void bindTileDefaults(View view, TileHolder holder,
									  FileEntry item) {

			holder.thumbnail
					.setImageResource(iconFor(item));
			if (holder.quotaText != null) {
				holder.quotaText.setVisibility(View.GONE);
			}
			if (holder.percentText != null) {
				holder.percentText.setVisibility(View.GONE);
			}
		}

		/**
		 * Cancels the holder's previous task so a late result for the entry this view showed
		 * before does not land on it; the thread pool lets tiles load in parallel rather than one
		 * after another on the default serial executor.
		 */
		private void startQuotaLoad(TileHolder holder, FileEntry item) {

			if (holder.quotaTask != null) {
				holder.quotaTask.cancel(true);
			}
			holder.quotaTask = new QuotaTask(holder, item);
			holder.quotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * The text reads as free of total, and the percentage is 100 times freeBytes over
		 * totalBytes, rounded half up; for example, 3 GB of 12 GB gives 25 plus 0.5, shown as 25%.
		 */
		private void showQuota(TileHolder holder, QuotaInfo info) {
			if (holder.quotaText != null) {
				holder.quotaText.setText(FormatUtils.formatSize(info.freeBytes)
						+ " of " + FormatUtils.formatSize(info.totalBytes)
						+ " free");
				holder.quotaText.setVisibility(View.VISIBLE);
			}

			if (holder.percentText != null) {
				float percentUsed = 100.0f * info.freeBytes
						/ info.totalBytes;
				holder.percentText.setText((int) (percentUsed + 0.5f) + "%");
				holder.percentText.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// Reuses convertView when one is offered, binds it, then gives card tiles the selected
			// color if the row is checked and the theme's cardBackgroundColor otherwise.
			Log.d(TAG, "getView(" + position + "," + convertView + ","
					+ parent + ")");
			View view;
			if (convertView == null) {
				view = inflateTile(parent);
			} else {
				view = convertView;
			}

			bindTile(view, this, position);
			if (view instanceof CardView) {
				CardView cardView = (CardView) view;
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme = view.getContext().getTheme();
				// If the attribute is missing, typedValue.data stays 0, which is used as the card
				// color as it stands.
				if (!theme.resolveAttribute(R.attr.cardBackgroundColor,
						typedValue, true)) {
					Log.d(TAG, "attribute not found");
				}
				int cardColor = typedValue.data;
				if (((AbsListView) parent).isItemChecked(position)) {
					cardView.setCardBackgroundColor(ContextCompat.getColor(
							getContext(), R.color.selected_item_background));
				} else {
					cardView.setCardBackgroundColor(cardColor);
				}
			}
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			// Re-reads the size preference before the list redraws, so tiles inflated after this
			// use the new layout.
			sizeSetting = prefs.getString("layout.size", "medium");
			layoutRes = resolveLayoutRes(viewMode, sizeSetting);
			super.notifyDataSetChanged();
		}

		/**
		 * Caches a tile's subviews; quotaText and percentText may be null when the layout lacks
		 * them, which the binding code checks.
		 */
		private class TileHolder {
			public TileHolder(View v) {
				this.root = v;
				thumbnail = (ImageView) v.findViewById(R.id.image);
				nameText = (TextView) v.findViewById(R.id.text1);
				quotaText = (TextView) v.findViewById(R.id.text2);
				percentText = (TextView) v.findViewById(R.id.size);
			}

			public FileEntry item;

			public View root;
			public ImageView thumbnail;
			public TextView nameText;
			public TextView quotaText;
			public TextView percentText;
			/**
			 * The task currently filling this tile, kept so it can be cancelled when the tile is
			 * rebound.
			 */
			public QuotaTask quotaTask;

		}

		/**
		 * Holds the tile through a weak reference so a pending lookup does not keep a discarded
		 * view alive.
		 */
		private class QuotaTask extends AsyncTask<Void, Void, Void> {

			private WeakReference<FileAdapter.TileHolder> tileRef;
			private Uri uri;
			private long totalSpace;
			private long freeSpace;

			QuotaTask(TileHolder holder, FileEntry item) {
				tileRef = new WeakReference<>(holder);
				uri = Uri.parse(item.uriString);
			}

			/**
			 * Resolves the account root through the file-system registry and reads two sizes:
			 * getSize goes into freeSpace and getFileSize into totalSpace. A failing call stores
			 * -1, which onPostExecute treats as no result.
			 */
			protected Void doInBackground(Void... params) {
				FileObject dir = FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString()));
				try {
					freeSpace = dir.getSize();
				} catch (Exception e) {
					e.printStackTrace();
					freeSpace = -1;
				}
				try {
					totalSpace = dir.getFileSize();
				} catch (Exception e) {
					e.printStackTrace();
					totalSpace = -1;
				}
				return null;
			}

			/**
			 * Runs on the main thread, and a cancelled task never reaches it; a collected holder
			 * or a -1 figure leaves both the tile and the cache unchanged, so the next bind tries
			 * again.
			 */
			protected void onPostExecute(Void result) {
				FileAdapter.TileHolder holder  = tileRef.get();
				if (holder != null) {
					if (totalSpace == -1 || freeSpace == -1)
						return;
					QuotaInfo info = new QuotaInfo();
					info.totalBytes = totalSpace;
					info.freeBytes = freeSpace;
					// Cached under the entry URI, which is the key bindTile looks up.
					mAccountHolderCache.put(uri, info);
					long usedSpace = totalSpace - freeSpace;
					if (holder.quotaText != null) {
						holder.quotaText.setText(FormatUtils.formatSize(freeSpace) + " of "
								+ FormatUtils.formatSize(totalSpace) + " free");
						holder.quotaText.setVisibility(View.VISIBLE);
					}

					if (holder.percentText != null) {
						float percentUsed = 100.0f * freeSpace
								/ totalSpace;
						holder.percentText.setText((int) (percentUsed + 0.5f) + "%");
						holder.percentText.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

    /**
     * Loads one FileEntry per stored account and reloads when FileStore reports a change to the
     * accounts.
     */
    private static class CloudFilesLoader extends AsyncTaskLoader<List<FileEntry>> implements
            ChangeListener {

        private Uri dlnaRoot = Uri.parse("dlna:///");
        private DataSetObserver mAccountsObserver;
        /**
         * The last delivered list, kept so onStartLoading can hand it back at once without
         * reloading.
         */
        private List<FileEntry> mFiles = null;

        CloudFilesLoader(Context context) {
            super(context);
        }

        private Uri buildUri(Account2 account, Bundle userData) {

            String user = account.name;
            String url = user;
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(account.type);
            builder.authority(url);
            builder.path("/");
            Uri uri = builder.build();
            return uri;

        }

        /**
         * Appends entries in a fixed order, drive accounts first, then dropbox, then onedrive;
         * each entry is a directory named by the user value stored with the account and pointing
         * at its root URI. Accounts of other types are not listed.
         */
        private void collectAccounts(List<FileEntry> description) {

            AccountDb accountDb = AccountDb.getInstance(getContext());
            Account2[] accounts = accountDb.getAccounts("drive");

            for (Account2 a : accounts) {
                Bundle userData = accountDb.getUserData(a);
                String user = (String) userData.getString("user");
                Uri uri = buildUri(a, userData);

                FileEntry file  = new FileEntry(user,true,uri.toString());
                description.add(file);
            }

            accounts = accountDb.getAccounts("dropbox");

            for (Account2 a : accounts) {
                Bundle userData = accountDb.getUserData(a);
                String user = (String) userData.getString("user");
                Uri uri = buildUri(a, userData);
                FileEntry file  = new FileEntry(user,true, uri.toString());

                description.add(file);
            }

            accounts = accountDb.getAccounts("onedrive");

            for (Account2 a : accounts) {
                Bundle userData = accountDb.getUserData(a);
                String user = (String) userData.getString("user");
                Uri uri = buildUri(a, userData);
                FileEntry file  = new FileEntry(user,true, uri.toString());
                description.add(file);
            }


        }

        /**
         * Runs on the loader's worker thread through loadInBackground and returns a new list on
         * every call.
         */
        public List<FileEntry> loadAll() {
            Log.d(TAG, "loadInBackground()");

            List<FileEntry> descriptions = new ArrayList<FileEntry>();


           collectAccounts(descriptions);

            return descriptions;
        }

        @Override
        public void onChange(Object src, int event, Object data) {
            Log.d(TAG, "eventUpdate(" + src + "," + event + "," + data + ") "
                    + dlnaRoot);
            onContentChanged();
        }

        @Override
        public void deliverResult(List<FileEntry> files) {
            Log.d(TAG, "deliverResult(" + files + ")");

            if (isReset()) {
                return;
            } else {
                mFiles = files;

                if (isStarted()) {
                    super.deliverResult(files);
                }
            }

        }

        @Override
        public List<FileEntry> loadInBackground() {
            return loadAll();
        }

        @Override
        protected void onReset() {
            Log.d(TAG, "onReset()");
            onStopLoading();
            mFiles = null;

            if (mAccountsObserver != null) {
                FileStore.getInstance().unregisterAccountsObserver(
                        mAccountsObserver);
                mAccountsObserver = null;
            }

        }

        @Override
        protected void onStartLoading() {
            Log.d(TAG, "onStartLoading()");
            if (mFiles != null) {
                deliverResult(mFiles);
            }
            if (mAccountsObserver == null) {
                mAccountsObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        onContentChanged();
                    }
                };
                FileStore.getInstance().registerAccountsObserver(
                        mAccountsObserver);
            }
            if (takeContentChanged() || mFiles == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            Log.d(TAG, "onStopLoading()");
            cancelLoad();
        }

    }


    /**
     * A map that can be parcelled so the quotas fit in the saved-state bundle; it is written as a
     * count followed by URI and QuotaInfo pairs, and read back in the same order.
     */
    private static class QuotaCache extends HashMap<Uri, QuotaInfo> implements Parcelable {

        private QuotaCache() {
        }

        /**
         * Reads count pairs in the order writeToParcel wrote them, putting each one back into the
         * map.
         */
        QuotaCache(Parcel in) {
            ClassLoader defaultCL = QuotaInfo.class.getClassLoader();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Uri uri = in.readParcelable(defaultCL);
                QuotaInfo quota = in.readParcelable(defaultCL);
                put(uri, quota);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(size());
            for (Uri uri: keySet()) {
                parcel.writeParcelable(uri, i);
                parcel.writeParcelable(get(uri), i);
            }
        }

        public static final Parcelable.Creator<QuotaCache> CREATOR =
                new Parcelable.Creator<QuotaCache>() {
                    public QuotaCache createFromParcel(Parcel in) {
                        return new QuotaCache(in);
                    }

                    public QuotaCache[] newArray(int size) {
                        return new QuotaCache[size];
                    }
                };
    }

    /**
     * Free and total byte counts for one account, written and read as two longs, free first and
     * then total.
     */
    private static class QuotaInfo implements Parcelable {
        long freeBytes, totalBytes;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(freeBytes);
            parcel.writeLong(totalBytes);
        }

        public static final Creator<QuotaInfo> CREATOR = new Creator<QuotaInfo>() {
            @Override
            public QuotaInfo createFromParcel(Parcel parcel) {
                QuotaInfo result = new QuotaInfo();
                result.freeBytes = parcel.readLong();
                result.totalBytes = parcel.readLong();
                return result;
            }

            @Override
            public QuotaInfo[] newArray(int i) {
                return new QuotaInfo[i];
            }
        };
    }


    /**
     * The cache goes in as a Parcelable; onCreate reads it back through Bundle.get and accepts it
     * because QuotaCache is a Map.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("mAccountHolderCache", mAccountHolderCache);
        savedInstanceState.putInt("mLoaderId", mLoaderId);
        Log.d(TAG, "onSaveInstanceState " + mAccountHolderCache);
    }
}
