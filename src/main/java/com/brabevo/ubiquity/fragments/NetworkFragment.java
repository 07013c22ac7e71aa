/*
 * Shows the saved ftp, ftps, sftp, smb and dlna accounts from AccountDb as list or grid tiles and
 * lets the user add, edit and remove them. A NetworkLoader, keyed by an id kept across recreation,
 * reads and sorts the accounts off the main thread and hands them to onLoadFinished, which passes
 * them through filterAndSort into the NetworkItemAdapter and toggles the empty state. The loader
 * reloads when the account store notifies its observer, and the fragment restarts it when an add
 * (request 1) or edit (request 2) screen returns RESULT_OK. A multi-choice action mode edits the
 * first checked account or removes all checked ones.
 */
package com.brabevo.ubiquity.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.AddNetworkStorageActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.util.FileColors;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.util.FormatUtils;
import com.brabevo.util.IdGenerator;
import com.brabevo.vfs.provider.dlna.DlnaAccountBundler;
import com.brabevo.vfs.provider.ftp.FtpIntents;
import com.brabevo.vfs.provider.ftps.AuthenticatorIntents;
import com.brabevo.vfs.provider.smb.AccountIntentFactory;
import com.brabevo.vfs.provider.smb.SmbAuthenticatorActivity2;
import com.brabevo.vfs.provider.sftp.IntentFactory;
import com.brabevo.widget.EmptyStateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished and onLoaderReset receive plain Object and
 * Loader values and cast them to the List<FileEntry> the loader produces.
 */
public class NetworkFragment extends FileListFragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemLongClickListener {

    public static final String TAG = NetworkFragment.class.getSimpleName();
    /**
     * Saved under "loaderId" by onSaveInstanceState; every initLoader and restartLoader call in
     * this class passes it.
     */
    private int loaderId;
    /**
     * Set when the tile size changes while the fragment is not resumed; onResume then rebuilds the
     * adapter once and clears it.
     */
    private boolean pendingReload = false;

    /**
     * Stores the name and uri under "name" and "data"; these arguments are what the loader calls
     * pass along as args.
     */
    public static NetworkFragment newInstance(String name, Uri uri, boolean b) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putParcelable("data", uri);

        final NetworkFragment fragment = new NetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the list and fills the placeholder through onUpdateView when nothing is shown;
     * otherwise shows the list and hides the placeholder. Called after each load with the
     * adapter's count compared to zero.
     */
    private void updateEmptyState(boolean empty) {
        if (empty) {
            listView.setVisibility(View.GONE);
            onUpdateView();
        } else {
            listView.setVisibility(View.VISIBLE);
            hideEmptyView();
        }
    }

    /**
     * Rebuilds the adapter from the current items so a new tile size takes effect: the grid column
     * width is reapplied first, and the fresh NetworkItemAdapter reads layout.size from
     * preferences when constructed. Null items leaves the new adapter empty.
     */
    private void setupAdapter(String itemLayoutSize) {
        if (listView instanceof GridView) {
            GridView gridView = (GridView) listView;
            applyGridColumnWidth(gridView, itemLayoutSize);
        }

        this.adapter = new NetworkItemAdapter(context,
                android.R.layout.simple_list_item_1, android.R.id.text1);

        if (items != null) {
            this.adapter.addAll(items);
        }
        listView.setAdapter(adapter);
    }

    private void openAddStorage() {
        startActivity(new Intent(getContext(), AddNetworkStorageActivity.class));
    }

    /**
     * Each add method launches its protocol's account screen with request code 1, so
     * onActivityResult reloads on RESULT_OK and the new account appears. The ftp, ftps and sftp
     * helpers return a Bundle carrying the Intent under "intent".
     */
    private void addFtpAccount() {
        Log.d(TAG, "onActionAddFTP()");
        FtpIntents ftpIntents = new FtpIntents(getContext());
        Bundle args = ftpIntents.addAccountBundle();
        Intent intent = args.getParcelable("intent");
        startActivityForResult(intent, 1);
    }

