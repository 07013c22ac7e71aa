/*
 * Shows the contents of one folder Uri as a list or grid, fills it through a loader and lets the
 * user act on a multi-selection of its entries. The factory methods put the folder Uri, title and
 * optional breadcrumbs Uri into the arguments Bundle. onCreate reads them back, restores sort
 * settings and the loader id, and onViewCreated checks the permission for the Uri scheme before it
 * starts the loader. Results arrive in onLoadResult, which filters and sorts them into the adapter
 * and switches between the list and the empty placeholder. A nested selection callback counts the
 * checked folders, files and gz, aes and zip names, enables action items from those counts, and
 * opens dialogs or records a pending copy or move in StorageRoots for a later paste.
 */
package com.brabevo.ubiquity.fragments;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.brabevo.events.ProgressCallbacks;
import com.brabevo.util.ImageCache;
import com.brabevo.util.IdGenerator;
import com.brabevo.util.MimeTypes;
import com.brabevo.task.LifecycleTracker;
import com.brabevo.texteditor.TextEditorActivity;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.SearchActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.app.ConfigFragment;
import com.brabevo.ubiquity.app.ViewPreferences;
import com.brabevo.ubiquity.util.ShareHelper;
import com.brabevo.ubiquity.dialogs.CompressDialog;
import com.brabevo.ubiquity.dialogs.ConflictDialog;
import com.brabevo.ubiquity.dialogs.DecryptDialog;
import com.brabevo.ubiquity.dialogs.DeleteDialog;
import com.brabevo.ubiquity.dialogs.EncryptDialog;
import com.brabevo.ubiquity.dialogs.FilePropertiesDialog;
import com.brabevo.ubiquity.dialogs.MessageDialog;
import com.brabevo.ubiquity.dialogs.MoveTaskDialog;
import com.brabevo.ubiquity.dialogs.NewFolderDialog;
import com.brabevo.ubiquity.dialogs.RenameDialog;
import com.brabevo.ubiquity.dialogs.UncompressDialog;
import com.brabevo.ubiquity.dialogs.UnzipDialog;
import com.brabevo.ubiquity.dialogs.ZipRequestTask;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.files.FileListLoader;
import com.brabevo.ubiquity.files.FileStore;
import com.brabevo.ubiquity.storage.StorageRoots;
import com.brabevo.vfs.FileManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.widget.EmptyStateView;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the display and selection of files in a directory.
 *
 */

