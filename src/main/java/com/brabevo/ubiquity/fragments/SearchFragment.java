/*
 * Searches a file tree breadth-first from a root URI and streams matching entries into the
 * inherited list as they are found. Text typed into the action-bar SearchView, or a tap on a
 * category or date tile on the home view, reaches startSearch. startSearch cancels any running
 * SearchTask and starts a new one on the thread pool. The task walks folders from a queue, tests
 * each child against the shared SearchFilter, and publishes one batch per folder. showResults
 * merges each batch into displayedItems and sorts the whole list again. SearchFilter and its
 * FileCategory decide a match from a name substring, a modified-since time and a category derived
 * from the file extension.
 */
package com.brabevo.ubiquity.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.brabevo.task.BackgroundTask;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.util.MimeTypes;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.widget.SearchView;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The host activity must implement SearchListener, which onAttach checks. The instance is retained
 * across configuration changes, so the running task and the shown entries stay with the fragment.
 */
public class SearchFragment extends FileListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; the collapse handler calls it to report that the
     * search closed.
     */
    private SearchListener listener;

    /**
     * The most recently started task; startSearch, cancelSearch, menu collapse and onDestroy
     * cancel it.
     */
    private SearchTask searchTask;
    /**
     * Resolved in onCreate and setSearchRoot; every search starts its folder queue here.
     */
    private FileObject rootFile;

    private SearchView searchView;
    private String query;
    /**
     * Stored by onDestroyOptionsMenu and read by onPrepareOptionsMenu, so a rebuilt menu keeps the
     * field unfocused when it was unfocused before.
     */
    private boolean queryUnfocused;

    /**
     * One filter lasts for the fragment's whole life, so tiles tapped earlier still apply to later
     * searches. The UI thread changes it and search threads read it through its synchronized
     * matchers.
     */
    private SearchFilter filter = new SearchFilter();
    private HashSet<FileEntry> foundItems;
    /**
     * Union of the entries shown for the current search. onPreExecute clears it, and the HashSet
     * drops entries equal to ones already shown when batches overlap.
     */
    private HashSet<FileEntry> displayedItems = new HashSet<>();
    private Map<String, Boolean> visitedPaths;

    private View progressView;
    /**
     * Counts tasks between onPreExecute and onPostExecute or onCancelled. The progress view shows
     * on the change from 0 to 1 and hides on the return to 0. Example: a new search starts before
     * the old one's cancel callback, so the count goes 1→2→1 and progress stays visible.
     */
    private int activeTasks;

    private View homeView;

    /**
     * A null data URI falls back to the external storage root; onCreate repeats this fallback when
     * it reads the arguments.
     */
    public static SearchFragment newInstance(Uri data, String query) {
        if(data == null)
            data = Uri.fromFile(Environment.getExternalStorageDirectory());

        Bundle args = new Bundle();
        args.putParcelable("data", data);
        args.putString("query", query);

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        FragmentActivity owner = getActivity();
        try {
            listener = (SearchListener) owner;
        } catch (ClassCastException e) {
            throw new ClassCastException(owner.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface SearchListener {
        void onSearchClosed(SearchFragment fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment's fields through rotation instead of
        // rebuilding them.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        visitedPaths = new HashMap<>();

        Uri data = getArguments().getParcelable("data");
        if(data == null)
            data = Uri.fromFile(Environment.getExternalStorageDirectory());

        // After a restore, the query saved by onSaveInstanceState wins over the one given to
        // newInstance.
        if (savedInstanceState == null)
            query = getArguments().getString("query");
        else
            query = savedInstanceState.getString("query");

        // The Android Uri is turned into a java.net.URI through its string form so that the
        // registered file system can resolve it.
        rootFile = FileSystemRegistry.getFileSystem().resolve(URI.create(data.toString()));

        // Registered here and unregistered in onDestroy, so the registration spans the fragment's
        // life.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
        // No loader is created here; results reach the list from SearchTask through showResults.
        return null;
    }

    public void deliverResults(Loader<List<FileEntry>> loader, List<FileEntry> result) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        deliverResults(loader, (List<FileEntry>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Context activity = getActivity();
        inflater.inflate(R.menu.menu_search_options, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        searchView = (SearchView) searchItem.getActionView();
        // The SearchView takes its searchable configuration from the host activity's component.
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting always restarts the search, even when the text equals the current
                // query.
                startSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any non-empty text swaps the home view for the list. Deleting back to
                // empty does not bring the home view back.
                if (newText.length() >= 1) {
                    listView.setVisibility(View.VISIBLE);
                    homeView.setVisibility(View.GONE);
                }

                // onPrepareOptionsMenu calls setQuery with the stored query, which fires this
                // listener; the equality check keeps that call from restarting the search.
                if (searchView.isInteractive()) {
                    if (newText.equals(query) == false) {
                        query = newText;
                        startSearch(query);
                    }
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing stops the walk and tells the host. Returning false vetoes the
                // collapse, so the action view stays expanded and the host decides what happens
                // next.
                if (searchTask != null)
                    searchTask.cancel(true);

                listener.onSearchClosed(SearchFragment.this);
                return false;
            }
        });

        // This reads the plain "layout" key as a string, default "grid", and shows the toggle for
        // the other layout; any other stored value shows neither toggle.
        String layoutType = PreferenceManager.getDefaultSharedPreferences(context).getString("layout", "grid");

        if (layoutType.equals("listFiles")) {
            MenuItem viewMode = menu.findItem(R.id.menu_grid_layout);
            viewMode.setVisible(true);
        } else if (layoutType.equals("grid")) {
            MenuItem viewMode = menu.findItem(R.id.menu_list_layout);
            viewMode.setVisible(true);
        }
    }

    /**
     * All twelve home-view tiles send their clicks to onClick, which tells them apart by view id.
     */
    private void bindCategoryClicks(View view) {
        view.findViewById(R.id.photos).setOnClickListener(this);
        view.findViewById(R.id.videos).setOnClickListener(this);
        view.findViewById(R.id.music).setOnClickListener(this);
        view.findViewById(R.id.documents).setOnClickListener(this);
        view.findViewById(R.id.compressed).setOnClickListener(this);
        view.findViewById(R.id.encrypted).setOnClickListener(this);
        view.findViewById(R.id.folders).setOnClickListener(this);
        view.findViewById(R.id.modified_today).setOnClickListener(this);
        view.findViewById(R.id.modified_yesterday).setOnClickListener(this);
        view.findViewById(R.id.modified_last_7days).setOnClickListener(this);
        view.findViewById(R.id.modified_last_30days).setOnClickListener(this);
        view.findViewById(R.id.modified_last_90days).setOnClickListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout is cast to FrameLayout, so it must be one. The home view is added as the
        // last child, which draws it over the list until it is hidden.
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        homeView = inflater.inflate(R.layout.search_home_fragment, container, false);

        FrameLayout vewPager = (FrameLayout) layout;
        vewPager.addView(homeView);
        // SearchTask shows and hides this progress view as tasks start and end.
        progressView = layout.findViewById(android.R.id.progress);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AdapterView<?> adapterView = (AdapterView<?>) view.findViewById(android.R.id.list);
        // The list shows the empty view whenever its adapter has no entries.
        adapterView.setEmptyView(view.findViewById(android.R.id.empty));
        view.findViewById(R.id.fab).setVisibility(View.GONE);

        bindCategoryClicks(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the inherited items list exists, a fresh tile adapter is built from it and attached
        // to the list.
        if (items != null) {
            adapter = new FileListFragment2.FileTileAdapter(context,
                    android.R.layout.simple_list_item_1, android.R.id.text1);
            adapter.addAll(items);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroy() {
        // The running task is cancelled before the fragment is torn down, so it stops at its next
        // folder check.
        if (searchTask != null)
            searchTask.cancel(true);
        super.onDestroy();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyOptionsMenu() {
        // The focus and text are saved before the SearchView goes away, so onPrepareOptionsMenu
        // can restore them on the next menu build.
        queryUnfocused = !searchView.hasFocus();
        query = searchView.getQuery().toString();

        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Expands the search item on every menu preparation and restores the stored text. Focus is
        // cleared when the field was unfocused before or the query is null or empty.
        MenuItemCompat.expandActionView(menu.findItem(R.id.menu_search));

        searchView.setQuery(query, false);
        if (queryUnfocused || query == null || query.length() == 0)
            searchView.clearFocus();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the SearchView's current text, which onCreate prefers over the argument on
        // restore.
        savedInstanceState.putString("query", searchView.getQuery().toString());
    }

    @Override
    public void onClick(View v) {
        // filter ids: 1 photos, 2 videos, 8 music, 16 documents, 17 compressed, 18 encrypted, 20 folders
        switch (v.getId()) {
            // Category tiles only ever enable, so taps add up: tapping photos and then music
            // matches either kind.
            case R.id.photos:
                filter.setCategoryEnabled(1, true);
                break;
            case R.id.videos:
                filter.setCategoryEnabled(2, true);
                break;
            case R.id.music:
                filter.setCategoryEnabled(8, true);
                break;
            case R.id.documents:
                filter.setCategoryEnabled(16, true);
                break;
            case R.id.compressed:
                filter.setCategoryEnabled(17, true);
                break;
            case R.id.encrypted:
                filter.setCategoryEnabled(18, true);
                break;
            case R.id.folders:
                filter.setCategoryEnabled(20, true);
                break;
            case R.id.modified_today:
                // setModifiedDays uses only the day count, and each date tile replaces the earlier
                // bound. 0 means since midnight today and 7 means since midnight seven days ago.
                filter.setModifiedDays(24, 0);
                break;
            case R.id.modified_yesterday:
                filter.setModifiedDays(24, 1);
                break;
            case R.id.modified_last_7days:
                filter.setModifiedDays(24, 7);
                break;
            case R.id.modified_last_30days:
                filter.setModifiedDays(24, 30);
                break;
            case R.id.modified_last_90days:
                filter.setModifiedDays(24, 90);
                break;
            default:
                break;
        }

        listView.setVisibility(View.VISIBLE);
        homeView.setVisibility(View.GONE);
        // An empty query puts no limit on the name, because every name contains "", so only the
        // tile criteria narrow the results.
        startSearch("");
    }

    @Override
    protected List<FileEntry> filterAndSort(List<FileEntry> files)
    {
        // Keeps the entries that matchesItem accepts, then sorts them by the inherited sort column
        // and order.
        ArrayList<FileEntry> results = new ArrayList<>();
        for(FileEntry entry: files)
            if (filter.matchesItem(entry))
                results.add(entry);

        Collections.sort(results, new FileComparator(sortColumn, sortOrder));
        return results;
    }

    public void setSearchRoot(Uri data, String query) {
        // Replaces the root and restarts with the given query, cancelling any walk in progress
        // through startSearch.
        rootFile = FileSystemRegistry.getFileSystem().resolve(URI.create(data.toString()));
        startSearch(query);
    }

    /**
     * Returns true whenever a task object exists, even if that task has already finished.
     */
    public boolean cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
            return true;
        } else
            return false;
    }

    /**
     * Recursively enumerate files inside folder.
     */
    private class SearchTask extends BackgroundTask<Void, List<FileEntry>, Void> {
        /**
         * Holds the batch being published; doInBackground later reuses it for the full list.
         */
        private List<FileEntry> results;
        /**
         * A FIFO queue, so the walk is breadth-first: all of the root's subfolders are scanned
         * before any of their children.
         */
        private Queue<FileObject> pendingDirs;
        private long lastPublish = 0L;

        String query;

        /**
         * Each new task replaces the fragment's foundItems set.
         */
        public SearchTask(String query) {
            this.query = query;
            pendingDirs = new ArrayDeque<>();
            foundItems = new HashSet<FileEntry>();
        }

        /**
         * Matching children are collected per folder and published together. Hidden folders are
         * not queued, although hidden files can still match. A child that throws IOException is
         * skipped, while a getChildren failure reaches runSearch, which skips the whole folder.
         */
        private void scanDirectory(FileObject folder, String query) throws IOException {
            List<FileEntry> partialResults = new LinkedList<>();

            for (FileObject target : folder.getChildren()) {
                try {
                    if (filter.matchesFile(target) == true)
                        partialResults.add(FileEntry.fromFile(target));

                    if (target.isFolder() && !target.isHidden())
                        pendingDirs.add(target);
                } catch (IOException e) {
                    // skip entries that can't be read
                }
            }

            // Folders with no matches publish nothing, so the number of UI updates equals the
            // number of folders that hold a match.
            if (partialResults.size() > 0)
                publishBatch(partialResults);
        }

        private void runSearch(String query) {
            // The query is set on the shared filter before the walk, so later matchesFile calls,
            // including any still running in an older task, compare against it.
            filter.setQuery(query);       // apply query to filter
            pendingDirs.add(rootFile);          // start search from root
            // Cancellation is checked only between folders, so a large folder is scanned to its
            // end after cancel.
            while (!isCancelled() && !pendingDirs.isEmpty()) {
                try {
                    FileObject target = pendingDirs.remove();
                    scanDirectory(target, query);
                } catch (IOException e) {
                    // skip folders that can't be listed
                }
            }
        }

        private void publishBatch(List<FileEntry> batch) {
            try {
                // Sleeps 100 ms before every publish, which throttles list refreshes. A walk with
                // 50 matching folders spends at least 5 s sleeping.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Copied into a fresh ArrayList that is handed to publishProgress.
            results = new ArrayList<>(batch);
            super.publishProgress(results);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the walk. The adapter and displayedItems are cleared so
            // the new search starts from an empty list.
            ++activeTasks;
            if (activeTasks == 1)
                progressView.setVisibility(View.VISIBLE);

            // Uses the inherited adapter, which must already exist when a search starts.
            adapter.clear();
            displayedItems.clear();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Pairs with the increment in onPreExecute; onCancelled does the same for a cancelled
            // task.
            --activeTasks;
            if (activeTasks == 0)
                progressView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... files) {

            runSearch(query);

            // The found set is filtered with matchesItem and sorted after the walk ends.
            results = new ArrayList<>(foundItems);
            results = filterAndSort(results);
            return null;
        }

        @Override
        protected void onCancelled() {
            --activeTasks;
            if (activeTasks == 0)
                progressView.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(List<FileEntry>... values) {
            // A batch posted just before cancel still arrives here after the next search has
            // cleared the list; it belongs to the replaced search and is dropped.
            if (!isCancelled())
                onBatchFound((List<FileEntry>[]) values);
        }

        protected void onBatchFound(List<FileEntry>... files) {
            // publishBatch passes one list per publish, so only the first element is read.
            showResults(files[0]);
        }
    }

    private void showResults(List<FileEntry> results) {

        // Reads the first visible position and its top offset before the list is rebuilt.
        int selected = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // Turning off auto-notify keeps clear and addAll from each redrawing the list; the single
        // notifyDataSetChanged at the end does that. Example: 10 shown plus a batch of 3, one
        // already shown, gives 12 sorted rows.
        this.adapter.setNotifyOnChange(false);

        for (FileEntry file : results) {
            if (!displayedItems.contains(file))
                displayedItems.add(file);
        }

        LinkedList<FileEntry> linkedEntries = new LinkedList<>(displayedItems);
        // Each batch sorts every shown entry again, not just the new ones.
        Collections.sort(linkedEntries, new FileComparator(sortColumn, sortOrder));

        adapter.clear();
        adapter.addAll(linkedEntries);
        adapter.notifyDataSetChanged();
    }

    private void startSearch(String query) {

        // The old task is cancelled before the new one starts; tasks run on a pool, so both can
        // briefly run together until the old one reaches its next cancellation check.
        if (searchTask != null)
            searchTask.cancel(true);

        searchTask = new SearchTask(query);
        searchTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
    }

    private static class SearchFilter {
        /**
         * Category flags set by setCategoryEnabled; matchesItem and matchesFile read them after
         * mapping FileCategory codes onto them.
         */
        private boolean includePhotos;
        private boolean includeMusic;
        private boolean includeVideos;
        private boolean includeDocuments;
        private boolean includeCompressed;
        private boolean includeEncrypted;
        private boolean includeOthers;
        private boolean includeFolders;
        /**
         * A null query means no name restriction. The name check uses String.contains, so it is
         * case-sensitive.
         */
        private String query;
        /**
         * Epoch milliseconds of a local midnight; 0 means no date bound.
         */
        private long modifiedAfter;
        /**
         * Counts the enabled flags. setCategoryEnabled changes it only when a flag actually flips,
         * so enabling photos twice leaves it at 1.
         */
        private int activeCriteria;
        /**
         * One FileCategory is shared by both matchers. They set its file name and read its
         * category inside synchronized methods, so two threads cannot interleave those steps.
         */
        FileCategory category = new FileCategory();

        public SearchFilter() {
        }

        /**
         * Moves the local calendar back daysAgo days and then truncates it to midnight. Called at
         * 15:30 with 1, it returns 00:00 of the day before.
         */
        private long daysAgoMillis(int daysAgo) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, -daysAgo);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            return date.getTime().getTime();
        }

        /**
         * The first argument is not read; each call replaces modifiedAfter with a new midnight
         * bound.
         */
        public void setModifiedDays(int category, int days) {
            modifiedAfter = daysAgoMillis(days);
        }

        // filter ids: 1 photos, 2 videos, 8 music, 16 documents, 17 compressed, 18 encrypted, 20 folders
        public void setCategoryEnabled(int category, boolean enabled) {
            // Ids follow the tile numbering (1 photos … 20 folders), not FileCategory codes; any
            // other id changes nothing.
            switch (category) {
                case 1:
                    if (includePhotos != enabled) {
                        includePhotos = enabled;
                        activeCriteria += enabled ? 1 : -1;
                    }
                    break;
                case 2:
                    if (includeVideos != enabled) {
                        includeVideos = enabled;
                        activeCriteria += enabled ? 1 : -1;
                    }
                    break;
                case 8:
                    if (includeMusic != enabled) {
                        includeMusic = enabled;
                        activeCriteria += enabled ? 1 : -1;
                    }
                    break;
                case 16:
                    if (includeDocuments != enabled) {
                        includeDocuments = enabled;
                        activeCriteria += enabled ? 1 : -1;
                    }
                    break;
                case 17:
                    if (includeCompressed != enabled) {
                        includeCompressed = enabled;
                        activeCriteria += enabled ? 1 : -1;
                    }
                    break;
                case 18:
                    if (includeEncrypted != enabled) {
                        includeEncrypted = enabled;
                        activeCriteria += enabled ? 1 : -1;
                    }
                    break;
                case 20:
                    if (includeFolders != enabled) {
                        includeFolders = enabled;
                        activeCriteria += enabled ? 1 : -1;
                    }
                    break;
                default:
                    break;
            }
        }

        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * Here, with no category enabled and no date bound, folders match too, and an unknown
         * category is rejected.
         */
        public synchronized boolean matchesItem(FileEntry file) {
            boolean matches = false;

            // A file newer than the date bound matches whatever its category. With a bound set and
            // no category enabled, an older plain file falls through to the category switch, where
            // every flag is false, so it is rejected.
            if (query == null || file.getName().contains(query)) {
                if (modifiedAfter != 0 && file.lastModified > modifiedAfter)
                    matches = true;
                else if (activeCriteria == 0 && modifiedAfter == 0)
                    matches = true;
                else if (file.directory)
                    matches = includeFolders;
                else {
                    category.setFileName(file.name);

                    // FileCategory codes are mapped onto flags here: 1 audio→music, 3
                    // image→photos, 16→compressed, 32→encrypted. These differ from the tile ids.
                    switch (category.getCategory()) {
                        case 1:
                            matches = includeMusic;
                            break;
                        case 2:
                            matches = includeVideos;
                            break;
                        case 3:
                            matches = includePhotos;
                            break;
                        case 4:
                            matches = includeDocuments;
                            break;
                        case 5:
                            matches = includeFolders;
                            break;
                        case 16:
                            matches = includeCompressed;
                            break;
                        case 32:
                            matches = includeEncrypted;
                            break;
                        default:
                            matches = false;
                            break;
                    }
                }
            }

            return matches;
        }

        public synchronized boolean matchesFile(FileObject file) {
            try {
                // Unlike matchesItem, folders are tested before the no-criteria case. A category
                // code outside the switch returns includeOthers instead of false.
                if (query == null || file.getName().contains(query)) {
                    // Folders are decided by includeFolders before the no-category check, so with
                    // nothing enabled and no date bound plain files match and folders don't.
                    if (modifiedAfter != 0 && file.getLastModified() > modifiedAfter)
                        return true;
                    else if (file.isFolder())
                        return includeFolders;
                    else if (activeCriteria <= 0 && modifiedAfter == 0)
                        return true;
                    else {
                        category.setFileName(file.getName());

                        switch (category.getCategory()) {
                            case 1:
                                return includeMusic;
                            case 2:
                                return includeVideos;
                            case 3:
                                return includePhotos;
                            case 4:
                                return includeDocuments;
                            case 5:
                                return includeFolders;
                            case 16:
                                return includeCompressed;
                            case 32:
                                return includeEncrypted;
                            default:
                                return includeOthers;
                        }

                    }
                }
            } catch (UnsupportedOperationException | IOException e) {
                return false;
            }
            return false;
        }
    }

    /**
     * Categories: 1 audio, 2 video, 3 image, 4 document, 16 compressed,
     * 32 encrypted, 64 executable, 0 other.
     */
    private static class FileCategory {
        /**
         * Static, so it is built once on the first setFileName call and shared by every instance.
         * Keys are lowercase extensions, and lookups are case-sensitive.
         */
        private static HashMap<String, Integer> categoryByExtension;
        private String fileName;
        /**
         * Holds the value MimeTypes.getExtension gives for the name. getCategory uses it as the
         * key into categoryByExtension, and getMimeType passes it to MimeTypeMap as an extension.
         */
        private String mimeType;

        /**
         * The extension table is tried first, and only codes 4, 16 and 32 are kept from it; code
         * 64 falls to 0. Example: "pdf" gives 4 directly, and "sh" maps to 64, so it goes on to
         * the MIME lookup.
         */
        public int getCategory() {
            int category = 0;
            if (mimeType == null)
                return category;

            // Exact-key lookup, so "PDF" misses the table here, while getMimeType lowercases it
            // for MimeTypeMap.
            Integer val = categoryByExtension.get(mimeType);
            if (val != null)
                switch (val) {
                    case 4:
                        category = 4;
                        break;
                    case 16:
                        category = 16;
                        break;
                    case 32:
                        category = 32;
                        break;
                    default:
                        category = 0;
                        break;
                }

            // With no usable table entry, the MIME major type decides: video→2, audio→1, image→3,
            // and application/ogg counts as audio. A MIME type that MimeTypeMap maps to image/png
            // gives 3.
            if (category == 0) {
                String mimeType = getMimeType();
                if (mimeType == null)
                    return category;
                if (mimeType.equals("application/ogg"))
                    category = 1;
                else {
                    String majorType = getMajorType(mimeType);
                    if (majorType == null)
                        return category;
                    switch (majorType) {
                        case "video":
                            category = 2;
                            break;
                        case "audio":
                            category = 1;
                            break;
                        case "image":
                            category = 3;
                            break;
                        default:
                            category = 0;
                            break;
                    }
                }
            }

            return category;
        }

        public void setFileName(String name) {
            this.fileName = name;

            // The map is filled after the extension is stored. Before any setFileName, getCategory
            // returns 0 because mimeType is still null, so the map is never read while unset.
            mimeType = MimeTypes.getExtension(fileName);
            if (categoryByExtension == null) {
                categoryByExtension = new HashMap<>();
                categoryByExtension.put("txt", 4);
                categoryByExtension.put("html", 4);
                categoryByExtension.put("xml", 4);
                categoryByExtension.put("doc", 4);
                categoryByExtension.put("docx", 4);
                categoryByExtension.put("ppt", 4);
                categoryByExtension.put("pptx", 4);
                categoryByExtension.put("xls", 4);
                categoryByExtension.put("xlsx", 4);
                categoryByExtension.put("pdf", 4);

                categoryByExtension.put("apk", 16);
                categoryByExtension.put("jar", 16);
                categoryByExtension.put("gz", 16);
                categoryByExtension.put("zip", 16);

                categoryByExtension.put("aes", 32);
                categoryByExtension.put("bat", 64);
                categoryByExtension.put("exe", 64);
                categoryByExtension.put("sh", 64);
            }
        }

        /**
         * m4v gets a fixed video type; other extensions are lowercased and looked up in the
         * platform MimeTypeMap, which can return null.
         */
        public String getMimeType() {
            String ext = mimeType;
            if (ext == null)
                return null;
            else if (ext.equals("m4v"))
                return "video/x-m4v";
            else {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                return mime.getMimeTypeFromExtension(ext.toLowerCase());
            }
        }

        /**
         * Returns the text before the first slash, so "video/mp4" gives "video".
         */
        public String getMajorType(String mime) {
            if (mime == null)
                return null;
            else {
                int slash = mime.indexOf('/');
                return mime.substring(0, slash);
            }
        }
    }
}