    private void addFtpsAccount() {
        Log.d(TAG, "onActionAddFTPS()");
        AuthenticatorIntents intents = new AuthenticatorIntents(getContext());
        Bundle args = intents.newAddBundle();
        Intent intent = args.getParcelable("intent");
        startActivityForResult(intent, 1);
    }

    private void addSftpAccount() {
        Log.d(TAG, "onActionAddSFTP()");
        IntentFactory intentFactory = new IntentFactory(getContext());
        Bundle args = intentFactory.addAccountArgs();
        Intent intent = args.getParcelable("intent");
        startActivityForResult(intent, 1);
    }

    private void addSmbAccount() {
        Log.d(TAG, "onActionAddWindowsServer()");
        // SMB builds its intent directly with the action "add" instead of reading one from a
        // helper bundle.
        Intent intent = new Intent(getContext(), SmbAuthenticatorActivity2.class);
        intent.setAction("add");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void recreateListView(Bundle savedInstanceState) {
        rebuildView();
    }

    /**
     * Keeps the loader's list in files and the result of filterAndSort in items; the adapter shows
     * items, so the empty check uses the count left after filterAndSort, not the raw account
     * count.
     */
    public void showLoadedItems(Loader<List<FileEntry>> loader, List<FileEntry> items) {
        Log.d(TAG, "onLoadFinished(" + loader + "," + items + ")");
        this.files = items;
        this.items = filterAndSort(this.files);
        this.adapter.clear();
        this.adapter.addAll(this.items);
        updateEmptyState(this.adapter.getCount() == 0);
    }

    @Override
    protected void setWatermark(View view) {
        ImageView image = (ImageView) view.findViewById(R.id.watermark);
        if (image != null) {
            image.setImageResource(R.drawable.ic_computer);
        }
    }

    @Override
    protected void onLayoutSizeChanged(String itemLayoutSize) {
        pendingReload = true;
        if (isResumed()) {
            setupAdapter(itemLayoutSize);
            pendingReload = false;
        }
    }

    /**
     * Clears the current root and nests a freshly inflated layout inside it, running onViewCreated
     * by hand with null state because this inflation bypasses the framework's view lifecycle.
     * onCreateView attaches the old adapter, which is then replaced by a new one filled from
     * items. Does nothing when there is no view.
     */
    protected void rebuildView() {
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            parent.removeAllViews();
            View newView = onCreateView(LayoutInflater.from(this.context), parent, null);
            onViewCreated(newView, null);
            parent.addView(newView);
            this.adapter = new NetworkItemAdapter(this.context,
                    android.R.layout.simple_list_item_1, android.R.id.text1);
            if (this.items != null) {
                this.adapter.addAll(this.items);
            }
            this.listView.setAdapter(this.adapter);
        }
    }