public class ViewFilesFragment
        extends FileListFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        ProgressCallbacks.ChangeListener,
        MessageDialog.MessageDialogListener, EmptyStateView.OptionsWidgetListener {
    /**
     * Log tag used by every Log call in this fragment.
     */
    public static final String TAG13 = ViewFilesFragment.class.getSimpleName();
    /**
     * Folder being browsed, read from the "data" argument in onCreate and used as the target for
     * new files, new folders, search, bookmarks and option-menu paste.
     */
    protected Uri dataUri;
    /**
     * Uri passed to the location popup in onViewCreated; onCreate sets it to dataUri when no
     * "breadcrumbs" argument was given.
     */
    protected Uri breadcrumbsUri;
    /**
     * Stays null when the inflated layout has no swiperefresh view; onLoadResult checks for null
     * before it stops the spinner.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set by markLoaderForRemoval; only when it is true does onDestroy destroy the loader,
     * otherwise the LoaderManager keeps it and its cached result.
     */
    private boolean loaderNeedsRemoval = false;
    private View progressView;
    /**
     * The host activity, cast in onAttach; it receives short taps on rows and option taps from the
     * empty-state widget.
     */
    private ViewFilesFragment.FileSelectionListener selectionListener;
    private ProgressCallbacks.ChangeListener callbacks;
    /**
     * LoaderManager id for this fragment's loader. It comes from IdGenerator on first creation and
     * is restored from saved state, so a recreated fragment reconnects to the same loader instead
     * of starting a new one.
     */
    private int loaderId;
    private String name;
    /**
     * Last sort index seen by sortByChanged; it starts at 0 and is compared with the preference on
     * each onResume.
     */
    private int sortBy;
    /**
     * Last sort order index seen by sortOrderChanged, kept separate from the inherited sortOrder
     * used for sorting.
     */
    private int sortOrder2;

    public static ViewFilesFragment newInstance(String name, Uri data, boolean openFileEnabled) {
        ViewFilesFragment fragment = new ViewFilesFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        args.putString("type", "*/*");
        args.putString("name", name);
        args.putBoolean("view_roots", openFileEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create a new ViewFilesFragment with named breadcrumbs.
     *
     * @param title of the location.
     * @param data to browse.
     * @param breadcrumbs uri for display.
     * @return the new fragment.
     */
    public static ViewFilesFragment newInstanceWithBreadcrumbs(String title, Uri data,
                                                               Uri breadcrumbs) {
        // Same argument keys as newInstance plus "breadcrumbs"; "view_roots" is fixed to false.
        Bundle args = new Bundle();
        args.putString("name", title);
        args.putParcelable("breadcrumbs", breadcrumbs);
        args.putParcelable("data", data);
        args.putString("type", "*/*");
        args.putBoolean("view_roots", false);
        final ViewFilesFragment fragment = new ViewFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assumes the id exists in the menu, since findItem returns null for an unknown id. The item
     * is made visible in every case and only its enabled state follows the flag.
     */
    private void updateMenuItem(Menu menu, int id, boolean enabled) {
        MenuItem item = menu.findItem(id);
        item.setEnabled(enabled);
        item.setVisible(true);
    }

    /**
     * An IntentIOException carries an Intent the user must complete; it is started with request
     * code 1025 and onActivityResult restarts the loader when it returns RESULT_OK. Other errors
     * become a short toast with the localized message, or toString() when that message is null.
     */
    private void handleException(Exception e) {
        if (e instanceof IntentIOException) {
            startActivityForResult(((IntentIOException) e).getIntent(), 1025);
        } else {
            String message = e.getLocalizedMessage();
            if (message == null) {
                message = e.toString();
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the file loader with the current arguments. With reload true, restartLoader throws
     * away any earlier result and loads again; with false, initLoader reuses an existing loader
     * for loaderId, so a recreated view gets the cached list. The progress view is only shown for
     * remote Uris and is hidden again in onLoadResult.
     */
    private void updateEmptyState(boolean reload) {
        if (isRemoteUri(dataUri)) {
            progressView.setVisibility(View.VISIBLE);
        }
        final Bundle args = getArguments();
        if (reload) {
            getLoaderManager().restartLoader(loaderId, args, this);
        } else {
            getLoaderManager().initLoader(loaderId, args, this);
        }
    }

    /**
     * Does Uri reference a location that is not on this device.
     * @param uri to test.
     * @return true if this Uri is remote.
     */
    private boolean isRemoteUri(final Uri uri) {
        final String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            final boolean proxy = uri.getQueryParameter("fs") != null
                    || (uri.getQueryParameter("u") != null);
            if (proxy) {
                return true;
            }
            return false;
        } else if (scheme.equals("android")) {
            return false;
        }
        return true;
    }

    /**
     * Swaps the list with the empty placeholder; onUpdateView inflates the placeholder only if the
     * empty container has no child yet.
     */
    private void updateEmptyView(boolean empty) {
        if (empty) {
            listView.setVisibility(View.GONE);
            onUpdateView();
        } else {
            listView.setVisibility(View.VISIBLE);
            hideEmptyView();
        }
    }

    /**
     * Opens the {@link TextEditorActivity} on the current folder to create a new file.
     */
    private void createNewFile() {
        // The editor gets the folder Uri as its data, not a file Uri.
        final Intent intent = new Intent(getContext(), TextEditorActivity.class);
        intent.setData(dataUri);
        startActivity(intent);
    }

    /**
     * The dialog's simple class name is used as the fragment tag.
     */
    private void createNewFolder() {
        final NewFolderDialog dialog = NewFolderDialog.newInstance(dataUri);
        dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
    }

    /**
     * The pending operation string from StorageRoots picks the dialog: "copy" opens
     * ConflictDialog, "move" opens MoveTaskDialog, both with the stored source Uris and this
     * folder as the target. Any other string does nothing. The option-menu paste item is only
     * enabled when that string is non-null, and this path leaves the pending operation in place,
     * unlike pasteSelected.
     */
    private void pasteFiles() {
        final String operation = StorageRoots.getRoot();
        switch (operation) {
            case "copy":
                ConflictDialog.newInstance(StorageRoots.getRoots(), dataUri).show(getFragmentManager(), null);
                break;
            case "move":
                MoveTaskDialog.newInstance(StorageRoots.getRoots(), dataUri).show(getFragmentManager(), null);
                break;
        }
    }

    /**
     * Copies the preference value into the cached field when they differ, so a second call returns
     * false until the preference changes again.
     */
    private boolean sortByChanged() {
        boolean sortChanged = false;
        final int sortBy = appState.getSortIndex();
        if (sortBy != this.sortBy) {
            this.sortBy = sortBy;
            sortChanged = true;
        }
        return sortChanged;
    }

    /**
     * Same compare-and-store as sortByChanged, applied to the inherited viewMode and the current
     * layout mode.
     */
    private boolean layoutChanged2() {
        boolean layoutChanged = false;
        final int layoutMode = getLayoutMode();
        if (layoutMode != this.viewMode) {
            this.viewMode = layoutMode;
            layoutChanged = true;
        }
        return layoutChanged;
    }

    /**
     * Same compare-and-store, against sortOrder2.
     */
    private boolean sortOrderChanged() {
        boolean sortChanged = false;
        final int sortOrder = appState.getSortOrderIndex();
        if (sortOrder != this.sortOrder2) {
            this.sortOrder2 = sortOrder;
            sortChanged = true;
        }
        return sortChanged;
    }

    /**
     * A "file" Uri needs storage permission and an "obex" Uri needs coarse location; every other
     * scheme keeps result 0, which equals PERMISSION_GRANTED, so the loader starts at once. When a
     * check returns PERMISSION_DENIED (-1) the loader waits for onRequestPermissionsResult.
     */
    private void requestPermissionsForScheme() {
        String scheme = dataUri.getScheme();
        int result = 0;
        switch (scheme) {
            case "file":
                result = checkStoragePermission();
                break;
            case "obex":
                result = checkLocationPermission();
                break;
        }
        if (result == 0 ) {
            updateEmptyState(false);
        }
    }

    /**
     * Below API 16 storage reads are treated as granted. Otherwise a missing permission is
     * requested with code 1 and the denied value is returned, so the caller does not start the
     * loader yet.
     */
    private int checkStoragePermission() {
        int permissionStorage;
        if (Build.VERSION.SDK_INT >= 16) {
            permissionStorage = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1);
            }
        } else {
            permissionStorage = PackageManager.PERMISSION_GRANTED;
        }
        return permissionStorage;
    }

    /**
     * When the system says a rationale should be shown, the popup is shown instead of the request,
     * and the request with code 2 is made later from onPopupItemSelected.
     */
    private int checkLocationPermission() {
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION)){
                showPermissionRationale();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        2);
            }
        }
        return permission;
    }

    /**
     * Show a popup with target request code 3. If the user
     * accepts clicking OK the system request permission dialog is shown.
     */
    private void showPermissionRationale() {
        // The target fragment is set with code 3, which onPopupItemSelected reads back to decide
        // which permission to request.
        final DialogFragment dialog =
                MessageDialog.newInstance(
                getString(R.string.bluetooth_access_coarse_location_title),
                getString(R.string.bluetooth_access_coarse_location_message));
        dialog.show(getFragmentManager(), null);
        dialog.setTargetFragment(this, 3);
    }

    /**
     * Builds a fresh Bundle holding only "data", "type" and refresh=true, so the stored arguments
     * stay without the refresh flag for later updateEmptyState calls. The flag makes
     * onCreateLoader turn on the swipe spinner.
     */
    private void reloadFiles() {
        Bundle origArgs = getArguments();
        final Bundle args = new Bundle();
        args.putParcelable("data", origArgs.getParcelable("data"));
        args.putString("type", origArgs.getString("type"));
        args.putBoolean("refresh", true);
        getLoaderManager().restartLoader(loaderId, args, this);
    }

    /**
     * Position is an adapter position, as used by the FileSelectionListener callbacks.
     */
    public FileEntry getItem2(int pos) {
        return adapter.getItem(pos);
    }

    /**
     * Rebuilds the adapter and the whole view after a layout mode change, refilling the adapter
     * from the already filtered items. The new view replaces the children of the existing root,
     * and the options menu is invalidated so the grid/list toggle shows the other choice. Nothing
     * happens when the fragment has no view.
     */
    @Override
    protected void recreateListView(Bundle savedInstanceState) {
        ViewGroup container = (ViewGroup) getView();
        if (container != null) {
            adapter =
                    new FileListFragment2.FileTileAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1);
            if (items != null) {
                adapter.addAll(items);
            }
            View newView = onCreateView(LayoutInflater.from(context), container, savedInstanceState);
            Log.d(TAG13, "showEmptyView onLayoutChanged " + newView);
            onViewCreated(newView, savedInstanceState);
            container.removeAllViews();
            container.addView(newView);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Keeps the unfiltered list in files so a later sort or preference change can re-filter
     * without reloading, and the filtered result in items for recreateListView. The error is read
     * after the list is shown, so a partial result stays visible under the toast. The loader must
     * be a FileListLoader because of the cast.
     */
    public void onLoadResult(Loader<List<FileEntry>> loader, List<FileEntry> data) {
        // FileSelectionFragment builds its own view without the swipe layout.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        this.files = data;
        items = filterAndSort(files);
        adapter.clear();
        adapter.addAll(items);
        progressView.setVisibility(View.GONE);
        updateEmptyView(adapter.getCount() == 0);
        final Exception e = ((FileListLoader)loader).getError();
        if (e != null) {
            handleException(e);
        }
    }

    /**
     * Remote server schemes share one computer icon, cloud schemes get their own, and any other
     * scheme keeps the layout's image; the 0.1 alpha is applied in every case.
     */
    @Override
    protected void setWatermark(final View rootView) {
        final ImageView watermark = (ImageView) rootView.findViewById(R.id.watermark);
        if (watermark != null) {
            String scheme = dataUri.getScheme();
            switch (scheme) {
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
                case "obex":
                    watermark.setImageResource(R.drawable.ic_phone_bluetooth);
                    break;
            }
            watermark.setAlpha(0.1f);
        }
    }

    /**
     * Code 3 is the location rationale from showPermissionRationale and requests location with
     * code 2; code 6 requests account access with code 5. onRequestPermissionsResult does not look
     * at these codes.
     */
    @Override
    public void onPopupItemSelected(MessageDialog dialog, int which) {
        int targetCode = dialog.getTargetRequestCode();
        switch (targetCode) {
            case 3:
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        2);
                break;
            case 6:
                requestPermissions(
                        new String[]{ Manifest.permission.GET_ACCOUNTS },
                        5);
                break;
        }
    }

    @Override
    public void onPopupItemSelected(EmptyStateView widget, int item) {
        // The option index is passed as if it were a list position.
        selectionListener.onFileActivated(this, item);
    }

    @Override
    public void onChange(Object source, int requestCode, Object result) {}

    /**
     * Inflates the placeholder with the given text only when the empty container is still empty;
     * if a placeholder already exists, resId is not applied.
     */
    protected void showEmptyView(int resId) {
        ViewGroup v =
                (ViewGroup) emptyView.findViewById(android.R.id.empty);
        if (v.getChildCount() == 0) {
            View empty = LayoutInflater.from(getContext())
                    .inflate(R.layout.view_empty, v, false);
            ((TextView) empty).setText(resId);
            v.setVisibility(View.VISIBLE);
            v.addView(empty);
        }
    }

    public Uri getBreadcrumbsUri() {
        return breadcrumbsUri;
    }

    @Override
    public String getTitle2() {
        return name;
    }

    @Override
    protected void onUpdateView() {
        // Unlike showEmptyView, the placeholder keeps the layout's own text.
        ViewGroup v =
                (ViewGroup) emptyView.findViewById(android.R.id.empty);
        if (v.getChildCount() == 0) {
            View empty = LayoutInflater.from(getContext())
                    .inflate(R.layout.view_empty, v, false);
            v.addView(empty);
            v.setVisibility(View.VISIBLE);
        }
    }

    public Uri getDataUri() {
        return dataUri;
    }

    /**
     * Lets onDestroy destroy the loader for loaderId.
     */
    public void markLoaderForRemoval() {
        loaderNeedsRemoval = true;
    }

    /**
     * 1024 is an account chooser result: the account name is saved under "account_name" and the
     * loader is restarted. Saving it also triggers onSharedPreferenceChanged, which re-sorts the
     * current list. 1025 is the result of an IntentIOException intent; a returned data Uri
     * replaces the "data" argument so the restarted loader reads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1024:
                if (resultCode == Activity.RESULT_OK) {
                    final String account = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    final SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit().putString("account_name", account).apply();
                    updateEmptyState(true);
                } else {
                    Log.w(TAG13, "User did not select account");
                }
                break;
            case 1025:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        getArguments().putParcelable("data", data.getData());
                    }
                    updateEmptyState(true);
                } else {
                    Log.w(TAG13, "User denied access");
                }
                break;
        }
    }

    /**
     * The host activity must implement both ProgressCallbacks.ChangeListener and
     * FileSelectionListener, or the casts throw ClassCastException. The context field set here is
     * used by onCreate.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        callbacks = (ProgressCallbacks.ChangeListener) getActivity();
        selectionListener = (ViewFilesFragment.FileSelectionListener) getActivity();
    }

    /**
     * The order is arguments, then view preferences and layout mode, then sort column and order,
     * then loader id, adapter and caches. The preference listener registered at the end is
     * unregistered in onDestroy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle extras = getArguments();
        if (extras != null) {
            name = extras.getString("name");
            dataUri = extras.getParcelable("data");
            breadcrumbsUri = extras.getParcelable("breadcrumbs");
            if (breadcrumbsUri == null) {
                breadcrumbsUri = dataUri;
            }
        }
        appState = new ViewPreferences(context);
        layoutPrefs = new FileListFragment2.LayoutPrefs();
        layoutPrefs.load();
        viewMode = getLayoutMode();
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing; "sort_by" overrides the value when
            // present.
            sortColumn = savedInstanceState.getInt("ARG_SORT_BY");
            if (savedInstanceState.containsKey("sort_by")) {
                sortColumn = savedInstanceState.getInt("sort_by");
            }
        } else {
            // Without saved state, a "sort_by" argument wins, else the preference default from
            // getSortField.
            if (extras.containsKey("sort_by")) {
                sortColumn = extras.getInt("sort_by");
            } else {
                sortColumn = getSortField();
            }
        }
        if (savedInstanceState != null) {
            // With saved state and no "sort_order" key, sortOrder keeps whatever value it already
            // had.
            if (savedInstanceState.containsKey("sort_order")) {
                sortOrder = savedInstanceState.getInt("sort_order");
            }
        } else {
            if (extras.containsKey("sort_order")) {
                sortOrder = extras.getInt("sort_order");
            } else {
                sortOrder= getSortMode();
            }
        }
        if (savedInstanceState != null) {
            // Restoring the id lets LoaderManager hand back the running or finished loader after
            // recreation.
            loaderId = savedInstanceState.getInt("loader_id");
        } else {
            loaderId = IdGenerator.nextId();
        }
        adapter = new FileListFragment2.FileTileAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        executor = new LifecycleTracker();
        // Thumbnail cache named "thumbs", allowed a quarter of the memory cache budget, shared
        // through the fragment manager.
        final ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(context, "thumbs");
        config.setMemoryCachePercent(0.25f);
        thumbnailCache = ImageCache.getInstance(getFragmentManager(), config);
        // Flushed in onPause and closed in onDestroy.
        bitmapCache = ConfigFragment.obtain(getFragmentManager()).getSettings();
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int loaderId, Bundle args) {
        // Only reloadFiles sets "refresh", so the spinner turns on just for user refreshes.
        if (args.getBoolean("refresh")) {
            swipeRefresh.setRefreshing(true);
        }
        return new FileListLoader(context, args);
    }

    /**
     * Layout 0 (list) reveals the grid toggle and layout 1 (grid) reveals the list toggle, so the
     * visible item always switches to the other layout; any other mode shows neither.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.files_options_menu, menu);
        final int layoutMode = getLayoutMode();
        switch (layoutMode) {
            case 0:
                MenuItem item = menu.findItem(R.id.menu_grid_layout);
                item.setVisible(true);
                break;
            case 1:
                menu.findItem(R.id.menu_list_layout).setVisible(true);
                break;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any mode other than 1 falls back to the list layout. In grid mode the column width comes
     * from the saved layout size. emptyView holds the inflated root, which contains both the list
     * and the empty container. The later findViewById sets listView for both layouts; the grid
     * case looks it up early only to size the columns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutMode = getLayoutMode();
        switch (layoutMode) {
            default:
            case 0:
                emptyView = inflater.inflate(R.layout.fragment_files_list, container, false);
                break;
            case 1:
                emptyView = inflater.inflate(R.layout.fragment_files_grid, container, false);
                listView = (AbsListView) emptyView.findViewById(android.R.id.list);
                final String size = layoutPrefs.getLayoutSize();
                applyGridColumnWidth((GridView) listView, size);
                break;
        }
        setWatermark(emptyView);
        FloatingActionButton fab = (FloatingActionButton) emptyView.findViewById(R.id.fab);
        // The floating button creates a folder, not a file.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewFolder();
            }
        });
        swipeRefresh = (SwipeRefreshLayout) emptyView.findViewById(R.id.swiperefresh);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reloadFiles();
                }
            });
        }
        listView = (AbsListView) emptyView.findViewById(android.R.id.list);
        // Multi-choice modal lets a long press start an action mode handled by
        // SelectionModeCallback, while a short tap still goes to onItemClick.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new ViewFilesFragment.SelectionModeCallback(this));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        return emptyView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(this);
        // Without markLoaderForRemoval the loader is left with LoaderManager.
        if (loaderNeedsRemoval) {
            getLoaderManager().destroyLoader(loaderId);
        }
        bitmapCache.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The host decides what a tap does, for example opening the file or folder.
        selectionListener.onFileSelected(this, pos);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The unchecked cast relies on this fragment only creating FileListLoader instances.
        onLoadResult(loader, (List<FileEntry>) data);
    }

    /**
     * The adapter is emptied because the loader's data is no longer valid.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.clear();
        // onUpdateView needs emptyView, so it only runs while the view exists.
        if (getView() != null) {
            onUpdateView();
        }
    }

    /**
     * Ids not handled here, and the default branch, fall through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_search:
                startActivity(new Intent(Intent.ACTION_SEARCH, dataUri, context, SearchActivity.class));
                ret = true;
                break;
            case R.id.menu_refresh:
                // The spinner is set before the reload because reloadFiles also asks for it
                // through onCreateLoader, which covers swipe and menu refresh the same way.
                swipeRefresh.setRefreshing(true);
                reloadFiles();
                ret = true;
                break;
            case R.id.menu_grid_layout:
                setGridLayout();
                ret = true;
                break;
            case R.id.menu_list_layout:
                setListLayout();
                ret = true;
                break;
            case R.id.menu_paste:
                pasteFiles();
                ret = true;
                break;
            case R.id.menu_new_file:
                createNewFile();
                ret = true;
                break;
            case R.id.menu_new_folder:
                createNewFolder();
                ret = true;
                break;
            case R.id.menu_save_bookmark:
                // Bookmarks this folder under its title; invalidating the menu lets
                // onPrepareOptionsMenu disable the bookmark item.
                FileStore.getInstance().addBookmark(name, dataUri);
                getActivity().invalidateOptionsMenu();
                Toast.makeText(context, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret ? ret : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pauses the task executor and writes cached bitmaps out.
        super.onPause();
        executor.pause();
        bitmapCache.flush();
    }

    /**
     * If writability cannot be read, the IOException leaves readOnly false and new folder stays
     * enabled. Paste is enabled whenever a copy or move is pending in StorageRoots.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean readOnly = false;
        try {
            readOnly = !FileSystemRegistry.getFileSystem().resolve(URI.create(dataUri.toString())).isWritable();
        } catch (IOException e) {}
        final FileStore fs = FileStore.getInstance();
        final boolean isBookmarked = fs.isBookmarked(dataUri);
        boolean pasteEnabled = StorageRoots.getRoot() != null;
        updateMenuItem(menu, R.id.menu_new_folder, !readOnly);
        updateMenuItem(menu, R.id.menu_save_bookmark, !isBookmarked);
        updateMenuItem(menu, R.id.menu_paste, pasteEnabled);
    }

    /**
     * Only the first result is checked and the request code is ignored, so storage, location and
     * account requests all end here. A grant starts the loader with initLoader; a denial, or an
     * empty result from a cancelled request, shows the empty placeholder.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                updateEmptyState(false);
            } else {
                updateEmptyView(true);
            }
        } else {
            updateEmptyView(true);
        }
    }

    /**
     * A layout change wins and rebuilds the whole view. Otherwise, once a list is loaded, a change
     * of sort field or order re-sorts in place. Because of the short-circuit, when the field
     * changed sortOrderChanged is not called, so its cache catches up on a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        layoutPrefs.reload();
        executor.resume();
        boolean changed = layoutChanged2();
        if (changed) {
            recreateListView(null);
        } else if (files != null) {
            changed = sortByChanged();
            if (!changed){
                changed = sortOrderChanged();
            }
            if (changed) {
                adapter.clear();
                adapter.addAll(filterAndSort(files));
            }
        }
    }

    /**
     * Only the loader id is added here; onCreate reads it back under "loader_id".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("loader_id", loaderId);
    }

    /**
     * Any preference key re-filters and re-sorts the loaded list; before the first load the
     * adapter is only emptied.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        adapter.clear();
        if (files != null) {
            adapter.addAll(filterAndSort(files));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the task executor along with the fragment.
        executor.stop();
    }

    /**
     * progressView must be found before requestPermissionsForScheme, since that call may start the
     * loader and show the progress view for remote Uris.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showLocationPopup(view, breadcrumbsUri);
        progressView = view.findViewById(android.R.id.progress);
        requestPermissionsForScheme();
    }

    /**
     * Implemented by the host activity; both methods receive adapter positions.
     */
    public interface FileSelectionListener {

        void onFileSelected(ViewFilesFragment frag, int pos);

        void onFileActivated(ViewFilesFragment frag, int pos);
    }

    /**
     * Action-mode callback for the multi-selection. Counters change by one on every check or
     * uncheck, and the enabled state of each action item is recomputed from them.
     * onCreateActionMode resets the total and the list and updateSelectionFlags resets the
     * per-type counts, so every new action mode starts from zero.
     */
    private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
        private Fragment host;
        private Menu actionMenu;
        private MenuItem pasteItem;
        /**
         * Whether the browsed folder is not writable, read once per action mode.
         */
        private boolean isReadOnly;
        private boolean isRemote;
        /**
         * Whether the most recently toggled entry is not writable; it reflects that one entry, not
         * the whole selection.
         */
        private boolean selectedReadOnly;
        private FragmentManager fragmentManager;
        private int selectedTotal = 0;
        private int folderCount;
        private int fileCount;
        private int zipCount;
        private int gzCount;
        private int aesCount;
        /**
         * Snapshots of the checked entries in the order they were checked; unchecking removes the
         * matching snapshot.
         */
        private List<com.brabevo.ubiquity.storage.FileEntry> selectedItems;

        /**
         * The fragment manager is taken once here and used for every dialog the callback shows.
         */
        public SelectionModeCallback(Fragment host) {
            this.host = host;
            fragmentManager = host.getFragmentManager();
        }

        /**
         * Uri of the first selected file.
         *
         * @return Uri of the first selected file.
         */
        private Uri firstSelectedUri() {
            // First in check order, which can differ from firstSelectedItem, which returns the
            // lowest checked list position.
            return Uri.parse(selectedItems.get(0).getUri().toString());
        }

        /**
         * Uri's of the selected files.
         *
         * @return Array of selected file Uri's.
         */
        private Uri[] selectedUris() {
            // One Uri per selected snapshot, in check order.
            final Uri[] ret = new Uri[selectedItems.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = Uri.parse(selectedItems.get(i).getUri().toString());
            }
            return ret;
        }

        /**
         * First checked FileEntry in the list.
         *
         * @return First checked FileEntry in the list.
         */
        private FileEntry firstSelectedItem() {
            // SparseBooleanArray keeps its keys in ascending order, so this is the lowest checked
            // position. An unchecked row stays in it with the value false.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            // Example: checked {2:false, 5:true, 7:true} gives indexOfValue(true) = 1 and keyAt(1)
            // = 5, so row 5 is returned.
            final int position = checked.keyAt(checked.indexOfValue(true));
            return adapter.getItem(position);
        }

        /**
         * Only "file" and "android" count as local here, without the query-parameter test in
         * isRemoteUri. If writability cannot be read, the folder counts as writable. selectedTotal
         * is not reset here but in onCreateActionMode.
         */
        private void updateSelectionFlags() {
            final String scheme = dataUri.getScheme();
            switch (scheme) {
                case "file":
                case "android":
                    isRemote = false;
                    break;
                default:
                    isRemote = true;
                    break;
            }
            try {
                isReadOnly = FileSystemRegistry.getFileSystem().resolve(URI.create(dataUri.toString())).isWritable() ? false : true;
            } catch (IOException e) {
                isReadOnly = false;
            }
            folderCount = 0;
            fileCount = 0;
            zipCount = 0;
            gzCount = 0;
            aesCount = 0;
        }

        /**
         * Only visible rows have child views, so a position off screen gives null and is skipped.
         * Only CardView rows are recoloured.
         */
        private void setItemHighlight(int item, boolean checked) {
            // Offset item position with first visible position
            int position = item - listView.getFirstVisiblePosition();
            final View v = listView.getChildAt(position);
            if (v != null) {
                if (v instanceof CardView) {
                    CardView card = (CardView) v;
                    int color = checked ? R.color.selected_item_background : R.color.cardview_light_background;
                    card.setCardBackgroundColor(ContextCompat.getColor(getContext(), color));
                }
            }
        }

        /**
         * Called after every check change so the enabled states follow the counters.
         */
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

        /**
         * Adds or subtracts one from the total, the folder or file count and at most one extension
         * count. Example: checking "a.zip" gives total 1, fileCount 1, zipCount 1; unchecking it
         * brings all three back to 0.
         */
        private void updateSelection(FileEntry item, boolean checked) {
            int increment = checked ? 1 : -1;
            selectedTotal += increment;
            try {
                selectedReadOnly = !item.file.isWritable();
            } catch (IOException e) {
                selectedReadOnly =  false;
            }
            boolean selectedWritable = false;
            try {
                selectedWritable = item.file.isWritable();
            } catch (IOException e) {}
            if (checked) {
                selectedItems.add(new com.brabevo.ubiquity.storage.FileEntry(item.getName(),
                        item.directory, selectedWritable, URI.create(item.uriString)));
            } else {
                // A new FileEntry is built from the same fields used when it was added.
                // List.remove(Object) removes the first element equal to it.
                selectedItems.remove(new com.brabevo.ubiquity.storage.FileEntry(item.getName(),
                        item.directory, selectedWritable, URI.create(item.uriString)));
            }
            if (item.directory) {
                folderCount += increment;
            } else {
                fileCount += increment;
            }
            String ext = MimeTypes.getExtension(item.getName());
            if (ext != null) {
                // The extension string is compared exactly as MimeTypes returns it.
                switch (ext) {
                    case "gz":
                        gzCount += increment;
                        break;
                    case "aes":
                        aesCount += increment;
                        break;
                    case "zip":
                        zipCount += increment;
                }
            }
        }

        /**
         * Centered short toast asking for a target folder; the pending operation is already stored
         * when it shows.
         */
        private void showTargetToast(String operation) {
            Toast toast = Toast.makeText(context, R.string.select_target_folder, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        /**
         * Sharing is allowed from Dropbox, Google Drive and OneDrive, and for local files when
         * no folder is selected.
         * @return true if the selection can be shared.
         */
        private boolean canShare() {
            boolean result;
            switch (dataUri.getScheme()) {
                case "dropbox":
                case "drive":
                case "onedrive":
                    result = true;
                    break;
                case "file":
                    // Local sharing needs every selected entry to be a file. Example: two files
                    // and a folder give total 3 against fileCount 2, so false.
                    if (selectedTotal == fileCount) {
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        private boolean canMove() {
            return !isReadOnly;
        }

        private boolean canDelete() {
            return !isReadOnly;
        }

        /**
         * Allows zero or one entry in a writable folder.
         */
        private boolean canRename() {
            return !isReadOnly ? (selectedTotal <= 1) : false;
        }

        /**
         * A pending operation, at most one entry and at least one folder together mean exactly one
         * folder is selected, and it must be writable to receive the paste.
         */
        private boolean canPaste() {
            return StorageRoots.getRoot() != null && selectedTotal <= 1 && folderCount != 0 ?
                    !selectedReadOnly : false;
        }

        private boolean canShowProperties() {
            return selectedTotal == 1;
        }

        /**
         * Only a single zip file selected alone turns zip off in a local writable folder. Example:
         * "a.zip" alone gives folders 0, files 1, zips 1, so false; adding "b.txt" makes files 2,
         * so true.
         */
        private boolean canZip() {
            boolean result;
            if (isRemote) {
                 result = false;
            } else if (isReadOnly) {
                result = false;
            } else if (folderCount < 1 && fileCount <= 1 && zipCount == 1){
                result = false;
            } else {
                result = true;
            }
            return result;
        }

        /**
         * Local, writable, at most one entry, and that entry must be a zip.
         */
        private boolean canUnzip() {
            return  !isRemote && !isReadOnly && selectedTotal <= 1 ? (zipCount != 0) : false;
        }

        /**
         * Needs a folder or at least one file that is not .gz. Example: two .gz files give 2 - 2 =
         * 0, so false; adding a .txt gives 3 - 2 = 1, so true.
         */
        private boolean canCompress() {
            boolean result;
            if (isReadOnly) {
                result = false;
            } else if (folderCount > 0 || (fileCount - gzCount) != 0) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Offered for any folder or any .gz file in a writable folder.
         */
        private boolean canUncompress() {
            boolean result;
            if (isReadOnly) {
                result = false;
            } else if (folderCount> 0  || gzCount != 0){
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Same rule as canCompress with .aes in place of .gz.
         */
        private boolean canEncrypt() {
            boolean result;
            if (isReadOnly) {
                result = false;
            } else if (folderCount > 0 || (fileCount - aesCount) != 0) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Same rule as canUncompress with .aes in place of .gz.
         */
        private boolean canDecrypt() {
            boolean result;
            if (isReadOnly) {
                result = false;
            } else if (folderCount> 0 || aesCount != 0){
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * The scheme of the first checked entry decides: local files may always be moved, others
         * only when FileManager allows updates. The move is only recorded; the transfer starts
         * from a later paste.
         */
        private void moveSelected() {
            final Uri[] uris = selectedUris();
            final String targetScheme = uris[0].getScheme();
            if (targetScheme.equals("file") || FileManager.getInstance().canUpdateFiles()) {
                StorageRoots.setRoot("move", uris);
                showTargetToast("move");
            } else {
                Toast.makeText(context,
                        "Settings do not allow transfer of files when Wi-Fi isn't available",
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Records the selection as a pending copy without any network check; the copy runs on a
         * later paste.
         */
        private void copySelected() {
            Log.d(TAG13, "onActionCopy " + System.currentTimeMillis());
            final Uri[] uris = selectedUris();
            final String targetScheme = uris[0].getScheme();
            StorageRoots.setRoot("copy", uris);
            showTargetToast("copy");
            Log.d(TAG13, "Copied " + System.currentTimeMillis());
        }

        /**
         * canPaste allows this only when one folder is selected, so the first selected Uri is that
         * folder. The pending operation is cleared after the dialog is shown, so the paste items
         * turn off until a new copy or move.
         */
        private void pasteSelected() {
            Uri target = firstSelectedUri();
            final String operation = StorageRoots.getRoot();
            switch (operation) {
                case "copy":
                    ConflictDialog.newInstance(StorageRoots.getRoots(), target).show(fragmentManager, null);
                    break;
                case "move":
                    MoveTaskDialog.newInstance(StorageRoots.getRoots(), target).show(fragmentManager, null);
                    break;
            }
            StorageRoots.setRoot(null, null);
        }

        /**
         * The dialog receives every selected Uri.
         */
        private void deleteSelected() {
            final DeleteDialog dialog = DeleteDialog.newInstance(selectedUris());
            dialog.show(fragmentManager, null);
        }

        /**
         * Uses the lowest checked list position and that entry's own Uri and name.
         */
        private void renameSelected() {
            final FileEntry item = firstSelectedItem();
            final String name = item.name;
            final RenameDialog dialog = RenameDialog.newInstance(Uri.parse(item.uriString), name);
            dialog.show(fragmentManager, null);
        }

        /**
         * Shows properties for the first checked entry; canShowProperties allows exactly one.
         */
        private void showPropertiesOfSelected() {
            final FilePropertiesDialog dialog = FilePropertiesDialog.newInstance(firstSelectedUri());
            dialog.show(fragmentManager, null);
        }

        /**
         * Any exception from the helper is shown as a toast with its toString text.
         */
        private void shareSelected() {
            Context context = host.getContext();
            try {
                final ShareHelper helper = new ShareHelper(context);
                helper.share(selectedUris());
            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Each of the dialog helpers below hands the selected Uris, or the first one, to a dialog
         * that does the work.
         */
        private void compressSelected() {
            CompressDialog dialog = CompressDialog.newInstance(selectedUris());
            dialog.show(fragmentManager , null);
        }

        private void uncompressSelected() {
            final UncompressDialog dialog = UncompressDialog.newInstance(selectedUris());
            dialog.show(fragmentManager, null);
        }

        private void encryptSelected() {
            EncryptDialog dialog = EncryptDialog.newInstance(selectedUris());
            dialog.show(fragmentManager , null);
        }

        private void decryptSelected() {
            DecryptDialog dialog = DecryptDialog.newInstance(selectedUris());
            dialog.show(fragmentManager , null);
        }

        private void zipSelected() {
            final ZipRequestTask task = ZipRequestTask.newInstance(selectedUris());
            task.show(fragmentManager, null);
        }

        private void unzipSelected() {
            UnzipDialog dialog = UnzipDialog.newInstance(firstSelectedUri());
            dialog.show(fragmentManager, null);
        }

        /**
         * Every tap first logs a "select_content" event with the item title. A handled item
         * finishes the action mode, which calls onDestroyActionMode to clear the row highlights.
         */
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            boolean itemHandled;
            Bundle bundle = new Bundle();
            bundle.putString("item_id", item.getTitle().toString());
            bundle.putString("content_type", "actionItemClicked");
            ViewFilesActivity.analytics.logEvent("select_content", bundle);
            switch (item.getItemId()) {
                case R.id.menu_paste:
                    pasteSelected();
                    itemHandled = true;
                    break;
                case R.id.action_share:
                    shareSelected();
                    itemHandled = true;
                    break;
                case R.id.action_delete:
                    deleteSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_copy:
                    copySelected();
                    itemHandled = true;
                    break;
                case R.id.menu_move:
                    moveSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_rename:
                    renameSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_properties:
                    showPropertiesOfSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_zip:
                    zipSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_unzip:
                    unzipSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_compress:
                    compressSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_uncompress:
                    uncompressSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_encrypt:
                    encryptSelected();
                    itemHandled = true;
                    break;
                case R.id.menu_decrypt:
                    decryptSelected();
                    itemHandled = true;
                    break;
                default:
                    itemHandled = false;
                    break;
            }
            if (itemHandled) {
                actionMode.finish();
            }
            return itemHandled;
        }

        /**
         * Resets the total and the snapshot list for a new selection. The paste item goes to the
         * overflow and is disabled when no sources are pending; returning true starts the mode.
         */
        @Override
        @TargetApi(14)
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectedTotal = 0;
            selectedItems = new ArrayList<>();
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_files_context1, menu);
            actionMenu = menu;
            pasteItem = menu.findItem(R.id.menu_paste);
            if (pasteItem != null) {
                pasteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                if (StorageRoots.getRoots() == null) {
                    pasteItem.setEnabled(false);
                }
            }
            updateSelectionFlags();
            return true;
        }

        /**
         * The checked array can hold rows already unchecked with the value false; all of them are
         * unhighlighted, which has no effect on rows already plain.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            SparseBooleanArray items = listView.getCheckedItemPositions();
            for (int i = 0; i < items.size(); i++) {
                setItemHighlight(items.keyAt(i), false);
            }
        }

        /**
         * Counters are updated first so the title count and the menu states below use the new
         * totals.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int pos, long id, boolean checked) {
            updateSelection(adapter.getItem(pos), checked);
            mode.setTitle(getResources().getString(R.string.selected, selectedTotal));
            setItemHighlight(pos, checked);
            updateMenuItems(actionMenu);
        }

        /**
         * Returning false tells the framework the menu was not changed here; item states are set
         * in onItemCheckedStateChanged instead.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }
}
