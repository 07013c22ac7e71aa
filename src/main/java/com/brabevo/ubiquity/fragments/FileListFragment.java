/*
 * Shows the entries of one location as a list or grid, filtered by a hidden-file rule and sorted
 * by a folder-first comparator, and offers a multi-select action mode for file operations.
 * onCreate reads the "name" and "data" arguments and the stored view preferences, and builds the
 * filter, adapter, background executor and caches. onCreateView then inflates the layout for the
 * current layout mode and wires the list to the adapter, this fragment and a MultiSelectListener.
 * Opening, pasting, deleting and renaming are not done here: they go to the hosting activity
 * through ProgressCallbacks.ChangeListener with integer codes 0, 3, 4 and 5. onResume compares the
 * stored view mode, filter flags and sort settings with current values to decide between
 * rebuilding the whole view and only re-filtering the loaded entries.
 */
package com.brabevo.ubiquity.fragments;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.ViewFileActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.app.ConfigFragment;
import com.brabevo.ubiquity.app.ViewPreferences;
import com.brabevo.ubiquity.util.ShareHelper;
import com.brabevo.ubiquity.dialogs.CompressDialog;
import com.brabevo.ubiquity.dialogs.DecryptDialog;
import com.brabevo.ubiquity.dialogs.EncryptDialog;
import com.brabevo.ubiquity.dialogs.FilePropertiesDialog;
import com.brabevo.ubiquity.dialogs.NewFolderDialog;
import com.brabevo.ubiquity.dialogs.SortPreferencesDialog;
import com.brabevo.ubiquity.dialogs.UncompressDialog;
import com.brabevo.ubiquity.dialogs.UnzipDialog;
import com.brabevo.ubiquity.dialogs.ZipParametersDialog;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.files.FileStore;
import com.brabevo.ubiquity.storage.StorageRoots;
import com.brabevo.task.LifecycleTracker;
import com.brabevo.events.ProgressCallbacks;
import com.brabevo.util.IdGenerator;
import com.brabevo.util.ImageCache;
import com.brabevo.util.MimeTypes;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.widget.EmptyStateView;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListFragment extends FileListFragment2
		// SharedPreferences
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		// List
		AdapterView.OnItemClickListener,
		// Callback
		ProgressCallbacks.ChangeListener,
		// Dialog
		SortPreferencesDialog.SortListener,
		// Popup
		EmptyStateView.OptionsWidgetListener {

	/**
	 * Log tag shared by this fragment and its inner classes.
	 */
	public final static String TAG12=FileListFragment.class.getSimpleName();
	private String title;
	private Uri location;
	private int iconSize;
	/**
	 * Last value seen from appState.getSortSettings(). Only sortSettingsChanged reads or writes
	 * it.
	 */
	private int sortSettings;
	/**
	 * Last filter flags seen by filterFlagsChanged. It starts at 0, so the first check reports a
	 * change whenever the stored flags are non-zero.
	 */
	private int settingsFlags;
	/**
	 * Selection handed to the last encrypt or decrypt dialog. requestCode holds 1 for encrypt or 2
	 * for decrypt, the same code passed to setTargetFragment.
	 */
	private Uri[] pendingUris;
	private int requestCode;
	/**
	 * While this is false, updateMenuItem keeps every item visible and only toggles its enabled
	 * state.
	 */
	private boolean ignoreMenuVisibility = false;
	/**
	 * The attached activity, cast in onAttach and cleared in onDetach. Every open, paste, delete
	 * and rename request is sent through it.
	 */
	protected ProgressCallbacks.ChangeListener listener;
	/**
	 * 0 means ascending and 1 means descending. It is read by filterAndSort through FileComparator
	 * and written by onSortOrderChanged.
	 */
	protected int sortOrder;
	/**
	 * Unfiltered entries of the location. onResume rebuilds the adapter from this list, and only
	 * when it is not null.
	 */
	protected List<FileEntry> files;
	/**
	 * Column index: 0 name, 1 type, 2 size, 3 last modified. It maps to and from the strings used
	 * by the sort dialog.
	 */
	protected int sortColumn;

	// Updates a menu item depending on its visibility
	private void updateMenuItem(Menu menu, int resId, boolean visible) {
		// A missing id is logged and skipped, so one menu layout without an item does not break
		// the others.
		MenuItem item = menu.findItem(resId);
		if (item == null) {
			Log.w(TAG12, "prepareMenuItem: Menu item null");
			return;
		}
		item.setEnabled(visible);
		// With ignoreMenuVisibility false the second operand is true, so a disabled item stays on
		// screen greyed out.
		item.setVisible(visible || !ignoreMenuVisibility);
	}

	// Updates the empty state view
	private void updateEmptyState(boolean b) {

		// Local locations leave the views untouched. A DLNA root shows the progress indicator, and
		// any other remote location shows the loading view.
		if (!isLocalUri(location)) {
			if (isDlnaRoot()) {
				showProgress();
			} else {
				showLoading();
			}
		}
	}

	private void encryptFiles(Uri[] selected) {
		// The URIs and request code are kept on the fragment, and the same code is given to
		// setTargetFragment. The task dialog asks for the password itself, as in ViewFilesFragment.
		this.pendingUris = selected;
		this.requestCode = 1;
		DialogFragment dialog = EncryptDialog.newInstance(selected);
		dialog.setTargetFragment(this, 1);
		dialog.show(getFragmentManager(), null);
	}

	/**
	 * Mirrors encryptFiles with request code 2 and DecryptDialog.
	 */
	private void decryptFiles(Uri[] uris) {
		this.pendingUris = uris;
		this.requestCode = 2;
		DialogFragment dialog = DecryptDialog.newInstance(uris);
		dialog.setTargetFragment(this, 2);
		dialog.show(getFragmentManager(), null);
	}

	private boolean isLocalUri(Uri uri) {
		// Requires the URI to have a scheme, because equals is called on it.
		String scheme = uri.getScheme();
		return scheme.equals("file") || scheme.equals("android");
	}

	// Returns true if the entry can be browsed like a folder
	public boolean isContainer(FileEntry entry) {
        // The suffix checks are case-sensitive, so "a.zip" is a container but "A.ZIP" is not.
        // onItemClick sends this result as "is_directory", so archives open like folders.
        return entry.directory
                || entry.getName().endsWith(".apk")
                || entry.getName().endsWith(".jar")
                || entry.getName().endsWith(".zip");
	}

	// Shows the sort dialog with the current sort settings
	private void showSortDialog() {
		// Converts the numeric column and order into the strings the dialog uses. Unknown values
		// fall back to "name" and "ascending". For example, sortColumn 2 and sortOrder 1 give
		// "size" and "descending". onSortByChanged and onSortOrderChanged perform the reverse
		// mapping.
		String sortBy;
		switch (sortColumn) {
			case 0:
				sortBy = "name";
				break;
			case 1:
				sortBy = "type";
				break;
			case 2:
				sortBy = "size";
				break;
			case 3:
				sortBy = "last_modified";
				break;
			default:
				sortBy = "name";
				break;
		}
		String order;
		switch (sortOrder) {
			case 0:
				order = "ascending";
				break;
			case 1:
				order = "descending";
				break;
			default:
				order = "ascending";
				break;
		}
		DialogFragment dialog = SortPreferencesDialog.newInstance(sortBy, order);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), null);
	}

	// Returns true if the filter flags changed since the last check
	private boolean filterFlagsChanged() {
		// The current value is stored on every detected change. A second call with unchanged flags
		// therefore returns false, so each check consumes the change.
		boolean changed = false;
		int flags = appState.getFilterFlags();
		if (flags != settingsFlags) {
			settingsFlags = flags;
			changed = true;
		}
		return changed;
	}

	// Returns true if the sort settings changed since the last check
	private boolean sortSettingsChanged() {
		// Has the same consume-on-read behaviour as filterFlagsChanged, applied to the sort
		// settings.
		boolean changed = false;
		int settings = appState.getSortSettings();
		if (settings != sortSettings) {
			sortSettings = settings;
			changed = true;
		}
		return changed;
	}

	// Returns true if the layout mode changed since the last check
	private boolean viewModeChanged() {
		boolean changed = false;
		// Updates the inherited viewMode when it differs. onResume relies on this to rebuild the
		// view only once per layout change.
		int mode = getLayoutMode();
		if (mode != viewMode) {
			viewMode = mode;
			changed = true;
		}
		return changed;
	}

	private boolean isDlnaRoot() {
		String scheme = location.getScheme();
		String authority = location.getAuthority();
		// A DLNA root has an empty authority. The authority must not be null, because length() is
		// called on it.
		return scheme.equals("dlna") && authority.length() == 0;
	}

	/**
	 * Hides the list and shows the empty container with only the progress child visible.
	 * showLoading below shows the loading child instead.
	 */
	private void showProgress() {
		View view = getView();
		if (view != null) {
			view.findViewById(android.R.id.list).setVisibility(View.GONE);
			view.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
			view.findViewById(R.id.loading).setVisibility(View.GONE);
			view.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}

	private void showLoading() {
		View view = getView();
		if (view != null) {
			view.findViewById(android.R.id.list).setVisibility(View.GONE);
			view.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			view.findViewById(android.R.id.progress).setVisibility(View.GONE);
			view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			view.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}

	protected int getLayoutMode() {
		return appState.getLayoutIndex();
	}

	protected List<FileEntry> filterAndSort(List<FileEntry> entries) {
		// Builds a new list, so the caller's list, such as files, is left unchanged. The
		// comparator is created per call from the current sortColumn and sortOrder, so a changed
		// sort takes effect on the next call.
		List<FileEntry> filtered = new ArrayList<>();
		for (FileEntry entry : entries) {
			if (fileFilter.accept(entry))
				filtered.add(entry);
		}
		Collections.sort(filtered, new FileComparator(sortColumn, sortOrder));
		return filtered;
	}

	protected void showEmptyView(int msg, int desc, int icon) {
		if (emptyView != null) {
			ViewGroup viewGroup = (ViewGroup) emptyView.findViewById(android.R.id.empty);
			// The intro is inflated only into an empty container. Later calls keep the first
			// message until hideEmptyView removes the children.
			if (viewGroup.getChildCount() == 0) {
				View child = LayoutInflater
						.from(getContext())
						.inflate(R.layout.files_intro, viewGroup, true);
				((ImageView) child.findViewById(R.id.image)).setImageResource(
                        icon);
				((TextView) child.findViewById(R.id.title)).setText(msg);
				((TextView) child.findViewById(R.id.description)).setText(desc);
				viewGroup.setVisibility(View.VISIBLE);
			}
		}
	}

    protected void recreateListView(Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) getView();
        if (viewGroup != null) {
            // A fresh adapter is refilled from items so rows survive the rebuild. onCreateView
            // picks the layout from getLayoutMode.
            adapter = new FileTileAdapter(context,
                    android.R.layout.simple_list_item_1,
                    android.R.id.text1);
            if (items != null)
                adapter.addAll(items);
            // onCreateView reassigns emptyView and listView to the new layout, and onViewCreated
            // runs on the new view before the old children are replaced.
            View newView = onCreateView(
                    LayoutInflater.from(context),
                    viewGroup,
                    savedInstanceState);
            Log.d(TAG12, "showEmptyView onLayoutChanged " + newView);
            onViewCreated(newView, savedInstanceState);
            // Swaps the content inside the fragment's existing root view instead of replacing the
            // root itself.
            viewGroup.removeAllViews();
            viewGroup.addView(newView);
            // Re-runs onPrepareOptionsMenu so the menu matches the rebuilt view.
            getActivity().invalidateOptionsMenu();
        }
	}

    protected void setWatermark(View view) {
        ImageView watermark = (ImageView) view.findViewById(R.id.watermark);
        if (watermark != null) {
            // The "file" and "android" schemes, and any scheme not listed here, leave the
            // watermark image as the layout defines it.
            switch (location.getScheme()) {
                case "obex":
                    watermark.setImageResource(R.drawable.ic_phone_bluetooth);
                    break;
                case "ftp":
                case "ftps":
                case "sftp":
                case "smb":
                case "dlna":
                    watermark.setImageResource(R.drawable.ic_computer);
                    break;
                case "drive":
                    watermark.setImageResource(R.drawable.ic_drive);
                    break;
                case "onedrive":
                    watermark.setImageResource(R.drawable.ic_onedrive);
                    break;
                case "dropbox":
                    watermark.setImageResource(R.drawable.ic_dropbox);
                    break;
                case "file":
                case "android":
                    break;
            }
        }
    }

    /**
     * With a null uri the popup is created but gets no icon, uri or listener. Unlisted schemes get
     * the generic folder icon.
     */
    protected void showLocationPopup(View anchor, Uri uri) {
        EmptyStateView popup = new EmptyStateView(anchor.getContext(), anchor);
        if (uri != null) {
            switch (uri.getScheme()) {
                case "device":
                    popup.setIcon(R.drawable.ic_phone_android_24px);
                    break;
                case "bluetooth":
                    popup.setIcon(R.drawable.ic_phone_bluetooth);
                    break;
                case "ftp":
                    popup.setIcon(R.drawable.ic_computer);
                    break;
                case "ftps":
                    popup.setIcon(R.drawable.ic_computer);
                    break;
                case "sftp":
                    popup.setIcon(R.drawable.ic_computer);
                    break;
                case "smb":
                    popup.setIcon(R.drawable.ic_computer);
                    break;
                case "dlna":
                    popup.setIcon(R.drawable.ic_computer);
                    break;
                case "drive":
                    popup.setIcon(R.drawable.ic_drive);
                    break;
                case "dropbox":
                    popup.setIcon(R.drawable.ic_dropbox);
                    break;
                case "onedrive":
                    popup.setIcon(R.drawable.ic_onedrive);
                    break;
                case "archive":
                    popup.setIcon(R.drawable.ic_archive_library);
                    break;
                case "private":
                    popup.setIcon(R.drawable.ic_secure_library);
                    break;
                default:
                    popup.setIcon(R.drawable.ic_folder);
                    break;
            }
            popup.setUri(uri);
            popup.setListener(this);
        }
    }

	// Called when a popup menu option is selected
	@Override
	public void onPopupItemSelected(EmptyStateView popup, int resId) {
	}

    @Override
    public void onChange(Object tag, int resultCode, Object resultContent) {

    }

    @Override
    public void onSortByChanged(String newValue) {
        Log.d(TAG12, "onSortByChanged");
        // An unknown value leaves sortColumn unchanged, but the value is still saved. The shown
        // list is not re-sorted here; the new column applies from the next filterAndSort.
        switch (newValue) {
            case "name":
                sortColumn = 0;
                break;
            case "type":
                sortColumn = 1;
                break;
            case "size":
                sortColumn = 2;
                break;
            case "last_modified":
                sortColumn = 3;
                break;
        }
        saveSortByPreference(newValue);
    }

    @Override
    public void onSortOrderChanged(String newValue) {
        Log.d(TAG12, "onSortOrderChanged");
        // An unknown value leaves sortOrder unchanged but is still saved under "sort_order".
        switch (newValue) {
            case "ascending":
                sortOrder = 0;
                break;
            case "descending":
                sortOrder = 1;
                break;
        }
        saveSortOrderPreference(newValue);
    }

    protected int getSortField() {
        return appState.getSortIndex();
    }

    // Called when layout preference changes
    protected void onLayoutSizeChanged(String key) {
        if (!isResumed())
            return;
    }

    // Returns current sort mode from preferences
    protected int getSortMode() {
        return appState.getSortOrderIndex();
    }

    // Stores the layout mode name
    protected void saveLayoutPreference(String name) {
        // Stores "listFiles" or "grid" under the key "layout". apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("layout", name)
                .apply();
    }

    protected void saveSortByPreference(String value) {
		PreferenceManager.getDefaultSharedPreferences(getContext())
				.edit()
				.putString("sort_by", value)
				.apply();
	}

	public String getTitle2() {
		return title;
	}

    protected void saveSortOrderPreference(String value) {
		PreferenceManager.getDefaultSharedPreferences(getContext())
				.edit()
				.putString("sort_order", value)
				.apply();
	}

    protected void onUpdateView() {
    }

    // Switches to list view
    protected void setListLayout() {
        // viewMode is set before the rebuild so that onResume's viewModeChanged sees no
        // difference. onCreateView chooses the layout from getLayoutMode, not from viewMode.
        viewMode = 0;
        saveLayoutPreference("listFiles");
        Activity activity = getActivity();
        activity.invalidateOptionsMenu();
        recreateListView(null);
    }

    // Switches to grid view
    protected void setGridLayout() {
        // Same steps as setListLayout, but for layout index 1, which onCreateView inflates as the
        // grid.
        viewMode = 1;
        saveLayoutPreference("grid");
        Activity activity = getActivity();
        activity.invalidateOptionsMenu();
        recreateListView(null);
    }

    protected void hideEmptyView() {
        // Unlike showEmptyView, this does not check emptyView for null, so it requires the view to
        // have been created.
        ViewGroup vg = ((ViewGroup) emptyView.findViewById(android.R.id.empty));
        vg.removeAllViews();
        vg.setVisibility(View.GONE);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only 1024 and 1025 are handled. The encrypt and decrypt request codes 1 and 2 fall into
		// the default case.
		switch (requestCode) {
			// Account chooser
			case 1024:
				if (resultCode == Activity.RESULT_OK) {
					// On RESULT_OK the returned intent is expected to carry extras holding the
					// account name.
					String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit()
							.putString("account_name", accountName)
							.apply();
					updateEmptyState(true);
				} else
					Log.w(TAG12, "User did not select account");
				break;
			// Access authorization
			case 1025:
				if (resultCode == Activity.RESULT_OK) {
					updateEmptyState(true);
				} else
					Log.w(TAG12, "User denied access");
				break;
			default:
				break;
		}
	}

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
        // The hosting activity must implement ProgressCallbacks.ChangeListener, otherwise this
        // cast throws ClassCastException.
        this.listener = (ProgressCallbacks.ChangeListener) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout preferences are loaded before onCreateView, because onCreateView needs
		// getLayoutSize for the grid.
		layoutPrefs = new LayoutPrefs();
		layoutPrefs.load();
		setHasOptionsMenu(true);
		final Bundle args = getArguments();
        if (args != null) {
			title = args.getString("name");
			location = args.getParcelable("data");
		}
		appState = new ViewPreferences(context);
		// Bit 0x20 of the filter flags turns on showing hidden entries. onResume applies the same
		// test when the flags change.
		boolean showHidden = (appState.getFilterFlags() & 0x20) != 0;
		fileFilter = new HiddenFileFilter(showHidden);
		// Seeding viewMode here means the first onResume does not rebuild a view that onCreateView
		// has just built.
		viewMode = getLayoutMode();
        iconSize = IdGenerator.nextId();
        adapter = new FileTileAdapter(context,
                android.R.layout.simple_list_item_1,
                android.R.id.text1);
		// Add background thread executor
        executor = new LifecycleTracker();
		// Add thumbnail cache
        ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(context, "thumbs");
        // Gives the thumbnail cache a quarter of the memory it may use.
        cacheParams.setMemoryCachePercent(0.25f);
        thumbnailCache = ImageCache.getInstance(getFragmentManager(), cacheParams);
		bitmapCache = ConfigFragment.obtain(getFragmentManager()).getSettings();
		// Registered here and unregistered in onDestroy, so size changes are heard for the
		// fragment's whole life.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout index 1 inflates the grid layout and sizes its columns. Index 0 and any other
		// value inflate the list layout.
		switch (getLayoutMode()) {
			case 0:
				emptyView = inflater.inflate(R.layout.fragment_files_list, container, false);
				break;
			case 1:
				emptyView = inflater.inflate(R.layout.fragment_files_grid, container, false);
				listView = (AbsListView) emptyView.findViewById(android.R.id.list);
                String layoutSize = layoutPrefs.getLayoutSize();
                applyGridColumnWidth((GridView) listView, layoutSize);
				break;
			default:
				emptyView = inflater.inflate(R.layout.fragment_files_list, container, false);
				break;
		}
		listView = (AbsListView) emptyView.findViewById(android.R.id.list);
		// Modal multiple choice starts the action mode on long press and routes check changes to
		// MultiSelectListener.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiSelectListener());
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
        setWatermark(emptyView);
		return emptyView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
        bitmapCache.close();
	}

	@Override
	public void onDetach() {
		super.onDetach();
        this.listener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Requires the row to contain R.id.image. The thumbnail is attached only when the image
        // tag is a Bitmap or a BitmapDrawable; otherwise the bundle carries no thumbnail.
        FileEntry entry = (FileEntry) parent.getAdapter().getItem(position);
		Bundle args = new Bundle();
		args.putParcelable("uri", Uri.parse(entry.uriString));
		args.putString("name", entry.name);
		args.putLong("length", entry.size);
		args.putBoolean("is_directory", isContainer(entry));
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		if (imageView.getTag() instanceof Bitmap) {
			Bitmap bitmap = (Bitmap) imageView.getTag();
			args.putParcelable(ViewFileActivity.THUMBNAIL_EXTRA, bitmap);
		} else if (imageView.getTag() instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) imageView.getTag();
            Bitmap bitmap = drawable.getBitmap();
			args.putParcelable(ViewFileActivity.THUMBNAIL_EXTRA, bitmap);
		}
		// Code 0 asks the activity to open the entry described by the bundle.
		listener.onChange(this, 0, args);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// Only the new-folder case marks the item as consumed. The other handled cases still pass
		// the item to super and return its result.
		switch (item.getItemId()) {
			case R.id.menu_list_layout:
				setListLayout();
				break;
			case R.id.menu_grid_layout:
				setGridLayout();
				break;
			case R.id.menu_sort:
				showSortDialog();
				break;
			case R.id.menu_new_folder:
				NewFolderDialog frag = NewFolderDialog.newInstance(location);
				frag.show(getFragmentManager(), frag.getClass().getSimpleName());
				consumed = true;
				break;
			case R.id.menu_save_bookmark:
                FileStore.getInstance().addBookmark(title, location);
				getActivity().invalidateOptionsMenu();
				break;
			case R.id.menu_paste:
				// Handled by the activity instance
				Uri uri = location;
				// Code 3 asks the activity to paste into the folder currently shown.
				listener.onChange(this, 3, uri);
				break;
		}
		return !consumed ? super.onOptionsItemSelected(item) : consumed;
	}

	@Override
	public void onPause() {
		super.onPause();
        // Pauses background work and flushes the cache. onResume resumes the executor and onStop
        // stops it.
        executor.pause();
		bitmapCache.flush();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Disable 'Create folder' when in read-only dirs
		boolean readOnly = false;
        // The location counts as read-only when its resolved object does not exist. An IOException
        // leaves readOnly false, so folder creation stays enabled.
        try {
            URI uri = URI.create(location.toString());
            FileObject fileObject = FileSystemRegistry.getFileSystem().resolve(uri);
            readOnly = !fileObject.exists();
        } catch (IOException ex) {
        }
        boolean isBookmarked = FileStore.getInstance().isBookmarked(location);
        updateMenuItem(menu, R.id.menu_new_folder, !readOnly);
        updateMenuItem(menu, R.id.menu_save_bookmark, !isBookmarked);
	}

	@Override
	public void onResume() {
		super.onResume();
		layoutPrefs.reload();
		executor.resume();
		// A layout change rebuilds the whole view. Otherwise loaded entries are re-filtered only
		// when the flags or sort settings changed.
		if (viewModeChanged()) {
			recreateListView(null);
		} else if (files != null) {
			boolean changed = false;
			if (filterFlagsChanged()) {
				fileFilter.setShowHidden((appState.getFilterFlags() & 0x20) != 0);
				changed = true;
			}
			// Re-sort and refilter the list when settings changed
			if (changed || sortSettingsChanged()) {
				adapter.clear();
				adapter.addAll(filterAndSort(files));
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Only the "layout.size" key is handled; every other preference change is ignored here.
		if (key.equals("layout.size")) {
			onLayoutSizeChanged(preferences.getString(key, null));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		executor.stop();
	}

	/**
	 * Counts selected entries by kind as rows are checked and unchecked, then enables context
	 * actions from those counts. Location-based flags are set once when the mode starts, and
	 * counts change by one per check event.
	 */
	protected class MultiSelectListener implements AbsListView.MultiChoiceModeListener {

		private Menu menu;
		private MenuItem pasteItem;
		/**
		 * True for any scheme other than "file" and "android".
		 */
		private boolean remote;
		private boolean readOnly;
		private int fileCount;
		private int directoryCount;
		private int zipCount;
		private int gzCount;
		private int aesCount;
		private int selectedCount = 0;
		/**
		 * Set from the most recently toggled entry: true when that entry's file does not exist.
		 */
		private boolean targetWritable;

		// Updates selection status for an item
		private void updateItemBackground(int index, boolean checked) {
			// Converts the adapter position into a child index among visible rows. Rows scrolled
			// off screen have no child and are skipped, and only CardView rows are recoloured.
			final int idx = index - listView.getFirstVisiblePosition();
			View v = listView.getChildAt(idx);
			if (v != null && v instanceof CardView) {
				CardView card = (CardView) v;
				int colorResId = checked ? R.color.selected_item_background : R.color.cardview_light_background;
				card.setCardBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
			}
		}

		// Applies appropriate visibility and enabled flags on menu items
		private void updateMenuItems(Menu menu) {
			updateMenuItem(menu, R.id.action_share, canShare());
			updateMenuItem(menu, R.id.menu_move, canMove());
			updateMenuItem(menu, R.id.action_delete, canDelete());
			updateMenuItem(menu, R.id.menu_rename, canRename());
			updateMenuItem(menu, R.id.menu_paste, canPaste());
			updateMenuItem(menu, R.id.menu_properties, canShowProperties());
			updateMenuItem(menu, R.id.menu_zip, canZip());
			updateMenuItem(menu, R.id.menu_unzip, canUnzip());
			updateMenuItem(menu, R.id.menu_compress, canCompress());
			updateMenuItem(menu, R.id.menu_uncompress, canUncompress());
			updateMenuItem(menu, R.id.menu_encrypt, canEncrypt());
			updateMenuItem(menu, R.id.menu_decrypt, canDecrypt());
		}

		private void showSelectTargetToast(String action) {
			Toast toast = Toast.makeText(context, R.string.select_target_folder, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// Returns true if the selection can be shared from the current location
		private boolean canShare() {
			boolean canShare;
			String scheme = location.getScheme();
			// Local files can be shared only when every selected entry is a file. For example, 3
			// selected with 1 folder gives fileCount 2, not 3, so sharing is off. The cloud
			// schemes allow sharing, and all others, including "android", do not.
			switch (scheme) {
				case "file":
					canShare = selectedCount == fileCount;
					break;
				case "dropbox":
				case "drive":
				case "onedrive":
					canShare = true;
					break;
				default:
					canShare = false;
					break;
			}
			return canShare;
		}

		// Returns true if there are no selected items within a read-only folder
		private boolean canMove() {
			return !readOnly;
		}

		// Returns true if there are no selected items within a read-only folder
		private boolean canDelete() {
			return !readOnly;
		}

		// Returns true if rename option should be shown
		private boolean canRename() {
            // Allows zero or one selected entry, and only outside a read-only location.
            return !readOnly ? (selectedCount <= 1) : false;
		}

		// Returns true if 'paste' action is available and there's a single directory selected
		private boolean canPaste() {
			// Requires a stored copy or move root, at most one selection, at least one folder, and
			// the last toggled entry's file existing.
			return StorageRoots.getRoot() != null
					&& selectedCount <= 1
					&& directoryCount != 0
					&& !targetWritable
					;
		}

		// Returns true if there is only a single item selected
		private boolean canShowProperties() {
			return selectedCount == 1;
		}

		// Returns true if the selection can be zipped
		private boolean canZip() {
			if(remote)
				return false;
			if(readOnly)
				return false;
			// Blocks only the case of a lone zip file. One ".zip" alone gives false, while a
			// ".zip" plus another file gives fileCount 2, which is true.
			if(directoryCount < 1 && fileCount <= 1 && zipCount == 1)
				return false;
            return true;
		}

		private boolean canUnzip() {
            // The ternary binds last: the location and single-selection tests decide whether
            // zipCount is consulted at all.
            return !remote && !readOnly && selectedCount <= 1 ? zipCount != 0 : false;
		}

		private boolean canCompress() {
			boolean canCompress = true;
			if(readOnly)
				return false;
			// Without folders, compression is blocked when every selected file is already gz. For
			// example, two ".gz" files give 2 - 2 = 0, which is false; adding a ".txt" file makes
			// it true.
			if(directoryCount < 1 && fileCount - gzCount == 0)
				return false;
			return canCompress;
		}

		private boolean canUncompress() {
			boolean canUncompress = true;
			if(readOnly)
				return false;
			// Needs a folder or at least one gz file in the selection.
			if(directoryCount < 1 && gzCount == 0)
				return false;
			return canUncompress;
		}

		private boolean canEncrypt() {
			boolean canEncrypt = true;
			if(readOnly)
				return false;
			// Follows the same rule as canCompress, counting aes files instead of gz files.
			if(directoryCount < 1 && fileCount - aesCount == 0)
				return false;
			return canEncrypt;
		}

		private boolean canDecrypt() {
			boolean canDecrypt = true;
			if(readOnly)
				return false;
			// Needs a folder or at least one aes file in the selection.
			if(directoryCount < 1 && aesCount == 0)
				return false;
			return canDecrypt;
		}

        // Returns the first selected entry
		private FileEntry getSingleSelectedItem() {
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            // Requires at least one checked position. The lowest position whose value is true is used.
            int checkedPosition = checkedItems.keyAt(checkedItems.indexOfValue(true));
            return adapter.getItem(checkedPosition);
		}

		// Returns an array of URIs corresponding to the selected items in the list
		private Uri[] getSelectedUris() {
			List<Uri> result = new ArrayList<>();
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            // The checked-positions array can hold false entries for unchecked rows, so only true
            // values are collected. The result is in ascending position order.
            for (int i = 0; i < checkedItems.size(); i++) {
                if (!checkedItems.valueAt(i))
                    continue;
                int checkedPosition = checkedItems.keyAt(i);
                FileEntry entry = adapter.getItem(checkedPosition);
                result.add(Uri.parse(entry.uriString));
            }
            return result.toArray(new Uri[result.size()]);
		}

		// Refreshes action selection flags for all menu actions
		public void refreshSelectionFlags() {
            // Rerun at the start of each action mode, because the location decides the remote and
            // read-only flags.
            switch (location.getScheme()) {
                case "file":
                case "android":
                    this.remote = false;
                    break;
                default:
                    this.remote = true;
                    break;
            }
            URI uri = URI.create(location.toString());
            FileObject fileObject = FileSystemRegistry.getFileSystem().resolve(uri);
            if (fileObject != null) {
                try {
                    // On IOException, readOnly keeps its previous value.
                    this.readOnly = !fileObject.exists();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                this.readOnly = true;
            }
            // Kind counters are zeroed here. selectedCount is reset separately in
            // onCreateActionMode.
            this.directoryCount = 0;
            this.fileCount = 0;
            this.zipCount = 0;
            this.gzCount = 0;
            this.aesCount = 0;
		}

		// Updates counters for an item
		public void updateCounts(FileEntry entry, boolean selected) {
			// Unchecking applies -1 to the same counters that checking raised, so the counts
			// balance over a toggle.
			int step = selected ? 1 : -1;
			selectedCount += step;
            try {
                this.targetWritable = !entry.file.exists();
            } catch (IOException ex) {
                this.targetWritable = false;
            }
			if (entry.directory)
				directoryCount += step;
			else
				fileCount += step;
			// Selected file might be a container (zip, gz, aes), increase corresponding counters
			String mime = MimeTypes.getExtension(entry.getName());
            if (mime != null) {
                switch (mime) {
                    case "zip":
                        zipCount += step;
                        break;
                    case "gz":
                        gzCount += step;
                        break;
                    case "aes":
                        aesCount += step;
                        break;
                }
            }
		}

		// Called when a menu item is clicked
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean consumed = true, finishActionMode = false;
			Uri[] selected;

			// An analytics event named with the item's title is logged before the action runs.
			Bundle params = new Bundle();
			params.putString("item_id", item.getTitle().toString());
			params.putString("content_type", "actionItemClicked");
			ViewFilesActivity.analytics.logEvent("select_content", params);

			switch (item.getItemId()) {
				case R.id.action_delete:
					selected = getSelectedUris();
					// Code 4 asks the activity to delete every selected URI.
					listener.onChange(FileListFragment.this, 4, selected);
					finishActionMode = true;
					break;
				case R.id.action_share:
					try {
						selected = getSelectedUris();
						new ShareHelper(getActivity()).share(selected);
					} catch (Exception e) {
						// Somethingwent wrong
						Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
					}
					finishActionMode = true;
					break;
                case R.id.menu_copy:
                    selected = getSelectedUris();
                    // The selection is stored under "copy" for a later paste. The toast then asks
                    // the user to choose a target folder.
                    StorageRoots.setRoot("copy", selected);
                    showSelectTargetToast("copy");
                    finishActionMode = true;
                    break;
                case R.id.menu_move:
                    selected = getSelectedUris();
                    StorageRoots.setRoot("move", selected);
                    showSelectTargetToast("move");
                    finishActionMode = true;
                    break;
				case R.id.menu_paste:
					// Handled by the activity instance
					FileEntry entry = getSingleSelectedItem();
                    Uri uri = Uri.parse(entry.uriString);
					listener.onChange(FileListFragment.this, 3, uri);
					finishActionMode = true;
					break;
				case R.id.menu_rename:
                    entry = getSingleSelectedItem();
                    // Code 5 passes the FileEntry itself, not a URI.
                    listener.onChange(FileListFragment.this, 5, entry);
					finishActionMode = true;
					break;
				case R.id.menu_select_all:
                    // Checking rows fires onItemCheckedStateChanged for each one, so the counts
                    // and menu stay in step. The mode stays open.
                    for(int i = 0; i < listView.getCount(); i++) {
                        if (!listView.isItemChecked(i)) {
                            listView.setItemChecked(i, true);
                        }
                    }
					break;
				case R.id.menu_properties:
                    entry = getSingleSelectedItem();
					FilePropertiesDialog f = FilePropertiesDialog.newInstance(entry.getUri());
					f.show(getFragmentManager(), null);
					finishActionMode = true;
					break;
				case R.id.menu_zip:
					selected = getSelectedUris();
					ZipParametersDialog f1 = ZipParametersDialog.newInstance(selected);
					f1.show(getFragmentManager(), null);
					finishActionMode = true;
					break;
				case R.id.menu_unzip:
					entry = getSingleSelectedItem();
					UnzipDialog f2 = UnzipDialog.newInstance(entry.getUri());
					f2.show(getFragmentManager(), null);
					finishActionMode = true;
					break;
				case R.id.menu_compress:
					selected = getSelectedUris();
					CompressDialog f3 = CompressDialog.newInstance(selected);
					f3.show(getFragmentManager(), null);
					finishActionMode = true;
					break;
				case R.id.menu_uncompress:
					selected = getSelectedUris();
					UncompressDialog f4 = UncompressDialog.newInstance(selected);
					f4.show(getFragmentManager(), null);
					finishActionMode = true;
					break;
				case R.id.menu_encrypt:
                    selected = getSelectedUris();
                    encryptFiles(selected);
					finishActionMode = true;
					break;
				case R.id.menu_decrypt:
                    selected = getSelectedUris();
                    decryptFiles(selected);
					finishActionMode = true;
					break;
				default:
					// Unknown items are not consumed, but the mode is still finished.
					selected = getSelectedUris();
					consumed = false;
					finishActionMode = true;
					break;
			}
			if (finishActionMode)
				mode.finish();

			return consumed;
		}

		@TargetApi(14)
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The listener object is reused across action modes, so the count from the previous
			// mode is cleared here.
			selectedCount = 0;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_files_context1, menu);
			this.menu = menu;
			pasteItem = menu.findItem(R.id.menu_paste);
			if (pasteItem != null) {
				pasteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				// With no stored roots, paste starts disabled and is kept in the overflow menu.
				if (StorageRoots.getRoots() == null) pasteItem.setEnabled(false);
			}
			refreshSelectionFlags();
			return true;
		}

		// Called when multiselect action mode is destroyed
		@Override
		public void onDestroyActionMode(ActionMode mode) {
            // Update background state for all selected items
			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
			// Restores the unchecked colour for every position recorded in the array, including
			// entries already false.
			for (int i = 0; i < checkedItems.size(); i++) {
				int checkedPosition = checkedItems.keyAt(i);
				updateItemBackground(checkedPosition, false);
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu is not refreshed here; updates happen in
			// onItemCheckedStateChanged.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Counts are updated first, because the title and menu enablement are derived from
            // them.
            FileEntry entry = adapter.getItem(position);
            updateCounts(entry, checked);
            mode.setTitle(getResources().getString(R.string.selected, selectedCount));
            updateItemBackground(position, checked);
            updateMenuItems(menu);
		}
	}

	/**
	 * Folders come before files in both directions, because inversion happens only in the branch
	 * where both entries are of the same kind. For example, sorting by name descending still puts
	 * folder "z" before file "a".
	 */
	protected static class FileComparator implements Comparator {

		private int sortColumn, sortDirection;

		public FileComparator(int column, int direction) {
			this.sortColumn = column;
			this.sortDirection = direction;
		}

		public int compareItems(FileEntry arg0, FileEntry arg1) {
			int comparison = -1;
			// To sort properly, first put folders before files
			if (arg0.directory && !arg1.directory) {
				comparison = -1;
			} else if (!arg0.directory && arg1.directory) {
				comparison = 1;
			} else {
				// Then use the column comparator
				switch (sortColumn) {
					case 0:
						// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
						comparison = arg0.name.compareTo(arg1.name);
						break;
					case 1:
						String type0 = MimeTypes.getExtension(arg0.name);
						// A missing extension is treated as "", so extensionless files sort first
						// in ascending order.
						if (type0 == null) type0 = "";
						String type1 = MimeTypes.getExtension(arg1.name);
						if (type1 == null) type1 = "";
						comparison = type0.compareTo(type1);
						break;
					case 2:
						// Only the sign of the difference is used, giving -1, 0 or 1.
						long diff = arg0.size - arg1.size;
						if (diff > 0)
							comparison = 1;
						else if (diff < 0)
							comparison = -1;
						else
							comparison = 0;
						break;
					case 3:
						long modifiedDiff = arg0.lastModified - arg1.lastModified;
						if (modifiedDiff > 0)
							comparison = 1;
						else if (modifiedDiff < 0)
							comparison = -1;
						else
							comparison = 0;
						break;
					default:
						comparison = 1;
						break;
				}
				// Secondary sort by filename
				if (comparison == 0 && sortColumn != 0)
					comparison = arg0.name.compareTo(arg1.name);
				// Finally sort in descending order if needed
				if (comparison != 0 && sortDirection == 1)
					comparison = -comparison;
			}
			return comparison;
		}

		@Override
		public int compare(Object obj0, Object obj1) {
			return compareItems((FileEntry) obj0, (FileEntry) obj1);
		}
	}

	/**
	 * Decides which entries are listed. The entry's own hidden flag and a set of name rules both
	 * count, unless showHidden is set.
	 */
	protected static class HiddenFileFilter {

		protected boolean showHidden;

		HiddenFileFilter(boolean showHidden) {
			this.showHidden = showHidden;
		}

		private boolean isHiddenName(String name) {
			// The name is lowercased, so "Thumbs.db" and "DESKTOP.INI" match the checks below.
			String nameLC = name.toLowerCase();
			boolean isHidden;
			// Linux hidden files
			isHidden = nameLC.startsWith(".");
			if (isHidden)
				return true;

			// Windows hidden files
			isHidden = nameLC.equals("desktop.ini") || nameLC.equals("thumbs.db");
			if (isHidden)
				return true;

			// Files used by Windows systems to store thumbnails
			String ext = MimeTypes.getExtension(nameLC);
            if (ext != null) {
                // Only extensions "thm" and "ini" are hidden here; names without an extension skip
                // these checks.
                isHidden = ext.equals("thm");
                if (isHidden)
                    return true;

                // Configuration files
                isHidden = ext.equals("ini");
                if (isHidden)
                    return true;
            }
			return false;
		}

		public void setShowHidden(boolean showHidden) {
			this.showHidden = showHidden;
		}

		public boolean accept(FileEntry entry) {
			// With showHidden set, every entry passes, including those flagged hidden.
			if (showHidden)
				return true;
			else
				return !(isHidden(entry));
		}

		protected boolean isHidden(FileEntry entry) {
			// Either the entry's hidden flag or a matching name hides the entry.
			return entry.hidden || isHiddenName(entry.name);
		}
	}
}