    @Override
    protected void onUpdateView() {
        showEmptyView(R.string.network_title,
                R.string.network_description, R.drawable.ic_computer_white_24dp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from the add screens and 2 from editAccount; both reload on RESULT_OK
        // and ignore other results. Restarting replaces the loader, whose new instance has no
        // cached list and so reads the account store again.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    getLoaderManager().restartLoader(this.loaderId, getArguments(), this);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    getLoaderManager().restartLoader(this.loaderId, getArguments(), this);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is taken once and kept across recreation, and reused for every later reload, so
        // results always return to the same loader.
        if (savedInstanceState != null && savedInstanceState.containsKey("loaderId")) {
            this.loaderId = savedInstanceState.getInt("loaderId");
        } else {
            this.loaderId = IdGenerator.nextId();
        }
        // onCreateView attaches this adapter to the list, so it must exist before the view is
        // built.
        this.adapter = new NetworkItemAdapter(this.context,
                android.R.layout.simple_list_item_1, android.R.id.text1);

        // initLoader reuses a loader the LoaderManager already holds for this id, else calls
        // onCreateLoader; the second call in onViewCreated therefore reuses it rather than
        // creating another.
        getLoaderManager().initLoader(this.loaderId, getArguments(), this);
    }

    /**
     * Loads the account tiles in the background, caches the last list, and re-delivers it on start
     * without reloading unless the content changed or nothing is cached. It registers a
     * DataSetObserver on AccountDb at start and drops it on reset, turning store changes into
     * onContentChanged reloads.
     */
    private static class NetworkLoader extends AsyncTaskLoader implements ProgressCallbacks.ChangeListener {
        /**
         * Null means nothing loaded yet, which forces a load in onStartLoading; cleared on reset.
         */
        private List<FileEntry> cachedResult = null;
        private Uri dlnaRootUri = Uri.parse("dlna:///");
        private DataSetObserver observer;
        private AccountDb accountStore;

        public NetworkLoader(Context context) {
            super(context);
            this.accountStore = AccountDb.getInstance(context);
        }

        private Uri buildUri(Account2 account, Bundle userdata) {
            String result;
            if (userdata.containsKey("home")) {
                result = userdata.getString("home");
            } else {
                result = "/";
            }

            if (!result.endsWith("/")) {
                result += "/";
            }

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(account.type);
            builder.encodedAuthority(account.name);
            builder.path(result);

            return builder.build();
        }

        /**
         * Appends one directory entry per account, type by type in ftp, ftps, sftp, smb, dlna
         * order; loadAccounts re-sorts the result, so that order does not reach the screen. Titles
         * come from the "name" user data and each URI from buildUri.
         */
        private void addAccountItems(List<FileEntry> entries) {
            Account2[] accounts = this.accountStore.getAccounts("ftp");
            for (Account2 account : accounts) {
                Bundle userData = this.accountStore.getUserData(account);
                Uri uri = buildUri(account, userData);
                entries.add(new FileEntry(userData.getString("name"), true, uri.toString()));
            }

            accounts = this.accountStore.getAccounts("ftps");
            for (Account2 account : accounts) {
                Bundle userData = this.accountStore.getUserData(account);
                Uri uri = buildUri(account, userData);
                entries.add(new FileEntry(userData.getString("name"), true, uri.toString()));
            }

            accounts = this.accountStore.getAccounts("sftp");
            for (Account2 account : accounts) {
                Bundle userData = this.accountStore.getUserData(account);
                Uri uri = buildUri(account, userData);
                entries.add(new FileEntry(userData.getString("name"), true, uri.toString()));
            }

            accounts = this.accountStore.getAccounts("smb");
            for (Account2 account : accounts) {
                Bundle userData = this.accountStore.getUserData(account);
                String name = userData.getString("name");
                Uri uri = buildUri(account, userData);
                entries.add(new FileEntry(name, true, uri.toString()));
            }

            accounts = this.accountStore.getAccounts("dlna");
            for (Account2 account : accounts) {
                Bundle userData = this.accountStore.getUserData(account);
                String name = userData.getString("name");
                Uri uri = buildUri(account, userData);
                entries.add(new FileEntry(name, true, uri.toString()));
            }
        }

        public List<FileEntry> loadAccounts() {
            Log.d(TAG, "loadInBackground()");
            List<FileEntry> result = new ArrayList<>();

            addAccountItems(result);

            Collections.sort(result, new Comparator() {
                public int compareEntries(FileEntry a, FileEntry b) {
                    int result = a.name.compareTo(b.name);
                    if (result == 0) {
                        result = a.getUri().toString().compareTo(b.getUri().toString());
                    }
                    return result;
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareEntries((FileEntry) a, (FileEntry) b);
                }
            });

            return result;
        }

        /**
         * Change events from ProgressCallbacks also mark the content changed, which reloads at
         * once if started or flags a reload for the next start.
         */
        @Override
        public void onChange(Object id, int code, Object data) {
            Log.d(TAG, "eventUpdate(" + id + "," + code + "," + data + ") " + dlnaRootUri);
            onContentChanged();
        }

        /**
         * Caches the list even while stopped so onStartLoading can deliver it later; after a reset
         * the result is dropped. Only a started loader passes it on to the callbacks.
         */
        public void deliverList(List<FileEntry> entries) {
            Log.d(TAG, "deliverResult(" + entries + ")");
            if (!isReset()) {
                cachedResult = entries;
                if (isStarted()) {
                    super.deliverResult(entries);
                }
            }
        }

        @Override
        public void deliverResult(Object data) {
            // Routes the raw override to the typed version so every delivery goes through the
            // cache.
            deliverList((List<FileEntry>) data);
        }

        @Override
        public Object loadInBackground() {
            return loadAccounts();
        }

        /**
         * Cancels any load, forgets the cache and unregisters the store observer, so a later start
         * registers a new observer and reloads from scratch.
         */
        @Override
        protected void onReset() {
            Log.d(TAG, "onReset()");

            onStopLoading();

            cachedResult = null;
            if (observer != null) {
                this.accountStore.unregisterObserver(observer);
                observer = null;
            }
        }

        /**
         * Delivers the cache first for an immediate display, then reloads if the content changed
         * while stopped or nothing is cached; takeContentChanged also clears that flag.
         */
        @Override
        protected void onStartLoading() {
            Log.d(TAG, "onStartLoading()");

            if (cachedResult != null) {
                deliverList(cachedResult);
            }

            boolean changed = takeContentChanged();
            if (changed || cachedResult == null) {
                forceLoad();
            }

            // The null check keeps one observer per start and reset cycle, so restarting after a
            // stop does not register a second one.
            if (observer == null) {
                observer = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        onContentChanged();
                    }
                };
                this.accountStore.registerObserver(this.observer);
            }
        }

