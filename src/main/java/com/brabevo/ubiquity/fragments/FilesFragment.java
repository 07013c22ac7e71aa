/*
 * Lists one folder of the virtual file system in a RecyclerView and lets the user act on the
 * entries. onViewCreated starts FilesLoader with the fragment arguments. The loader resolves the
 * "data" URI through FileSystemRegistry and turns each child into a FileItem on a background
 * thread. onLoadFinished passes the list to showResults, which filters and sorts it in place and
 * hands it to FilesAdapter. Binding a row starts a ThumbnailTask on the fragment's single-thread
 * executor. A long click opens a contextual action mode run by FileActionModeCallback. Its copy
 * and move actions store the chosen URIs in StorageRoots, and a later paste, from the options menu
 * or the action mode, reads them back to open a transfer dialog. The loader also registers itself
 * for file-system change events, so changes to the folder trigger a reload.
 */
package com.brabevo.ubiquity.fragments;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.events.ProgressCallbacks;
import com.brabevo.thumbnail.ThumbnailGenerator;
import com.brabevo.texteditor.TextEditorActivity;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.util.FileColors;
import com.brabevo.ubiquity.util.ShareHelper;
import com.brabevo.ubiquity.dialogs.CompressDialog;
import com.brabevo.ubiquity.dialogs.ConflictDialog;
import com.brabevo.ubiquity.dialogs.DecryptDialog;
import com.brabevo.ubiquity.dialogs.DeleteDialog;
import com.brabevo.ubiquity.dialogs.EncryptDialog;
import com.brabevo.ubiquity.dialogs.FilePropertiesDialog;
import com.brabevo.ubiquity.dialogs.MoveTaskDialog;
import com.brabevo.ubiquity.dialogs.NewFolderDialog;
import com.brabevo.ubiquity.dialogs.RenameDialog;
import com.brabevo.ubiquity.dialogs.UncompressDialog;
import com.brabevo.ubiquity.dialogs.UnzipDialog;
import com.brabevo.ubiquity.dialogs.ZipRequestTask;
import com.brabevo.ubiquity.files.FileListLoader;
import com.brabevo.ubiquity.files.FileStore;
import com.brabevo.ubiquity.storage.FileEntry;
import com.brabevo.ubiquity.storage.StorageRoots;
import com.brabevo.util.BitmapCache;
import com.brabevo.util.DeviceInfo;
import com.brabevo.util.FormatUtils;
import com.brabevo.util.ImageCache;
import com.brabevo.util.MimeTypes;
import com.brabevo.util.ScaledBitmapDrawable;
import com.brabevo.vfs.FileManager;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.widget.EmptyStateView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<FilesFragment.FileItem>> {
    public final static String TAG = FilesFragment.class.getSimpleName();
    /**
     * Gates the printing of stack traces for thumbnail and child-count failures in ThumbnailTask;
     * other paths log regardless.
     */
    public static boolean DEBUG = false;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Single-thread executor created in onCreate and shut down in onDestroy, so thumbnail tasks
     * run one after another in the order rows are bound.
     */
    private Executor executor;
    private FilesAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Read from the "uri" argument; it picks the empty-state icon by its scheme and supplies the
     * bookmark name.
     */
    private Uri rootUri;
    /**
     * Read from the "data" argument; this is the folder being listed, the paste target, the parent
     * for new files and folders, and the bookmarked location.
     */
    private Uri dataUri;

    private FileActionModeCallback actionCallback;
    /**
     * Non-null only while the contextual action mode is showing;
     * FileActionModeCallback.onDestroyActionMode sets it back to null, and both click handlers
     * branch on it.
     */
    private ActionMode actionMode;

    private FilesCallbacks callbacks;

    /**
     * 1 selects a vertical list and 2 a two-column grid; onPrepareOptionsMenu uses it to show only
     * the switch to the other mode.
     */
    private int viewMode = 1;

    private SortComparator sorter;
    private FilterPredicate filter;

    /**
     * Snapshot of one folder child, taken once when the loader lists the folder; every field
     * except mimeType is final.
     */
    public static class FileItem {

        private FileItem(String name, long modified, long size, boolean isDirectory,
                         boolean isHidden, String mimeType, Uri uri) {
            this.name = name;
            this.modified = modified;
            this.size = size;

            this.isDirectory = isDirectory;
            this.hidden = isHidden;
            this.mimeType = mimeType;
            this.uri = uri;

        }

        /**
         * Each getter on the FileObject may throw IOException, which propagates;
         * FilesLoader.listFiles catches it and skips just that child.
         */
        public static FileItem fromVfs(FileObject child) throws IOException {
            String name = child.getName();
            long lastModified = child.getLastModified();
            long length = child.getLength();
            boolean isDirectory = child.isFolder();
            boolean isHidden = child.isHidden();
            // The virtual file system hands out java.net.URI, so it is converted to an android Uri
            // through its string form.
            Uri uri = Uri.parse(child.getUri().toString());
            String mimeType =  child.getContentType();
            // When the file system reports no content type, the MIME type is guessed from the file
            // name.
            if (mimeType == null) {
                mimeType = MimeTypes.getMimeType(name);
            }
            return new FileItem(name, lastModified, length, isDirectory, isHidden,
                    mimeType, uri);
        }

        public final String name;
        public final long modified;
        public final long size;
        public final boolean isDirectory;
        public final boolean hidden;
        public final Uri uri;
        public String mimeType;
    }

    /**
     * Decides which items reach the adapter. Directories always pass the type test. filterType 1,
     * 2 and 3 keep only audio, video or image files, judged by extension, and any other value
     * keeps every file. Hidden items are then kept only when showHidden is true.
     */
    private static class FilterPredicate {
        private int filterType = 0;
        private boolean showHidden;

        FilterPredicate(int filterType, boolean showHidden) {
            this.filterType = filterType;
            this.showHidden = showHidden;
        }

        public boolean matches(FileItem item) {
            boolean result = true;
            if (!item.isDirectory) {
                String extension = MimeTypes.getExtension(item.name);
                switch (filterType) {
                    case 1:
                        result =  MimeTypes.isAudio(extension);
                        break;
                    case 2:
                        result = MimeTypes.isVideo(extension);
                        break;
                    case 3:
                        result = MimeTypes.isImage(extension);
                        break;
                }
            }
            // Example: a hidden "song.mp3" with filterType 1 and showHidden false gives true &
            // false, so it is dropped; a visible one keeps the type result unchanged.
            return item.hidden ? result & showHidden : result;
        }

    }

    /**
     * Orders items with every directory before every file, then by sortField: 0 name, 1 extension,
     * 2 size, 3 last-modified time. For fields 1 to 3, ties fall back to the name.
     */
    private static class SortComparator implements Comparator<FileItem> {
        private int sortField;
        private boolean descending;

        public SortComparator(int mode, boolean descending) {
            this.sortField = mode;
            this.descending = descending;
        }

        public int compareItems(FileItem f1, FileItem f2) {
            int result;

            // The folder-first decision returns before the descending flip below, so folders stay
            // on top in both directions.
            if (f1.isDirectory && !f2.isDirectory) {
                return -1;
            }

            else
            if (!f1.isDirectory && f2.isDirectory) {
                return 1;
            }

            switch (sortField) {
                case 0:
                    result = f1.name.compareTo(f2.name);
                    break;
                case 1:
                    // Names without an extension are compared as "", so in ascending order they
                    // come before names that have one.
                    String type1 = MimeTypes.getExtension(f1.name);
                    if (type1 == null) {
                        type1 = "";
                    }

                    String type2 = MimeTypes.getExtension(f2.name);
                    if (type2 == null) {
                        type2 = "";
                    }

                    result = type1.compareTo(type2);
                    break;
                case 2:
                    // The long difference is reduced to its sign rather than cast to int, since a
                    // cast would cut off the high bits of large sizes.
                    long diffSize = f1.size - f2.size;

                    if (diffSize > 0) {
                        result =  1;
                    } else if (diffSize < 0) {
                        result =  -1;
                    } else {
                        result = 0;
                    }
                    break;

                case 3:
                    // Same sign reduction as for size, applied to the modification times in
                    // milliseconds.
                    long diffModified = f1.modified - f2.modified;
                    if (diffModified > 0) {
                        result =  1;
                    } else if (diffModified < 0) {
                        result = -1;
                    } else {
                        result = 0;
                    }
                    break;
                default:
                    result = 1;
            }


            // Example: "b.txt" and "a.txt" both 100 bytes under size sorting give 0 here, so the
            // name comparison puts "a.txt" first.
            if (result == 0 && sortField != 0) {
                result = f1.name.compareTo(f2.name);
            }

            // Negating only non-zero results keeps equal items equal in descending order.
            if (result != 0 && descending) {
                result = -result;
            }

            return result;
        }

        @Override
        public int compare(FileItem f1, FileItem f2) {
            return compareItems(f1, f2);
        }

    }

    /**
     * Background job for one bound row. It loads or generates a thumbnail and, for directories,
     * counts the children. It then updates the row only if that row still owns this task.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a pending task does not keep a discarded row view alive.
         */
        private WeakReference<FilesAdapter.FileViewHolder> holderRef;
        private FileItem item;
        private Context appContext;
        private ImageCache thumbCache;
        private BitmapCache diskCache;
        private Drawable drawable;
        private int itemCount;

        public ThumbnailTask(FilesAdapter.FileViewHolder holder, FileItem item) {
            // The application context is kept instead of the view's context so the task does not
            // hold on to the activity.
            appContext = holder.itemView.getContext().getApplicationContext();
            holderRef = new WeakReference<FilesAdapter.FileViewHolder>(holder);
            this.item = item;
        }

        /**
         * Keyed by the item URI string. A bitmap is looked up in diskCache at 96x96 when that
         * cache is set. On a miss, the file is resolved and ThumbnailGenerator makes a 128x128
         * bitmap, which is written back to diskCache. The bitmap is wrapped as BitmapDrawable or
         * ScaledBitmapDrawable depending on DeviceInfo, and null comes back when no bitmap could
         * be made.
         */
        private Drawable loadThumbnail() throws IOException {
            BitmapDrawable drawable = null;
            String key = item.uri.toString();
            Bitmap bitmap = null;

            if (diskCache != null) {
                bitmap = diskCache.get(key, 96, 96, null);
            }

            if (bitmap == null) {
                FileObject child = FileSystemRegistry.getFileSystem()
                        .resolve(URI.create(item.uri.toString()));

                bitmap = new ThumbnailGenerator().createThumbnail(child, 128, 128);

                if (diskCache != null && bitmap != null) {
                    diskCache.put(key, bitmap);
                }
            }

            if (bitmap != null) {
                Resources res = appContext.getResources();
                if (DeviceInfo.isNativeBitmapDrawableSupported()) {
                    drawable = new BitmapDrawable(res, bitmap);
                } else {
                    drawable = new ScaledBitmapDrawable(res, bitmap);
                }

                if (thumbCache != null) {
                    thumbCache.put(key, drawable);
                }
            }
            return drawable;
        }

        /**
         * The text comes from the itemCount field filled in doInBackground; for example, a folder
         * with 5 children shows "5 items".
         */
        private void showItemCount(FilesAdapter.FileViewHolder holder, long childCount) {
            if (holder.sizeText != null) {
                holder.sizeText.setText(itemCount + " items");
                holder.sizeText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Clears the tint that bindIcon applied, so the thumbnail shows in its own colors. It also
         * stores the drawable as the view's tag and hides the extension overlay when the layout
         * has one.
         */
        private void showThumbnail(FilesAdapter.FileViewHolder holder, Drawable drawable) {
            ImageView thumbnail = holder.icon;

            thumbnail.setImageDrawable(drawable);
            thumbnail.clearColorFilter();
            thumbnail.setTag(drawable);
            View v = holder.itemView.findViewById(R.id.extension_layout);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        /**
         * Resolves the folder again and counts its direct children; an IOException leaves
         * itemCount at its default of 0.
         */
        private int countChildren() throws IOException {
            return FileSystemRegistry.getFileSystem().
                    resolve(URI.create(item.uri.toString()))
                    .getChildren().length;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Failures are swallowed: drawable stays null and itemCount stays 0, so the row keeps its
         * icon and shows "0 items" for a folder.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                drawable = loadThumbnail();
            } catch (IOException ex) {
                if (DEBUG) ex.printStackTrace();
            }

            if (item.isDirectory) {
                try {
                    itemCount = countChildren();
                } catch (IOException ex) {
                    if (DEBUG) ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask skips onPostExecute for a task cancelled in onBindViewHolder. The
            // ownership check also covers a row that was rebound without its task being cancelled
            // first.
            FilesAdapter.FileViewHolder holder = holderRef.get();
            // holder may have changed hands
            if (holder != null && holder.task == this) {
                if (drawable != null) {
                    showThumbnail(holder, drawable);
                }
                if (item.isDirectory) {
                    showItemCount(holder, itemCount);
                }
            }
        }
    }

    /**
     * Non-static so it can use the fragment's executor and getContext. The item list is replaced
     * wholesale through setItems.
     */
    private class FilesAdapter
            extends RecyclerView.Adapter<FilesAdapter.FileViewHolder> {
        private List<FileItem> items;
        private int itemLayoutRes;
        private LayoutInflater inflater;
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FilesAdapter.this.clickListener != null) {
                    FilesAdapter.this.clickListener.onClick(v);
                }
            }
        };
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (FilesAdapter.this.longClickListener != null) {
                    return FilesAdapter.this.longClickListener.onLongClick(view);
                }
                return false;
            }
        };
        /**
         * Supplies the tint color applied to each icon in bindIcon.
         */
        private FileColors iconResolver;

        /**
         * Read only by textColorFor: 2 gives remote entries the primary color, 1 keeps the
         * secondary color for drive, dropbox and onedrive schemes, and any other value gives the
         * no-connection color.
         */
        private int colorMode;

        /**
         * Some tile layouts lack the text2 or size views, so those fields can be null and binding
         * checks them.
         */
        class FileViewHolder extends RecyclerView.ViewHolder {
            public final TextView title;
            public final TextView subtitle;
            public final TextView sizeText;
            public final ImageView icon;
            /**
             * The thumbnail task that is currently allowed to update this row.
             */
            public ThumbnailTask task;

            public FileViewHolder(View view) {
                super(view);
                this.title = (TextView) view.findViewById(R.id.text1);
                this.subtitle = (TextView) view.findViewById(R.id.text2);
                this.sizeText = (TextView) view.findViewById(R.id.size);
                this.icon = (ImageView) view.findViewById(R.id.image);
            }
        }

        /**
         * itemLayoutRes is fixed here to the medium list tile; useGridLayout and useListLayout
         * only swap the layout manager.
         */
        FilesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
            iconResolver = new FileColors(context);
            itemLayoutRes = layoutFor(1, 2);
        }

        /* Return the text color for the file item */
        private int textColorFor(Uri f) {
            final String scheme = f.getScheme();
            int colorPrimary = themeColor(android.R.attr.textColorPrimary);
            int colorSecondary = themeColor(android.R.attr.textColorSecondary);
            int colorNoConnection = themeColor(R.attr.textColorNoConnection);
            int result = colorSecondary;

            if (scheme.equals("file")) {
                result = colorPrimary;
            } else {
                if (this.colorMode == 2) {
                    result = colorPrimary;
                }
                else if (this.colorMode == 1) {
                    switch (scheme) {
                        case "drive":
                        case  "dropbox":
                        case  "onedrive":
                            break;
                        default:
                            result = colorNoConnection;
                    }

                } else {
                    result = colorNoConnection;
                }

            }

            return result;
        }

        /**
         * Directories get the folder icon; files are chosen by the category from mimeCategory,
         * with the generic file icon for anything that is not audio, video or image.
         */
        private int iconFor(FileItem item) {
            int result;

            if (item.isDirectory) {
                result = R.drawable.ic_folder;
            } else {
                String mimeCategory = mimeCategory(item);
                if ("audio".equals(mimeCategory)) {
                    result = R.drawable.ic_audio;
                } else if ("video".equals(mimeCategory)) {
                    result = R.drawable.ic_video;
                } else if ("image".equals(mimeCategory)) {
                    result = R.drawable.ic_image;
                } else {
                    result = R.drawable.ic_file;
                }
            }
            return result;
        }

        /**
         * Requiring the dot past index 0 keeps names like ".nomedia" whole. Only the last
         * extension is removed, so "a.tar.gz" becomes "a.tar".
         */
        private String stripExtension(String s) {
            int i = s.lastIndexOf('.');
            String result = s;
            if (i > 0) {
                result = s.substring(0, i);
            }
            return result;
        }

        /**
         * The tint from FileColors stays until a thumbnail replaces the icon and clears it.
         */
        private void bindIcon(FileViewHolder holder, FileItem item) {
            int iconResId = iconFor(item);
            holder.icon.setImageResource(iconResId);
            holder.icon.setColorFilter(tintFor(item));
        }

        private int tintFor(FileItem item) {
            return iconResolver.colorOf(item).color;
        }

        /* Returns the top level type of the item's mime type, the part
        before the '/', or null if there is none */
        private String mimeCategory(FileItem item) {
            String mimeType = item.mimeType;
            if (mimeType == null) {
                mimeType = MimeTypes.getMimeType(item.name);
            }
            String type = null;
            if (mimeType != null) {
                if (mimeType.equals("application/ogg")) {
                    // ogg files start with application, but are audio files
                    type = "audio";
                } else {
                    int i = mimeType.indexOf('/');
                    if (i != -1) {
                        type = mimeType.substring(0, i);
                    }
                }
            }
            return type;
        }

        /**
         * viewMode 1 with tileSize 2, and any unknown combination, fall through to the medium list
         * tile.
         */
        private int layoutFor(int viewMode, int tileSize) {
            int result = R.layout.list_tile_medium;
            switch (viewMode) {
                case 1:
                    switch (tileSize) {
                        case 1:
                            result = R.layout.list_tile_small;
                            break;
                        case 3:
                            result = R.layout.list_tile_large;
                            break;
                    }
                    break;

                case 2:
                    switch (tileSize) {
                        case 1:
                            result = R.layout.grid_tile_small;
                            break;
                        case 2:
                            result = R.layout.grid_tile_medium;
                            break;
                        case 3:
                            result = R.layout.grid_tile_large;
                            break;
                    }
                    break;
            }
            return result;
        }

        /**
         * Looks up one color attribute and returns 0 when it has no color value. The TypedArray is
         * recycled before returning.
         */
        private int themeColor(int attrId) {
            TypedValue typedValue = new TypedValue();
            TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { attrId });
            int result = a.getColor(0, 0);
            a.recycle();
            return result;
        }
        /**
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * onCreateViewHolder hands the listener held at that moment to each new view, so it must
         * be set before rows are created, as onCreateView does before setAdapter.
         */
        public void setOnItemClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        public void setOnItemLongClickListener(View.OnLongClickListener longListener) {
            this.longClickListener = longListener;
        }

        /**
         * Binds the text and tinted icon at once, then replaces any running thumbnail task for
         * this row.
         */
        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            FileItem item = items.get(position);
            holder.title.setText(stripExtension(item.name));
            holder.title.setTextColor(textColorFor(item.uri));
            if (holder.subtitle != null) {
                holder.subtitle.setText(FormatUtils.formatDate(item.modified));
            }
            if (holder.sizeText != null) {
                holder.sizeText.setText(FormatUtils.formatSize(item.size));
            }
            bindIcon(holder, item);

            if (holder.task != null) {
                // Make sure an older task does not execute after a newer one
                holder.task.cancel(false);
            }
            // Runs on the fragment's single-thread executor, so a long thumbnail job delays those
            // queued behind it.
            holder.task = new ThumbnailTask(holder, item);
            holder.task.executeOnExecutor(executor);
        }

        /**
         * Every tile layout must contain tile_image_frame_layout, since the cast and addView are
         * unconditional. Two thumbnail layers are stacked in that frame before the click listeners
         * are attached.
         */
        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View view = inflater.inflate(itemLayoutRes, parent, false);

            FrameLayout rootView = (FrameLayout) view.findViewById(R.id.tile_image_frame_layout);
            View layer1 = inflater.inflate(R.layout.grid_thumbnail1a, parent, false);
            rootView.addView(layer1);

            View layer2 = inflater.inflate(R.layout.grid_thumbnail1b, parent, false);
            rootView.addView(layer2);

            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);

            FileViewHolder holder = new FileViewHolder(view);
            return holder;
        }

        /**
         * Keeps the caller's list itself; the caller must then call notifyDataSetChanged, as
         * showResults does.
         */
        public void setItems(List<FileItem> items) {
            this.items = items;
        }
    }

    /**
     * "uri" and "data" are read back in onCreate, and the same Bundle goes to initLoader, where
     * FilesLoader reads "data".
     */
    public static FilesFragment newInstance(Uri rootUri, Uri dataUri) {
        Bundle args = new Bundle();
        args.putParcelable("uri", rootUri);
        args.putParcelable("data", dataUri);

        FilesFragment fragment = new FilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works in place: rejected items are removed from the given list, which is then sorted and
     * returned. With the list from FilesLoader, this also changes the copy the loader keeps for
     * redelivery.
     */
    private List<FileItem> filterAndSort(List<FileItem> data, FilterPredicate filter, SortComparator sorter) {
        if (filter != null) {
            Iterator<FileItem> iterator = data.iterator();
            while (iterator.hasNext()) {
                if (!filter.matches(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        if (sorter != null) {
            Collections.sort(data, sorter);
        }
        return data;
    }

    /**
     * Chooses the empty-state icon by the root scheme, with the folder icon for unknown schemes;
     * nothing is set up when rootUri is null.
     */
    private void showSchemeIcon(View view, Uri rootUri) {
        EmptyStateView emptyState = new EmptyStateView(view.getContext(), view);

        if (rootUri != null) {
            String scheme = rootUri.getScheme();
            switch (scheme) {
                case "android":
                    emptyState.setIcon(R.drawable.ic_phone_android_24px);
                    break;
                case "drive":
                    emptyState.setIcon(R.drawable.ic_drive);
                    break;
                case "dropbox":
                    emptyState.setIcon(R.drawable.ic_dropbox);
                    break;
                case "onedrive":
                    emptyState.setIcon(R.drawable.ic_onedrive);
                    break;
                case "private":
                    emptyState.setIcon(R.drawable.ic_private);
                    break;
                case "obex":
                    emptyState.setIcon(R.drawable.ic_phone_bluetooth);
                    break;
                case "archive":
                    emptyState.setIcon(R.drawable.ic_compress);
                    break;
                default:
                    emptyState.setIcon(R.drawable.ic_folder);
            }

            emptyState.setUri(rootUri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FilesCallbacks, otherwise this cast throws
        // ClassCastException.
        callbacks = (FilesCallbacks) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            rootUri = getArguments().getParcelable("uri");
            dataUri = getArguments().getParcelable("data");
        }

        setHasOptionsMenu(true);

        // Created here and shut down in onDestroy; thumbnail tasks started from onBindViewHolder
        // depend on it.
        executor = Executors.newSingleThreadExecutor();

        // Filter type 1 shows directories plus files whose extension MimeTypes.isAudio accepts,
        // and hides hidden entries. The sorter orders by name ascending, folders first.
        filter = new FilterPredicate(1, false);
        sorter = new SortComparator(0, false);
    }

    @Override
    public Loader<List<FileItem>> onCreateLoader(int id, Bundle args) {
        // args is either the fragment arguments from initLoader or the Bundle built in refresh.
        return new FilesLoader(getContext(), args);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.files_options_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.files_recycler_view, container, false);
        
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // viewMode is 1 on first creation, so the list layout is used.
        switch (viewMode) {
            case 1:
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                break;
            case 2:
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                break;
        }
        recyclerView.setHasFixedSize(true);
        // A vertical divider is added in both list and grid modes.
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);

        recyclerView.addItemDecoration(divider);

        adapter = new FilesAdapter(getContext());
        // Acts only while the action mode is showing; each click raises the selection count shown
        // in its title.
        adapter.setOnItemClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                                if (actionMode != null) {
                                                    boolean isSelected = v.isSelected();

                                                    if (isSelected) {
                                                    } else {
                                                    }
                                                    if (actionCallback != null) {
                                                        actionCallback.incrementSelection(actionMode);
                                                    }
                                                }
                                           }
        });
        // The first long click starts the action mode for the current folder and counts one
        // selection. Once the mode is active, a long click starts a drag with empty plain-text
        // clip data instead.
        adapter.setOnItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionMode == null) {
                    actionCallback = new FileActionModeCallback(v.getContext(), dataUri);
                    // onDestroyActionMode casts this back to FilesFragment to clear actionMode, so
                    // it must be set before the mode starts.
                    actionCallback.fragment = FilesFragment.this;
                    actionCallback.fragmentManager = getFragmentManager();
                    AppCompatActivity activity = (AppCompatActivity) getActivity();

                    actionMode = activity.startSupportActionMode(actionCallback);

                    actionCallback.incrementSelection(actionMode);

                } else {
                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);

                    v.startDrag(data, shadow, null, 0);
                }
                return true;
            }
        });

        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // A pull-to-refresh reloads the folder from its source; showResults turns the spinner off.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return view;
    }

    @Override
    public void onLoaderReset(Loader<List<FileItem>> loader) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ExecutorService) executor).shutdown();
    }

    /**
     * Only the layout manager changes; the tile layout chosen in the adapter stays the same.
     */
    private void useListLayout() {
        viewMode = 1;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
    }

    private void useGridLayout() {
        viewMode = 2;
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter.notifyDataSetChanged();
    }

    /**
     * StorageRoots holds the pending operation name and URIs stored by the action mode. "copy"
     * opens ConflictDialog and "move" opens MoveTaskDialog, each targeting the current folder.
     * Other names do nothing, and the stored roots are left in place.
     */
    private void pasteFiles() {
        String op = StorageRoots.getRoot();
        switch (op) {
            case "copy":
                Uri[] uris = StorageRoots.getRoots();
                Uri targetUri = dataUri;
                ConflictDialog conflictDialog = ConflictDialog.newInstance(uris, targetUri);
                conflictDialog.show(getFragmentManager(), null);
                break;

            case "move":
                uris = StorageRoots.getRoots();
                targetUri = dataUri;
                MoveTaskDialog transferDialog = MoveTaskDialog.newInstance(uris, targetUri);
                transferDialog.show(getFragmentManager(), null);
                break;

            default:
        }
    }

    /**
     * Opens the text editor with the current folder as the intent data.
     */
    private void createNewFile() {
        Intent editIntent = new Intent(getContext(), TextEditorActivity.class);
        editIntent.setData(dataUri);
        startActivity(editIntent);
    }

    private void createNewFolder() {
        NewFolderDialog newFolderDialog = NewFolderDialog.newInstance(dataUri);
        newFolderDialog.show(getFragmentManager(), newFolderDialog.getClass().getSimpleName());
    }

    /**
     * The bookmark name is the last path segment of rootUri, while the saved location is dataUri.
     * The menu is invalidated so it is rebuilt after the save.
     */
    private void saveBookmark() {
        String rootName = rootUri.getLastPathSegment();
        FileStore store = FileStore.getInstance();
        store.addBookmark(rootName, dataUri);

        Toast.makeText(getContext(), R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * restartLoader drops the old loader. The "refresh" flag makes FilesLoader call refresh on the
     * folder before listing, and without a "type" every child is accepted.
     */
    private void refresh() {
        Bundle args = new Bundle();
        args.putParcelable("data", dataUri);
        args.putBoolean("refresh", true);

        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Shows the spinner for refreshes started from the menu; showResults hides it when
                // the load finishes.
                swipeRefresh.setRefreshing(true);
                refresh();
                result = true;
                break;
            case R.id.menu_grid_layout:
                useGridLayout();
                result = true;
                break;
            case R.id.menu_list_layout:
                useListLayout();
                result = true;
                break;
            case R.id.menu_paste:
                pasteFiles();
                result = true;
                break;
            case R.id.menu_new_file:
                createNewFile();
                result = true;
                break;
            case R.id.menu_new_folder:
                createNewFolder();
                result = true;
                break;
            case R.id.menu_save_bookmark:
                saveBookmark();
                result = true;
                break;
            default:
                result = false;
        }
        // Items not handled here go to the superclass.
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
        showResults(loader, data);
    }

    /**
     * Clears the refresh spinner whichever way the load was started. The filtered and sorted list
     * is then shown through a full adapter refresh.
     */
    public void showResults(Loader<List<FileItem>> loader, List<FileItem> data) {
        swipeRefresh.setRefreshing(false);

        List<FileItem> allItems = filterAndSort(data, filter, sorter);
        adapter.setItems(allItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the switch to the other layout is shown; the menu must contain both items, or
        // findItem returns null.
        menu.findItem(R.id.menu_list_layout).setVisible(viewMode == 2);
        menu.findItem(R.id.menu_grid_layout).setVisible(viewMode == 1);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showSchemeIcon(view, rootUri);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // initLoader reuses an existing loader with id 0 and its cached data instead of starting a
        // new one.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    /**
     * Static so it keeps no reference to the fragment. It caches the last result, reloads on
     * file-system change events and lists the folder from the "data" argument.
     */
    private static class FilesLoader extends AsyncTaskLoader<List<FileItem>>
            implements ProgressCallbacks.ChangeListener {
        public final static String TAG = FileListLoader.class.getSimpleName();
        private List<FileItem> data = null;
        private Uri uri;
        private String type;
        private boolean refresh;

        private ProgressCallbacks.ChangeListener listener;

        /**
         * Reads "data" (folder URI), optional "type" (child filter) and "refresh" (default false).
         */
        FilesLoader(Context context, Bundle args) {
            super(context);
            this.uri = args.getParcelable("data");
            this.type = args.getString("type");
            this.refresh = args.getBoolean("refresh", false);
        }
        /**
         * A failure on one child skips only that child. Any other failure, such as an unresolvable
         * URI, returns whatever was collected so far, possibly an empty list.
         */
        public List<FileItem> listFiles() {
            List<FileItem> result = new ArrayList<>();

            try {
                FileObject parent = FileSystemRegistry.getFileSystem()
                        .resolve(URI.create(uri.toString()));
                if (refresh) {
                    parent.refresh();
                }

                for (FileObject child : parent.getChildren()) {
                    try {
                        if (matchesType(child, type)) {
                            result.add(FileItem.fromVfs(child));
                        }
                    } catch (IOException ex) {
                        Log.w(TAG, ex.toString());
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        private boolean matchesType(FileObject child, String type) {
            boolean result = true;

            if (type != null && !type.equals("*/*")) {
                if (type.equals("vnd.smart40.file/directory")) {
                    try {
                        result = child.isFolder();
                    } catch (IOException ex) {
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Each event from the file system for this folder triggers a reload through
         * onContentChanged.
         */
        @Override
        public void onChange(Object source, int type, Object content) {
            Log.d(TAG, "eventUpdate("+source+","+type+","+content+") " + uri);

            onContentChanged();
        }

        /**
         * The result is cached even while stopped, so onStartLoading can deliver it later. After a
         * reset it is dropped.
         */
        @Override
        public void deliverResult(List<FileItem> data) {
            if (isReset()) {
                return;
            }

            this.data = data;

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        public List<FileItem> loadInBackground() {
            return listFiles();
        }

        @Override
        public void onContentChanged() {
            // Setting refresh first makes the next load re-read the folder from its source instead
            // of from cached state.
            refresh = true;
            super.onContentChanged();
        }

        /**
         * Stops loading, drops the cached list and unregisters the change listener so events stop
         * reaching a reset loader.
         */
        @Override
        protected void onReset() {
            onStopLoading();
            data = null;
            if (listener != null) {
                ((FileSystemManager) FileSystemRegistry.getFileSystem())
                        .unregisterEventListener(listener);
                listener = null;
            }
        }

        /**
         * Delivers cached data at once, then loads again when there is no data or a change is
         * pending. The change listener is registered only on the first start after creation or a
         * reset.
         */
        @Override
        protected void onStartLoading() {
            Log.d(TAG, "onStartLoading " + uri);

            if (data != null) {
                deliverResult(data);
            }

            if (takeContentChanged() || data == null) {
                forceLoad();
            }

            if (listener == null) {
                listener = this;
                ((FileSystemManager) FileSystemRegistry.getFileSystem())
                        .registerEventListener(uri, false, listener);
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

    }

    /**
     * Runs the contextual action mode started by a long click. It keeps the selection count and
     * the selected entries, and sends each menu action to a dialog, to StorageRoots or to sharing.
     */
    private static class FileActionModeCallback implements ActionMode.Callback {
        private Context context;
        private FragmentManager fragmentManager;
        private Fragment fragment;
        private Menu menu;
        private MenuItem pasteItem;
        private int selectionCount = 0;
        /**
         * Replaced with an empty list in onCreateActionMode. With it empty, firstSelectedUri
         * throws IndexOutOfBoundsException and the uris[0] lookups in move and copy throw
         * ArrayIndexOutOfBoundsException.
         */
        private List<FileEntry> selectedItems;
        protected Uri uri;
        private boolean remote;
        private boolean targetMissing;
        private int directoryCount;
        private int fileCount;
        private int symlinkCount;
        private int hiddenCount;
        private int unreadableCount;

        public FileActionModeCallback(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        /**
         * Compute the capabilities allowed by the current folder
         */
        private void computeCapabilities() {
            switch (uri.getScheme()) {
                case "file": case "android":
                    this.remote = false;
                    break;
                default:
                    this.remote = true;
            }

            try {
                this.targetMissing = !FileSystemRegistry.getFileSystem()
                        .resolve(URI.create(uri.toString())).exists();
            } catch (IOException ex) {
                this.targetMissing = false;
            }

            this.directoryCount = 0; this.fileCount = 0; this.symlinkCount = 0;
            this.hiddenCount = 0; this.unreadableCount = 0;
        }

        /**
         * Centered short toast asking the user to pick a destination folder.
         */
        private void showTargetFolderToast(String operation) {
            Toast toast = Toast.makeText(this.context, R.string.select_target_folder, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        /**
         * Local files can always be moved; otherwise FileManager.canUpdateFiles decides. When it
         * refuses, a toast explains and nothing is stored.
         */
        private void moveSelection() {
            Uri[] uris = selectedUris();
            boolean canUpdate = uris[0].getScheme().equals("file")
                    || FileManager.getInstance().canUpdateFiles();

            if (!canUpdate) {
                CharSequence message = "Settings do not allow transfer of files when Wi-Fi isn't available";
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            } else {
                // Stores the operation and URIs for a later paste from the options menu or from
                // this mode.
                StorageRoots.setRoot("move", uris);
                showTargetFolderToast("move");
            }
        }

        /**
         * Unlike move, copy has no connectivity check; it stores "copy" with the selected URIs.
         */
        private void copySelection() {
            Log.d(TAG, "onActionCopy " + System.currentTimeMillis());

            Uri[] uris = selectedUris();
            uris[0].getScheme();
            StorageRoots.setRoot("copy", uris);

            showTargetFolderToast("copy");
            Log.d(TAG, "Copied " + System.currentTimeMillis());
        }

        /**
         * The first selected entry is the target folder. The stored operation is cleared after the
         * dialog opens, so the same copy or move is not pasted twice from here.
         */
        private void pasteSelection() {
            Uri targetUri = firstSelectedUri();

            String op = StorageRoots.getRoot();
            switch (op) {
                case "copy":
                    Uri[] uris = StorageRoots.getRoots();
                    ConflictDialog conflictDialog = ConflictDialog.newInstance(uris, targetUri);
                    conflictDialog.show(fragmentManager, null);
                    break;

                case "move":
                    uris = StorageRoots.getRoots();
                    MoveTaskDialog transferDialog = MoveTaskDialog.newInstance(uris, targetUri);
                    transferDialog.show(fragmentManager, null);
                    break;
                default:
            }
            StorageRoots.setRoot(null, null);
        }

        private void deleteSelection() {
            Uri[] uris = selectedUris();
            DeleteDialog deleteDialog = DeleteDialog.newInstance(uris);
            deleteDialog.show(fragmentManager, null);
        }

        private void renameSelection() {
            com.brabevo.ubiquity.files.FileEntry item = selectedFile();
            String name = item.name;
            Uri uri = Uri.parse(item.uriString);

            RenameDialog renameDialog = RenameDialog.newInstance(uri, name);
            renameDialog.show(fragmentManager, null);

        }

        private void showProperties() {
            FilePropertiesDialog propsDialog = FilePropertiesDialog.newInstance(firstSelectedUri());
            propsDialog.show(fragmentManager, null);
        }

        /**
         * Uses the fragment's context; any failure while sharing is shown as a toast with the
         * exception text.
         */
        private void shareSelection() {
            Context context = fragment.getContext();

            try {
                ShareHelper helper = new ShareHelper(context);
                helper.share(selectedUris());
            } catch (Exception ex) {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        private void compressSelection() {
            CompressDialog compressDialog = CompressDialog.newInstance(selectedUris());
            compressDialog.show(fragmentManager, null);
        }

        private void uncompressSelection() {
            UncompressDialog uncompressDialog = UncompressDialog.newInstance(selectedUris());
            uncompressDialog.show(fragmentManager, null);

        }

        private void encryptSelection() {
            EncryptDialog encryptDialog = EncryptDialog.newInstance(selectedUris());
            encryptDialog.show(fragmentManager, null);
        }

        private void decryptSelection() {
            DecryptDialog decryptDialog = DecryptDialog.newInstance(selectedUris());
            decryptDialog.show(fragmentManager, null);
        }

        private void zipSelection() {
            ZipRequestTask zipRequest = ZipRequestTask.newInstance(selectedUris());
            zipRequest.show(fragmentManager, null);
        }

        private void unzipSelection() {
            UnzipDialog unzipDialog = UnzipDialog.newInstance(firstSelectedUri());
            unzipDialog.show(fragmentManager, null);
        }

        private Uri firstSelectedUri() {
            Uri build = Uri.parse(selectedItems.get(0).getUri().toString());
            return build;
        }

        /**
         * One Uri per selected entry, in selection order; for example, three entries give an array
         * of length three.
         */
        private Uri[] selectedUris() {
            Uri[] array = new Uri[selectedItems.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = Uri.parse(selectedItems.get(i).getUri().toString());
            }
            return array;
        }

        private com.brabevo.ubiquity.files.FileEntry selectedFile() {
            return null;
        }

        /**
         * Resets the selection for each new mode. Paste is kept in the overflow and is disabled
         * when StorageRoots holds no URIs. Returning true lets the mode start.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            android.view.MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_files_context1, menu);
            selectedItems = new ArrayList<>();
            selectionCount = 0;
            this.menu = menu;
            this.pasteItem = menu.findItem(R.id.menu_paste);
            if (pasteItem != null) {
                pasteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                if (StorageRoots.getRoots() == null) {
                    pasteItem.setEnabled(false);
                }
            }

            computeCapabilities();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        /**
         * Every click is logged as a "select_content" event with the item title through
         * ViewFilesActivity.analytics. A handled item finishes the mode, which leads to
         * onDestroyActionMode; unknown items return false.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean b = true;
            Bundle bundle = new Bundle();
            bundle.putString("item_id", item.getTitle().toString());
            bundle.putString("content_type", "actionItemClicked");
            ViewFilesActivity.analytics.logEvent("select_content", bundle);
            switch (item.getItemId()) {

                case R.id.menu_paste:
                    pasteSelection();
                    break;

                case R.id.action_delete:
                    deleteSelection();
                    break;

                case R.id.menu_copy:
                    copySelection();
                    break;

                case R.id.menu_move:
                    moveSelection();
                    break;
                
                case R.id.menu_rename:
                    renameSelection();
                    break;
                
                case R.id.action_share:
                    shareSelection();
                    break;
                
                case R.id.menu_properties:
                    showProperties();
                    break;

                case R.id.menu_zip:
                    zipSelection();
                    break;

                case R.id.menu_unzip:
                    unzipSelection();
                    break;

                case R.id.menu_compress:
                    compressSelection();
                    break;

                case R.id.menu_uncompress:
                    uncompressSelection();
                    break;

                case R.id.menu_encrypt:
                    encryptSelection();
                    break;

                case R.id.menu_decrypt:
                    decryptSelection();
                    break;

                default:
                    b = false;
            }
            if (b) {
                mode.finish();
            }
            return b;
        }

        /**
         * Clearing the fragment's actionMode lets the next long click start a fresh mode instead
         * of a drag.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((FilesFragment) fragment).actionMode = null;
        }

        /**
         * The count is formatted into the "selected" string resource and shown as the mode title;
         * for example, a third click gives a count of 3.
         */
        public void incrementSelection(ActionMode mode) {
            selectionCount ++;
            int selectionCount = this.selectionCount;
            String message = context.getResources()
                    .getString(R.string.selected, selectionCount);
            mode.setTitle(message);
        }

    }

    /**
     * Has no methods; onAttach still casts the host activity to it, so the activity must declare
     * it.
     */
    public interface FilesCallbacks {
    }

}
