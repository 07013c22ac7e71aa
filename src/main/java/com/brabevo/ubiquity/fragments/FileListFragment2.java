/*
 * Shows a folder's file entries as list or grid tiles, colours their text by network state, and
 * fills in thumbnails and folder item counts in the background. FileTileAdapter inflates and binds
 * each tile. bindView first shows a cached thumbnail or a tinted type icon, then starts a
 * ThumbnailLoader on the executor. The loader builds the bitmap, reads or computes folder stats
 * kept in the folderFacet table, and swaps the image in on the UI thread. LayoutPrefs mirrors
 * three default preferences and rebuilds the adapter when the tile size changes. A receiver that
 * is registered only while the fragment is resumed tracks connectivity and re-sets the adapter so
 * tile colours are recomputed.
 */
package com.brabevo.ubiquity.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.brabevo.task.LifecycleTracker;
import com.brabevo.thumbnail.ThumbnailGenerator;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.app.ViewPreferences;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.util.FileColors;
import com.brabevo.util.BitmapCache;
import com.brabevo.util.DeviceInfo;
import com.brabevo.util.FormatUtils;
import com.brabevo.util.ImageCache;
import com.brabevo.util.MimeTypes;
import com.brabevo.util.ScaledBitmapDrawable;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileStoreDatabase;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.UbiquityFileSystemManager;
import com.brabevo.vfs.provider.cache.CacheFileObject;
import com.brabevo.vfs.provider.crypt.EncryptedFileObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The adapter reads context, viewMode, thumbnailCache, bitmapCache, executor and layoutPrefs
 * directly, so these must be set before the first tile is bound. loadThumbnail dereferences
 * thumbnailCache without a null check.
 */