        /**
         * Cancels an in-flight load; the cache and observer stay, so changes while stopped are
         * flagged by onContentChanged and picked up on the next start.
         */
        @Override
        protected void onStopLoading() {
            Log.d(TAG, "onStopLoading()");
            cancelLoad();
        }
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader(" + id + "," + args + ")");
        return new NetworkLoader(this.context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.network_options_menu, menu);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String layoutMode = prefs.getString("layout", "grid");

        if (layoutMode.equals("listFiles")) {
            MenuItem item = menu.findItem(R.id.menu_grid_layout);
            item.setVisible(true);
        } else if (layoutMode.equals("grid")) {
            MenuItem item = menu.findItem(R.id.menu_list_layout);
            item.setVisible(true);
        }
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        switch (appState.getLayoutIndex()) {
            case 0:
                emptyView = inflater.inflate(R.layout.fragment_files_list, container, false);
                break;
            case 1:
                emptyView = inflater.inflate(R.layout.fragment_files_grid, container, false);
                String itemLayoutSize = layoutPrefs.getLayoutSize();
                this.listView = (AbsListView) emptyView.findViewById(android.R.id.list);
                applyGridColumnWidth((GridView) this.listView, itemLayoutSize);
                break;
            default:
                emptyView = inflater.inflate(R.layout.fragment_files_list, container, false);
                break;
        }

        setWatermark(emptyView);

        FloatingActionButton mFab = (FloatingActionButton) emptyView.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkFragment.this.openAddStorage();
            }
        });

        View swipeRefresh = emptyView.findViewById(R.id.swiperefresh);
        // Pull-to-refresh is turned off; reloads come from the loader's observer and from activity
        // results instead.
        swipeRefresh.setEnabled(false);

        this.listView = (AbsListView) emptyView.findViewById(android.R.id.list);
        // Modal multiple choice makes a long press open the ActionModeCallback menu and track
        // checked rows.
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.listView.setMultiChoiceModeListener(new ActionModeCallback());
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(this.adapter);

        return emptyView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        FileEntry item = (FileEntry) parent.getAdapter().getItem(position);

        Bundle params = new Bundle();
        params.putString("content_type", "networkItemClick");
        params.putString("item_id", item.getUri().getScheme());
        ViewFilesActivity.analytics.logEvent("select_content", params);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return false;
    }

    @Override
    public void onLoadFinished(Loader loader, Object results) {
        showLoadedItems(loader, (List<FileEntry>) results);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onLoaderReset(" + loader + ")");
        this.adapter.clear();
        if (getView() != null) {
            View view = getView().findViewById(android.R.id.empty);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case R.id.menu_add_sftp:
                addSftpAccount();
                b = true;
                break;

            case R.id.menu_add_smb:
                addSmbAccount();
                b = true;
                break;

            case R.id.menu_add_ftp:
                addFtpAccount();
                b = true;
                break;

            case R.id.menu_add_ftps:
                addFtpsAccount();
                b = true;
                break;

            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.pendingReload) {
            setupAdapter(layoutPrefs.getLayoutSize());
            this.pendingReload = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("loaderId", this.loaderId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyStateView emptyStateView = new EmptyStateView(view.getContext(), view);
        emptyStateView.setIcon(R.drawable.ic_computer);
        emptyStateView.setUri(Uri.parse("file:/" + "Network storage"));

        getLoaderManager().initLoader(this.loaderId, getArguments(), this);
    }

    /**
     * Renders each account as a tile with a tinted computer icon, the display name, the URI
     * authority as subtitle and the scheme as a badge. The tile layout comes from viewMode and the
     * layout.size preference and is re-read on every notifyDataSetChanged.
     */
    private class NetworkItemAdapter extends ArrayAdapter<FileEntry> {
        private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        private String layoutSize = prefs.getString("layout.size", "medium");
        /**
         * Field initializers run in declaration order, so prefs and layoutSize are already set
         * when this line reads them.
         */
        private int tileLayoutRes = tileLayoutFor(viewMode, this.layoutSize);
        private FileColors thumbnailHelper = new FileColors(context);

        private class TileViewHolder {
            public FileEntry item;
            public View root;
            public ImageView icon;
            public TextView subtitle;
            public TextView title;
            public TextView sizeText;

            public TileViewHolder(View itemView) {
                this.root = itemView;
                this.icon = (ImageView) itemView.findViewById(R.id.image);
                this.title = (TextView) itemView.findViewById(R.id.text1);
                this.subtitle = (TextView) itemView.findViewById(R.id.text2);
                this.sizeText = (TextView) itemView.findViewById(R.id.size);
            }
        }

        public NetworkItemAdapter(Context context, int resourceId, int textViewResourceId) {
            super(context, resourceId, textViewResourceId);
        }

        /**
         * Mode 0 maps small and large to list tiles and anything else to list_tile_medium; mode 1
         * maps to the grid tile of that size, medium for unknown sizes; any other mode keeps
         * list_tile_medium. For example (1, "huge") gives grid_tile_medium.
         */
        private int tileLayoutFor(int viewMode, String layoutSize) {
            int tileLayoutRes = R.layout.list_tile_medium;
            switch (viewMode) {
                case 0:
                    switch (layoutSize) {
                        case "small":
                            tileLayoutRes = R.layout.list_tile_small;
                            break;
                        case "large":
                            tileLayoutRes = R.layout.list_tile_large;
                            break;
                        case "medium":
                            break;
                    }
                    break;

                case 1:
                    switch (layoutSize) {
                        case "small":
                            tileLayoutRes = R.layout.grid_tile_small;
                            break;
                        case "medium":
                            tileLayoutRes = R.layout.grid_tile_medium;
                            break;
                        case "large":
                            tileLayoutRes = R.layout.grid_tile_large;
                            break;
                        default:
                            tileLayoutRes = R.layout.grid_tile_medium;
                    }
                    break;
            }
            return tileLayoutRes;
        }

        /**
         * Every entry gets the computer icon whatever its type; the tint set in bindIcon is what
         * varies.
         */
        private int iconFor(FileEntry item) {
            int result;
            result = R.drawable.ic_computer;
            return result;
        }

        /**
         * Inflates the current tile layout, nests grid_thumbnail2 in its image frame, and stores a
         * TileViewHolder as the tag so bindView can skip the lookups on recycled views. Recycled
         * views keep the layout they were inflated with, so a tileLayoutRes change shows only on
         * newly created views.
         */
        private View createView(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            View itemView = inflater.inflate(this.tileLayoutRes, parent, false);

            FrameLayout container = (FrameLayout) itemView.findViewById(R.id.tile_image_frame_layout);
            int resId = R.layout.grid_thumbnail2;
            container.addView(inflater.inflate(resId, parent, false));

            TileViewHolder holder = new TileViewHolder(itemView);

            itemView.setTag(holder);
            return itemView;
        }

        /**
         * Subtitle and size views are optional in the tile layouts, hence the null checks. Entries
         * from the loader are all directories, so their size view ends hidden, and the subtitle
         * shows the URI authority, which is the encoded account name.
         */
        private void bindView(final View itemView, ArrayAdapter<FileEntry> adapter, int position) {
            final FileEntry item = adapter.getItem(position);

            TileViewHolder holder = (TileViewHolder) itemView.getTag();

            holder.item = item;

            CharSequence text = displayName(item);
            holder.title.setText(text);

            if (holder.subtitle != null) {
                holder.subtitle.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(holder.item.uriString);
                holder.subtitle.setText(uri.getAuthority());
            }

            if (holder.sizeText != null) {
                holder.sizeText.setVisibility(View.VISIBLE);
                if (item.directory) {
                    holder.sizeText.setVisibility(View.GONE);
                } else {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    String formattedSize = FormatUtils.formatSize(item.size);
                    holder.sizeText.setText(formattedSize);
                }
            }

            bindTile(itemView, holder, item);
        }

        /**
         * The badge shows the scheme in upper case, such as SFTP, in the same color as the icon;
         * layouts without extension_layout skip it.
         */
        private void bindExtension(final View itemView, FileEntry item, int iconRes) {
            View extensionLayout = itemView.findViewById(R.id.extension_layout);
            if (extensionLayout != null) {
                extensionLayout.setVisibility(View.VISIBLE);
                TextView extensionText = (TextView) itemView.findViewById(R.id.extensionText);
                extensionText.setText(item.getUri().getScheme().toUpperCase());
                extensionText.setTextColor(colorFor(item));
            }
        }

        private void bindTile(final View itemView, TileViewHolder holder, FileEntry item) {
            bindIcon(itemView, holder, item);
        }

        /**
         * Asks FileColors for a color from the entry's name, mime type and flags; used for both
         * the icon tint and the badge text.
         */
        private int colorFor(FileEntry item) {
            int color = thumbnailHelper.colorFor
                    (item.name, item.mimeType, item.directory, item.hidden, item.executable).color;
            return color;
        }

        private void bindIcon(final View itemView, TileViewHolder holder, FileEntry item) {
            int iconRes = iconFor(item);
            holder.icon.setImageResource(iconRes);
            holder.icon.setColorFilter(colorFor(item));
            bindExtension(itemView, item, iconRes);
        }

        /**
         * Directory names lose one trailing slash; other names lose their last extension only when
         * extensions are hidden and the dot is not the first character, so ".profile" stays whole
         * and "a.tar.gz" becomes "a.tar".
         */
        private String displayName(FileEntry item) {
            String name = item.name;
            if (item.directory) {
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
            } else if (layoutPrefs.isHidingExtensions()) {
                int dotIndex = name.lastIndexOf('.');
                if (dotIndex != -1 && dotIndex != 0) {
                    name = name.substring(0, dotIndex);
                }
            }
            return name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView(" + position + "," + convertView + "," + parent + ")");
            // Creates a view only when there is none to recycle; either way it is rebound to the
            // entry at this position.
            convertView = (convertView != null) ? convertView : createView(parent);
            bindView(convertView, this, position);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            this.layoutSize = this.prefs.getString("layout.size", "medium");
            this.tileLayoutRes = tileLayoutFor(viewMode, this.layoutSize);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Drives the contextual bar opened by a long press: counts checked rows, titles the bar with
     * the count, enables edit only for a single selection, and on an action edits or deletes
     * before closing the mode.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {
        private ActionMode actionMode;
        private int selectedCount;

        /**
         * Removes the account behind every checked row; the adapter is not touched here, so rows
         * disappear only once the loader reloads.
         */
        private void deleteSelected() {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    FileEntry item = adapter.getItem(position);
                    deleteAccount(Uri.parse(item.uriString));
                }
            }
        }

        /**
         * Recovers the account from the tile URI, taking the encoded authority as name and the
         * scheme as type, which inverts buildUri, and opens that protocol's edit screen with
         * request code 2. Any other scheme opens nothing.
         */
        private void editAccount(Uri uri) {
            Log.d(TAG, "onActionEditAccount()");

            String name = uri.getEncodedAuthority();
            String type = uri.getScheme();
            Account2 account = new Account2(name, type);

            switch (type) {
                case "ftp":
                    FtpIntents ftpIntents = new FtpIntents(context);
                    Bundle ftpArgs = ftpIntents.editAccountBundle(account);
                    Intent ftpIntent = ftpArgs.getParcelable("intent");
                    startActivityForResult(ftpIntent, 2);
                    break;
                case "ftps":
                    AuthenticatorIntents ftpsIntents = new AuthenticatorIntents(context);
                    Bundle ftpsArgs = ftpsIntents.newEditBundle(account);
                    Intent ftpsIntent = ftpsArgs.getParcelable("intent");
                    startActivityForResult(ftpsIntent, 2);
                    break;
                case "sftp":
                    IntentFactory sftpIntentFactory = new IntentFactory(context);
                    Bundle sftpArgs = sftpIntentFactory.editAccountArgs(account);
                    Intent sftpIntent = sftpArgs.getParcelable("intent");
                    startActivityForResult(sftpIntent, 2);
                    break;
                case "smb":
                    AccountIntentFactory smbIntentFactory = new AccountIntentFactory(context);
                    Bundle smbArgs = smbIntentFactory.createEditBundle(account);
                    Intent smbIntent = smbArgs.getParcelable("intent");
                    startActivityForResult(smbIntent, 2);
                    break;
                case "dlna":
                    DlnaAccountBundler dlnaIntentFactory = new DlnaAccountBundler(context);
                    Bundle dlnaArgs = dlnaIntentFactory.buildEditBundle(account);
                    Intent dlnaIntent = dlnaArgs.getParcelable("intent");
                    startActivityForResult(dlnaIntent, 2);
                    break;
            }
        }

        /**
         * Picks the lowest checked position; keyAt(0) is the fallback when no entry holds true.
         */
        private void editFirstSelected() {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            int position = checked.keyAt(0);
            // unchecked items may remain in the array with a false value
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    position = checked.keyAt(i);
                    break;
                }
            }
            FileEntry item = adapter.getItem(position);
            editAccount(Uri.parse(item.uriString));
        }

        /**
         * Builds the Account2 from the URI the same way as editAccount, so removal relies on
         * buildUri keeping the encoded name as authority.
         */
        private void deleteAccount(Uri uri) {
            AccountDb accountStore = AccountDb.getInstance(context);

            String type = uri.getScheme();
            String name = uri.getEncodedAuthority();

            Account2 account = new Account2(name, type);

            accountStore.removeAccount(account);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_settings:
                    editFirstSelected();
                    break;
                case R.id.action_remove:
                    deleteSelected();
                    break;
            }
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            selectedCount = 0;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.network_context_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            selectedCount = checked ? ++selectedCount : --selectedCount;

            mode.setTitle(getResources().getString(R.string.selected, selectedCount));

            if ((checked && selectedCount == 2) || ((!checked && selectedCount == 1))) {
                actionMode.invalidate();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean result = true;

            if (selectedCount != 0) {
                MenuItem menuItem = menu.findItem(R.id.action_settings);
                boolean isEnabled = (selectedCount < 2);
                menuItem.setEnabled(isEnabled);
            } else {
                result = false;
            }

            return result;
        }
    }
}