public class FileListFragment2 extends Fragment {
    public static final String TAG = FileListFragment2.class.getSimpleName();
    /**
     * Holds drawables keyed as item uriString + "?w=W&h=H". loadThumbnail reads it on the UI
     * thread, and createThumbnail writes to it from loaders.
     */
    protected ImageCache thumbnailCache;
    /**
     * Each ThumbnailLoader copies this when it is constructed; a null filter makes every child
     * count toward a folder's item count.
     */
    protected FileListFragment.HiddenFileFilter fileFilter;
    /**
     * Holds raw bitmaps keyed by thumbnail URI plus the requested size, and is shared by all
     * loaders running on the executor.
     */
    protected BitmapCache bitmapCache;
    protected LifecycleTracker executor;
    /**
     * 0 selects list tiles and 1 selects grid tiles; any other value leaves the layout at
     * list_tile_medium.
     */
    protected int viewMode;
    protected ArrayAdapter<FileEntry> adapter;
    /**
     * Copied into the replacement adapter when reload sees a new tile size.
     */
    protected List<FileEntry> items;
    protected AbsListView listView;
    protected View emptyView;
    protected Context context;
    protected ViewPreferences appState;
    protected LayoutPrefs layoutPrefs;
    /**
     * connected and onWifi are written only by updateConnectivity and read at bind time by
     * getSchemeColor and getTintForUri.
     */
    boolean connected;
    boolean onWifi;
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivity();
        }
    };

    /**
     * Caches the three layout preferences. sortFolderFirst stores the negation of
     * pref_show_file_extensions, so true means extensions are hidden in display names.
     */
    class LayoutPrefs {
        boolean loaded = false;
        boolean sortFolderFirst;
        private String layoutSize;
        private String layout;

        /**
         * Read from getDisplayName while each tile is bound.
         */
        public synchronized  boolean isHidingExtensions() {
            return sortFolderFirst;
        }

        public String getLayoutSize() {
            return layoutSize;
        }


        /**
         * Only reads preferences and marks the object loaded; unlike reload, it never touches
         * listView or the adapter, so it is usable before the views exist.
         */
        public void load() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            sortFolderFirst = !prefs.getBoolean("pref_show_file_extensions", false);
            layout = prefs.getString("layout", "listFiles");
            layoutSize = prefs.getString("layout.size", "medium");

            loaded = true;
        }

        /**
         * Compares the stored values with the current preferences and touches views only for
         * values that changed. A size change replaces the whole adapter, because FileTileAdapter
         * picks its layout resource when constructed and already inflated tiles keep their layout.
         * listView must therefore be non-null whenever the size has changed.
         */
        public void reload() {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean needInvalidate = false;

            boolean hide = !prefs.getBoolean("pref_show_file_extensions", false);
            // Example: pref_show_file_extensions flips from false to true, so hide becomes false
            // while sortFolderFirst is true, and the visible names must be redrawn.
            if(hide != sortFolderFirst){
                needInvalidate = true;
            }
            sortFolderFirst = hide;

            String newLayout = prefs.getString("layout", "listFiles");
            // The new value is only stored; nothing here switches between list and grid.
            if(!newLayout.equals(layout)) {
                layout = newLayout;
            }

            String newLayoutSize = prefs.getString("layout.size", "medium");
            if(!newLayoutSize.equals(layoutSize)) {
                layoutSize = newLayoutSize;
                if(listView instanceof GridView) {
                    applyGridColumnWidth((GridView)listView, newLayoutSize);
                }
                adapter = new FileTileAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1);
                if(items != null){
                    adapter.addAll(items);
                }
                listView.setAdapter(adapter);
            }
            // Before the first load there are no stale names to redraw, so invalidation is skipped
            // even if the value differs.
            if(loaded){
                if(needInvalidate)
                    // names changed, drop the views the list keeps
                    listView.invalidateViews();
            }

            loaded = true;
        }
    }

    /**
     * Maps "small", "medium" and "large" to their column width dimensions. Any other string falls
     * back to the activity_horizontal_margin dimension, so the grid still gets a width.
     */
    protected void applyGridColumnWidth(GridView gridView, String layoutSize) {
        Resources resources = context.getResources();
        int id = R.dimen.activity_horizontal_margin;

        switch (layoutSize) {
            case "small":
                id = R.dimen.grid_column_width_small;
                break;
            case "medium":
                id = R.dimen.grid_column_width_medium;
                break;
            case "large":
                id = R.dimen.grid_column_width_large;
                break;
        }

        int v = resources.getDimensionPixelSize(id);
        gridView.setColumnWidth(v);
    }

    /**
     * Null or slash-less types give null from mediaTypeOf, which is switched on as "" and returns
     * false. For example "video/mp4" gives "video" and returns true.
     */
    private boolean isAudioOrVideo(String mimeType) {
        String type = mediaTypeOf(mimeType);

        switch(type != null ? type : ""){
            case "audio":
            case "video":
                return true;
        }

        return false;

    }

    /**
     * Returns the part before the first slash, for example "image" for "image/png", and null for a
     * null or slash-less string. The ogg special case makes such files count as audio rather than
     * "application".
     */
    private String mediaTypeOf(String mimeType) {
        String mediaType = null;
        if (mimeType != null) {
            // application/ogg: files that may contain multiplexed Vorbis audio streams
            switch (mimeType) {
                case "application/ogg":
                    mediaType = "audio";
                    break;
                default:
                    int i = mimeType.indexOf('/');
                    if (i != -1) {
                        mediaType = mimeType.substring(0, i);
                    }
                    break;
            }
        }

        return mediaType;
    }

    /**
     * Applies the same rules as mediaTypeOf, but first falls back to MimeTypes when the entry
     * carries no type. For example an entry typed "audio/mpeg" yields "audio", and one with no
     * type and no match yields null.
     */
    public String getMediaType(FileEntry entry) {

        String mediaType = null;
        // When the MIME type is null, it is guessed from the name.
        String mimeType = entry.mimeType;

        if (mimeType == null) {
            mimeType = MimeTypes.getMimeType(entry.name);
        }

        if (mimeType != null) {
            // application/ogg: files that may contain multiplexed Vorbis audio streams
            if(mimeType.equals("application/ogg")){
                return "audio";
            }
            int i = mimeType.indexOf('/');
            if (i != -1) {
                mediaType = mimeType.substring(0, i);
            }
        }

        return mediaType;
    }

    /**
     * Binds FileEntry tiles that have two stacked layers, a type icon and a thumbnail image; alpha
     * decides which layer is seen. Theme colours and the date format are resolved once in the
     * constructor. The layout resource is re-read only in notifyDataSetChanged.
     */
    class FileTileAdapter extends ArrayAdapter<FileEntry> {
        private boolean showFileThumbnails = true;
        private boolean showFolderThumbnails = true;
        private Context context;
        private LayoutInflater inflater;
        private String layoutSize;
        private FileColors iconResolver;
        private int tintColor, primaryColor, secondaryColor;
        private SharedPreferences prefs;
        private int layoutRes;
        private DateFormat dateFormat;

        public FileTileAdapter(Context context, int resource,
                               int textViewResourceId) {
            super(context, resource, textViewResourceId);
            this.context = context;
            inflater = LayoutInflater.from(context);

            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            layoutSize = prefs.getString("layout.size", "medium");

            layoutRes = getLayoutResource(viewMode, layoutSize);
            iconResolver = new FileColors(this.context);

            primaryColor = getThemeColor(android.R.attr.textColorPrimary);
            secondaryColor = getThemeColor(android.R.attr.textColorSecondary);
            // Keeps the RGB of the secondary colour and sets alpha to 0x61, about 38% opacity. For
            // example 0xFF757575 becomes 0x61757575.
            tintColor = (secondaryColor & 0xffffff) | 0x61000000; // make translucent
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        /**
         * Resolves one colour attribute through the context's theme, recycling the TypedArray, and
         * returns 0 when the attribute has no colour.
         */
        private int getThemeColor(int textColorPrimary) {
            TypedValue typedValue = new TypedValue();
            TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[] { textColorPrimary });
            int color = typedArray.getColor(0, 0);
            typedArray.recycle();
            return color;
        }

        /**
         * In list mode an unknown size keeps list_tile_medium. In grid mode the default branch
         * picks grid_tile_medium, so the result is always a valid tile layout.
         */
        private int getLayoutResource(int viewMode, String layoutSize){

            int lr = R.layout.list_tile_medium;
            switch(viewMode){
                case 0: // list
                    switch (layoutSize){
                        case "small": lr = R.layout.list_tile_small; break;
                        case "medium": lr = R.layout.list_tile_medium; break;
                        case "large": lr = R.layout.list_tile_large; break;
                    }
                    break;
                case 1: // grid
                    switch (layoutSize) {
                        case "small": lr = R.layout.grid_tile_small; break;
                        case "medium": lr = R.layout.grid_tile_medium; break;
                        case "large": lr = R.layout.grid_tile_large; break;
                        default: lr = R.layout.grid_tile_medium; break;
                    }
                    break;
            }
            return lr;
        }
        /**
         * Sets the colour of a tile's name. Wi-Fi or local files use the primary colour, and
         * offline entries use the translucent tint. On other networks dropbox, drive and onedrive
         * use the secondary colour while other schemes get the tint, so for example an smb entry
         * over mobile data is dimmed.
         */
        private int getSchemeColor(Uri uri){
            int color;
            String scheme = uri.getScheme();
            if (onWifi || scheme.equals("file")) {
                color = primaryColor;
            }
            else {
                if(!connected) {
                    color = tintColor;
                }
                else {
                    switch (scheme) {
                        case "dropbox":
                        case "drive":
                        case "onedrive":
                            color = secondaryColor;
                            break;
                        default:
                            color = tintColor;
                    }
                }
            }
            return color;
        }
        /**
         * Passes the name, type and flags to FileColors, which decides the colour applied as a
         * filter over the type icon.
         */
        private int getIconTint(FileEntry item) {
            // As in getMediaType, a null MIME type is guessed from the name.
            String mimeType = item.mimeType;
            // fall back to a guess from the name
            if(mimeType == null){
                mimeType = MimeTypes.getMimeType(item.name);
            }
            return iconResolver.colorFor(item.name, mimeType, item.directory,
                    item.hidden, item.executable).color;
        }

        /**
         * The two thumbnail layouts are added to the frame before the ViewHolder is built, because
         * the holder looks up thumbnail_icon and thumbnail_image inside them. The holder is stored
         * as the view's tag for bindView.
         */
        private View createTileView( ViewGroup parent) {
            View vi = this.inflater.inflate(layoutRes, parent, false);
            ViewHolder holder = null;

            FrameLayout tif = (FrameLayout)vi.findViewById(R.id.tile_image_frame_layout);
            tif.addView(inflater.inflate(R.layout.grid_thumbnail1a, parent, false));
            tif.addView(inflater.inflate(R.layout.grid_thumbnail1b, parent, false));

            holder = new ViewHolder(vi);
            vi.setTag(holder);
            return vi;

        }

        private String formatDate(long milliseconds) {
            return dateFormat.format(new Date(milliseconds));
        }


        /**
         * One holder exists per inflated tile and is reused as the list recycles views. item and
         * loader are rebound on every bind, so they always refer to the entry currently shown.
         */
        private class ViewHolder
        {
            public final View itemView;
            public final View thumbnailIcon;
            public final View thumbnailImage;
            public final ImageView image;
            public final ImageView icon;
            public final TextView text1;
            public final TextView text2;
            public final TextView sizeText;
            public final View extensionLayout;
            public final TextView extensionText;
            public final View playIcon;
            public ThumbnailLoader loader;
            public FileEntry item;

            /**
             * text2 and sizeText can be null for layouts that lack those ids; bindView and
             * showItemCount check them before use.
             */
            public ViewHolder(View itemView) {
                this.itemView = itemView;
                thumbnailIcon = itemView.findViewById(R.id.thumbnail_icon);
                icon = (ImageView) thumbnailIcon.findViewById(R.id.icon);
                extensionLayout = thumbnailIcon.findViewById(R.id.extension_layout);
                extensionText = (TextView) thumbnailIcon.findViewById(R.id.extensionText);
                // view layer panel of image view
                thumbnailImage = itemView.findViewById(R.id.thumbnail_image);
                image = (ImageView)thumbnailImage.findViewById(R.id.image);
                playIcon = thumbnailImage.findViewById(R.id.play);
                // line one text
                text1 = (TextView) itemView.findViewById(R.id.text1);
                // line two text
                text2 = (TextView) itemView.findViewById(R.id.text2);
                // file size or folder item count
                sizeText = (TextView) itemView.findViewById(R.id.size);
            }
        }


        /**
         * doInBackground gathers a bitmap and, for folders, an item count on the executor, and
         * onPostExecute applies them to the holder. The image view is held weakly, so a loader
         * that outlives its view does not keep the view alive.
         */
        private class ThumbnailLoader extends AsyncTask<Void, Void, Void> {
            private Bitmap bitmap;
            private Resources resources;
            private FileEntry item;
            private ViewHolder holder;
            private FileListFragment.HiddenFileFilter filter;
            private WeakReference<ImageView> imageRef;
            private int folderItemCount;
            private boolean listingFailed;

            public ThumbnailLoader(Resources resources, ViewHolder holder, FileEntry item
            ) {
                super();
                this.resources = resources;
                this.holder = holder;
                this.imageRef = new WeakReference<ImageView>(holder.image);

                this.item = item;
                filter = FileListFragment2.this.fileFilter;

            }

            /**
             * Inserts one row keyed by the folder URI string in "data", with the count in "fc",
             * the size in "fs" and an optional thumbnail URI. The return value is the SQLite row
             * id, or -1 if the insert fails.
             */
            private long saveFolderFacet(FileObject source, FolderStats stats) {
                SQLiteDatabase db = FileStoreDatabase.getInstance(FileTileAdapter.this.getContext()).getReadableDatabase();
                ContentValues values = new ContentValues();
                values.put("data", source.getUri().toString());
                values.put("fc", stats.count);
                values.put("fs", stats.totalSize);
                if (stats.thumbnailUri != null) {
                    values.put("thumbnail", stats.thumbnailUri.toString());
                }
                return db.insert("folderFacet", null, values);
            }

            /**
             * Uses the image view's current size, or 96 for either side if it is not laid out yet,
             * so the key matches the one loadThumbnail builds. A bitmap cache miss generates the
             * thumbnail and caches it. Any exception is logged and the current bitmap field is
             * returned.
             */
            private Bitmap createThumbnail(URI thUri) {
                int width = holder.image.getWidth();
                if (width == 0) {
                    width = 96;
                }

                int height = holder.image.getHeight();
                try {
                    if (height == 0) {
                        height = 96;
                    }
                    UbiquityFileSystemManager fsManager = (UbiquityFileSystemManager)FileSystemRegistry.getFileSystem();
                    FileObject file = fsManager.resolveFile(thUri, true);


                    final String key = thUri.toString() + "?w=" + width + "&h=" + height;
                    bitmap = bitmapCache.get(key, width, height, null);
                    if(bitmap == null) {
                        ThumbnailGenerator bitmapGen = new ThumbnailGenerator();
                        bitmap = bitmapGen.createThumbnail(file, width, height);
                        if (bitmap != null) {
                            bitmapCache.put(key, bitmap);
                        }
                    }

                    if (bitmap != null) {
                        BitmapDrawable drawable;
                        if (DeviceInfo.isNativeBitmapDrawableSupported()) {
                            drawable = new BitmapDrawable(resources, bitmap);
                        } else {
                            drawable = new ScaledBitmapDrawable(resources, bitmap);
                        }
                        // The drawable is stored under the item's own URI, not thUri, so a folder
                        // tile finds the thumbnail of its folder.jpg on the next bind.
                        if (thumbnailCache != null) {
                            thumbnailCache.put(item.uriString + "?w=" + width + "&h=" + height, drawable);
                        }
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex.toString());
                    ex.printStackTrace();
                }
                return bitmap;
            }

            /**
             * Returns stats from the first row whose "data" matches the folder URI, or null when
             * there is none. Only "fc" and "thumbnail" are read, so totalSize is always 0 here.
             */
            private FolderStats loadFolderFacet(FileObject arg) {
                SQLiteDatabase db = FileStoreDatabase.getInstance(FileTileAdapter.this.getContext()).getReadableDatabase();
                Cursor cursor = db.query("folderFacet", new String[]{"fc", "thumbnail"}, "data=?", new String[]{arg.getUri().toString()}, null, null, null);
                FolderStats folderStats = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {

                        int fic = cursor.getColumnIndex("fc");
                        int thi = cursor.getColumnIndex("thumbnail");
                        int count = cursor.getInt(fic);
                        String th = cursor.getString(thi);
                        URI thumbnail = null;
                        if (th != null) {
                            thumbnail = URI.create(th);
                        }
                        folderStats = new FolderStats(count, 0, thumbnail);
                    }
                    cursor.close();
                }
                return folderStats;
            }

            /**
             * For a folder, the stats come from folderFacet when a row exists, and otherwise are
             * computed and saved. The displayed count comes from a fresh countItems listing, not
             * from the stored stats. For a file, loadBitmap creates the image.
             */
            private void loadFolderInfo() throws IOException {
                if (item.directory) {
                    FolderStats stats = loadFolderFacet(item.file);
                    if (stats == null) {
                        stats = computeFolderInfo();
                    }

                    if (stats.thumbnailUri != null) {
                        bitmap = createThumbnail(stats.thumbnailUri);
                    }
                    folderItemCount = countItems();
                } else {
                    URI fileUri = URI.create(item.uriString);
                    FileObject file = item.file;
                    CacheFileObject cachedFile;
                    if(! (file instanceof EncryptedFileObject)) {
                        cachedFile = new CacheFileObject(file);
                    }
                    bitmap = loadBitmap(item.file);
                }
            }

            /**
             * Finds the extension badge and play icon by id in the tile view, hides the badge, and
             * shows the play icon only for audio or video. The layers cross-fade, while
             * showThumbnail sets them instantly.
             */
            private void applyThumbnail(View vi, ViewHolder holder, Drawable value) {
                holder.image.setImageDrawable(value);
                holder.image.clearColorFilter();
                holder.image.setTag(value);
                View extension = vi.findViewById(R.id.extension_layout);
                if (extension != null) {
                    extension.setVisibility(View.GONE);
                }
                View v = vi.findViewById(R.id.play);
                if (v != null) {
                    if(isAudioOrVideo(holder.item.mimeType)){
                        v.setVisibility(View.VISIBLE);
                    }
                    else {
                        v.setVisibility(View.GONE);
                    }
                }


                holder.thumbnailIcon.animate().alpha(0f).start();
                holder.thumbnailImage.animate().alpha(1f).start();
            }

            /**
             * The text is built from the folderItemCount field, for example "3 items", and
             * coloured with getTintForUri.
             */
            private void showItemCount(ViewHolder holder, int count) {
                if(holder.sizeText != null) {
                    holder.sizeText.setText(folderItemCount + " items");
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setTextColor(getTintForUri(item.getUri()));
                }
            }

            /**
             * Resolves the folder again and lists it directly for encrypted objects, or through a
             * CacheFileObject wrapper otherwise. Children the filter rejects are not counted.
             * Example: 5 children, 2 rejected as hidden, gives 3.
             */
            private int countItems() throws IOException {
                URI uri = URI.create(item.uriString);
                FileObject arg = ((UbiquityFileSystemManager) FileSystemRegistry.getFileSystem()).resolveFile(uri, true);

                FileObject[] children = arg instanceof EncryptedFileObject ? arg.getChildren() : new CacheFileObject(arg).getChildren();
                int fc = 0;
                for (FileObject child : children) {
                    FileEntry entry = FileEntry.fromFile(child);
                    if (filter == null || filter.accept(entry)) {
                        fc++;
                    }
                }
                return fc;
            }

            /**
             * A CacheFileObject whose cache is fresh gets no thumbnail and returns null. For a
             * stale one, a null thumbnail result sets the cache flag. Every other object always
             * attempts a thumbnail.
             */
            private Bitmap loadBitmap(FileObject fileObject) {
                Bitmap bitmap = null;
                if (fileObject instanceof CacheFileObject) {
                    CacheFileObject cacheFile = ((CacheFileObject) fileObject);
                    if (!cacheFile.isCacheFresh()) {
                        bitmap = createThumbnail(fileObject.getUri());
                        if (bitmap == null) {
                            cacheFile.setCacheFlag(true);
                        }
                    }
                } else {
                    bitmap = createThumbnail(fileObject.getUri());
                }
                return bitmap;
            }

            /**
             * Counts only children the filter accepts and adds their lengths; when getLength is
             * unsupported that child adds 0. The folder.jpg check, which ignores case, runs on
             * every child whether or not it is filtered, and the last match wins. The result is
             * saved so later binds read it through loadFolderFacet.
             */
            private FolderStats computeFolderInfo() throws IOException {
                FileObject folder = FileSystemRegistry.getFileSystem().resolve(URI.create(item.uriString));
                FileObject[] files = folder.getChildren();

                int fileCount = 0;
                long totalSize = 0;
                URI thumbnailUri = null;

                for (FileObject file : files) {
                    if (fileFilter == null || fileFilter.accept(FileEntry.fromFile(file))) {
                        fileCount++;
                        try {
                            totalSize += file.getLength();
                        } catch (UnsupportedOperationException x) {
                        }
                    }
                    String fileName = file.getName().toLowerCase();
                    // a folder.jpg becomes the folder thumbnail
                    if (fileName.equals("folder.jpg")) {
                        thumbnailUri = file.getUri();
                    }
                }
                FolderStats folderStats = new FolderStats(fileCount, totalSize, thumbnailUri);
                saveFolderFacet(item.file, folderStats);
                return folderStats;
            }


            /**
             * An IOException sets listingFailed so onPostExecute skips the item count; other
             * exceptions are not caught here.
             */
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    loadFolderInfo();
                } catch (IOException e) {
                    listingFailed = true;
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * AsyncTask does not call this for a cancelled task, so a loader cancelled by a later
             * bindView never writes to the reused holder. The weak reference check covers an image
             * view that has been collected.
             */
            @Override
            protected void onPostExecute(Void result) {
                if (bitmap != null) {
                    ImageView imageView = imageRef.get();
                    if (imageView != null) {

                        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                        View vi = holder.itemView;
                        applyThumbnail(vi, holder, drawable);
                    }
                }
                if (item.directory && !listingFailed) {
                    showItemCount(holder, folderItemCount);
                }

            }


            /**
             * Holds a folder's item count, total size and optional thumbnail URI as fixed values.
             */
            public class FolderStats {
                public final int count;
                public final long totalSize;
                public final URI thumbnailUri;

                public FolderStats(int count, long totalSize, URI thumbnailUri) {
                    this.count = count;
                    this.totalSize = totalSize;
                    this.thumbnailUri = thumbnailUri;
                }
            }
        }

        /**
         * Cancels any running fade from applyThumbnail or showIcon before setting alpha directly.
         * Otherwise a recycled tile could finish an old animation and show the wrong layer.
         */
        private void showThumbnail(ViewHolder holder, Drawable value) {
            holder.image.setImageDrawable(value);
            holder.image.clearColorFilter();
            holder.image.setTag(value);


            if(isAudioOrVideo(holder.item.mimeType)){
                holder.playIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.playIcon.setVisibility(View.GONE);
            }

            holder.thumbnailIcon.animate().cancel();
            holder.thumbnailIcon.setAlpha(0f);

            holder.thumbnailImage.animate().cancel();
            holder.thumbnailImage.setAlpha(1f);
        }

        /**
         * Sets the colour of secondary text, meaning dates, sizes and counts. Wi-Fi or local files
         * get the secondary colour; everything else gets the translucent tint, whether connected
         * or not.
         */
        private int getTintForUri(Uri uri){

            int color;
            String scheme = uri.getScheme();
            if (onWifi || scheme.equals("file")) {
                color = secondaryColor;
            } else {
                color = tintColor;
            }
            return color;
        }

        /**
         * Only consults the drawable cache on the UI thread; actual loading is left to
         * ThumbnailLoader. The 96-pixel fallback matches createThumbnail, so a tile bound before
         * layout still finds entries that were stored before layout. A miss or disabled thumbnails
         * shows the type icon.
         */
        private void loadThumbnail(ViewHolder holder, FileEntry item
        ) {
            final String key;
            boolean isFolder = item.directory;
            Drawable drawable = null;
            if ((isFolder && showFolderThumbnails) || (!isFolder && showFileThumbnails)) {
                int holderWidth = holder.image.getWidth();
                if (holderWidth == 0) {
                    holderWidth = 96;
                }
                int holderHeight = holder.image.getHeight();
                if (holderHeight == 0) {
                    holderHeight = 96;
                }
                key = item.uriString + "?w=" + holderWidth + "&h=" + holderHeight;
                drawable = thumbnailCache.get(key);
            }

            if (drawable == null) {
                showIcon(holder, item);
            } else {
                showThumbnail(holder, drawable);
            }
        }

        /**
         * Only called from showIcon, so the badge belongs to the icon layer and is not shown over
         * a thumbnail.
         */
        private void showExtension (final ViewHolder holder, FileEntry item, int icon){

            if (holder.extensionLayout != null) {
                // The extension badge is shown only for the generic file icon, e.g. "pdf" becomes
                // "PDF". When the name has no extension, the badge is hidden.
                if(icon == R.drawable.ic_file) {
                    String ext = MimeTypes.getExtension(item.name);
                    if (ext != null) {
                        holder.extensionLayout.setVisibility(View.VISIBLE);
                        holder.extensionText.setText(ext.toUpperCase());
                    } else {
                        holder.extensionLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.extensionLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Strips a trailing slash from folders, then, when extensions are hidden, cuts at the last
         * dot only if it is not the first character. For example "report.final.pdf" becomes
         * "report.final" and ".bashrc" stays whole. Folders are cut too, so "v1.2/" shows as "v1".
         */
        private String getDisplayName(FileEntry item) {
            String displayName = item.name;
            if (item.directory && displayName.endsWith("/")) {
                displayName = displayName.substring(0, displayName.length() - 1);
            }
            if (layoutPrefs.isHidingExtensions()) {

                int i = displayName.lastIndexOf('.');
                if (i > 0) {
                    displayName = displayName.substring(0, i);
                }
            }
            return displayName;
        }


        /**
         * Sets the icon and its tint, then makes the icon layer fully visible and the image layer
         * transparent at once, cancelling any running fade.
         */
        private void showIcon(final ViewHolder holder, FileEntry item) {


            int icon = getIconResource(item);
            holder.icon.setImageResource(icon);
            holder.icon.setColorFilter(getIconTint(item));
            showExtension(holder, item, icon);

            holder.thumbnailIcon.animate().cancel();
            holder.thumbnailIcon.setAlpha(1f);
            holder.thumbnailImage.animate().cancel();
            holder.thumbnailImage.setAlpha(0f);
        }

        /**
         * Folders always get the folder icon. Otherwise the media type picks audio, video or
         * image, and anything else, including a null type, gets the generic file icon.
         */
        private int getIconResource(FileEntry item) {
            int icon;
            if (item.directory) {
                icon = R.drawable.ic_folder;
            }
            else {
                String mediaType = getMediaType(item);
                icon = "audio".equals(mediaType) ? R.drawable.ic_audio
                        : "video".equals(mediaType) ? R.drawable.ic_video
                        : "image".equals(mediaType) ? R.drawable.ic_image
                        : R.drawable.ic_file;
            }
            return icon;
        }

        /**
         * Fills the text first, then shows whatever the cache holds, then starts a background
         * loader that may replace the icon and add the folder count. Folders hide sizeText here
         * because their count arrives only from the loader.
         */
        private void bindView(View vi, ArrayAdapter<FileEntry> adapter, int pos) {
            ViewHolder holder = (ViewHolder) vi.getTag();
            FileEntry file = adapter.getItem(pos);
            // name, optionally without extension
            holder.text1.setText(getDisplayName(file));
            holder.text1.setTextColor(getSchemeColor(file.getUri()));

            if (holder.text2 != null) {
                holder.text2.setText(formatDate(file.lastModified));
                holder.text2.setTextColor(getTintForUri(file.getUri()));
            }

            // file size; folders get their item count from the loader
            if(holder.sizeText != null){
                if(!file.directory) {
                    holder.sizeText.setText(FormatUtils.formatSize(file.size));
                    holder.sizeText.setTextColor(getTintForUri(file.getUri()));
                    holder.sizeText.setVisibility(View.VISIBLE);
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                }
            }

            // The item is stored on the holder before loadThumbnail, because showThumbnail reads
            // holder.item.mimeType to decide whether the play icon is shown.
            holder.item = file;

            loadThumbnail(holder, file);
            // no background loading for OBEX sources
            if (!file.getUri().getScheme().equals("obex")) {
                // Stops the loader from the tile's previous bind so its result cannot land on this
                // entry; cancel(false) does not interrupt work already running in the background.
                if (holder.loader != null) {
                    holder.loader.cancel(false);
                }
                holder.loader = new ThumbnailLoader(getResources(), holder, file);
                holder.loader.executeOnExecutor(executor);
            }
        }

        /**
         * Reuses the recycled view when given one; only a fresh view is inflated with the current
         * layout resource.
         */
        @Override
        public View getView(int position, View vi, ViewGroup parent) {
            if (vi == null) {
                vi = createTileView(parent);
            }
            bindView(vi, this, position);
            return vi;
        }

        /**
         * Re-reads the size before notifying. Only tiles inflated after this use the new layout
         * resource, while recycled views keep the one they were created with.
         */
        @Override
        public void notifyDataSetChanged() {

            layoutSize = prefs.getString("layout.size", "medium");

            layoutRes = getLayoutResource(viewMode, layoutSize);
            super.notifyDataSetChanged();
        }
    }


    /**
     * Reads the active network and, only when connected or onWifi actually changed, sets the
     * adapter again. That rebinds every visible tile with recomputed colours.
     */
    void updateConnectivity() {
        boolean changed = false;
        ConnectivityManager connMgr = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean connected = false;
        boolean onWifi = false;
        if (networkInfo != null){
            connected = networkInfo.isConnectedOrConnecting();
            onWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        if(connected != this.connected){
            this.connected = connected;
            changed = true;
        }
        if(onWifi != this.onWifi){
            this.onWifi = onWifi;
            changed = true;
        }
        if(changed) {

            if ((listView == null) && (adapter == null)) {
                NullPointerException e = new NullPointerException("updateConnectivity");
                FirebaseCrash.report(e);
            } else {
                listView
                        .setAdapter(adapter);
            }

        }
    }

    /**
     * Pairs with the registration in onResume, so the receiver is registered only between those
     * two callbacks.
     */
    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Registers for the system connectivity broadcast each time the fragment resumes; each change
     * calls updateConnectivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getContext().registerReceiver(connectivityReceiver, filter);
    }
}
