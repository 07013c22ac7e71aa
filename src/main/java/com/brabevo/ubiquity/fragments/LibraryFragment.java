/*
 * Loads a chain of source URIs from a preference, shows them in a drag-sortable list with per-row
 * remove buttons, and writes the list back to the preference when the fragment pauses. loadItems
 * splits the stored URI into items and buildUri joins items back into one URI. The items field is
 * the list shared by these methods and the adapter. Adding goes through an external picker
 * activity whose result is appended in onActivityResult. The positive and negative buttons only
 * log.
 */
package com.brabevo.ubiquity.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevo.ubiquity.R;
import com.woxthebox.draglistview.DragListView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a list of source URIs. The list is kept in the default preferences under prefsKey as the
 * first URI with one "u" query value per further URI, the form the home screen opens.
 */
public class LibraryFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = LibraryFragment.class.getSimpleName();

    /**
     * Source of item ids. It only increases, so ids stay unique even when loadItems rebuilds the
     * list.
     */
    private long nextId = 0;

    /**
     * One list row. It holds the URI, a label (the preference key for loaded rows, the picker's
     * name for added ones), an icon chosen from the URI scheme, and a stable id.
     */
    private class LibraryItem {
        int iconRes;
        String type;
        URI uri;
        long id;

        public LibraryItem(long id, String type, URI uri) {
            this.id = id;
            this.uri = uri;
            this.iconRes = iconForUri(uri);
            this.type = type;
        }

        private int iconForType(String type) {
            // Unknown schemes, and "file", keep the phone icon.
            int result = R.drawable.ic_phone_android_24px;
            switch (type) {
                case "file":
                    break;

                case "drive":
                    result = R.drawable.ic_drive;
                    break;

                case "onedrive":
                    result = R.drawable.ic_onedrive;
                    break;

                case "dropbox":
                    result = R.drawable.ic_dropbox;
                    break;

                case "ftp":
                    result = R.drawable.ic_drive;
                    break;
            }

            return result;
        }
        
        private int iconForUri(URI uri) {
            String scheme = uri.getScheme();
            int r = iconForType(scheme);

            return r;
        }
    }

    /**
     * Adapter for the drag list. Its constructor stores the layout, grab handle and long-press
     * settings that each holder reads, and stable ids come from the items' own ids.
     */
    private class LibraryAdapter extends com.woxthebox.draglistview.DragItemAdapter<LibraryItem, LibraryAdapter.LibraryViewHolder> {
        private int layoutRes;
        private int grabHandleId;
        private boolean dragOnLongPress;

        public class LibraryViewHolder extends com.woxthebox.draglistview.DragItemAdapter.ViewHolder {
            /**
             * Set on every bind so the remove button removes by id. A position captured earlier
             * may be stale after a drag or a removal.
             */
            public long itemId;
            public ImageView icon;
            public TextView title;
            public TextView subtitle;

            public LibraryViewHolder(View itemView) {
                // grabHandleId and dragOnLongPress belong to the enclosing adapter, whose
                // constructor sets them before any holder is created.
                super(itemView, grabHandleId, dragOnLongPress);

                icon = (ImageView)itemView.findViewById(android.R.id.icon);
                title = (TextView)itemView.findViewById(android.R.id.text1);
                subtitle = (TextView)itemView.findViewById(android.R.id.text2);
                ImageButton btn = (ImageButton)itemView.findViewById(R.id.removeButton);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRemoveClicked();
                    }
                });
            }

            private void onRemoveClicked() {
                LibraryFragment.this.removeItem(itemId);
            }
        }

        public LibraryAdapter(ArrayList<LibraryItem> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super();

            this.layoutRes = layoutId;
            this.grabHandleId = grabHandleId;
            this.dragOnLongPress = dragOnLongPress;

            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(LibraryViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            LibraryItem item = mItemList.get(position);

            holder.itemId = item.id;
            holder.icon.setImageResource(item.iconRes);
            // The title shows the item's label and the subtitle shows the full URI.
            holder.title.setText(item.type);
            holder.subtitle.setText(item.uri.toString());
        }

        @Override
        public long getUniqueItemId(int position) {
            return ((LibraryItem)mItemList.get(position)).id;
        }

        public LibraryViewHolder newHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);

            LibraryViewHolder holder = new LibraryViewHolder(view);

            return holder;
        }
    }

    private ArrayList<LibraryItem> items;
    private String prefsKey;
    private URI uri;

    private LibraryListener listener;
    private DragListView dragList;

    public interface LibraryListener {

    }

    private URI buildUri(URI uri, ArrayList<LibraryItem> items) throws URISyntaxException {
        URI result = uri;

        if (items.size() > 0) {
            // Each "u" value is Uri.encode'd before appendQueryParameter encodes it again, as
            // LocationsFragment writes it.
            Uri.Builder builder = Uri.parse(items.get(0).uri.toString()).buildUpon();
            // subList(1, size) is empty for a single item, so that case yields just the first URI.
            for (LibraryItem item : items.subList(1, items.size())) {
                builder.appendQueryParameter("u", Uri.encode(item.uri.toString()));
            }

            result = new URI(builder.build().toString());
        }

        return result;
    }

    /**
     * Replaces the items field as well as returning it. The part before the query comes first,
     * then each decoded "u" value. Every entry gets the library key as type and a fresh id. If
     * decoding fails, the list built so far is returned.
     */
    private ArrayList<LibraryItem> loadItems(URI uri) {
        items = new ArrayList<>();
        // The text before the first "?" becomes the first item; the rest of the string is dropped.
        items.add(new LibraryItem(nextId++, prefsKey, URI.create(uri.toString().split("\\?")[0])));

        try {
            // getQueryParameters decodes each value once and URLDecoder decodes it again, undoing
            // the two encodings buildUri applies. For example, dropbox%253A%252Fb becomes
            // dropbox:/b.
            List<String> uriList = Uri.parse(uri.toString()).getQueryParameters("u");

            for (String uriStr : uriList) {
                URI u = URI.create(URLDecoder.decode(uriStr, "UTF-8"));
                LibraryItem item = new LibraryItem(nextId++, prefsKey, u);
                items.add(item);
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * The "uri" argument holds the preference key, not a URI.
     */
    public static LibraryFragment newInstance(String prefsKey) {

        Bundle args = new Bundle();

        args.putString("uri", prefsKey);

        LibraryFragment f = new LibraryFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Request code 1 is matched in onActivityResult.
     */
    private void pickDirectory() {
        Intent intent = new Intent("com.brabevo.unity.activities.PickFilesActivity");
        intent.setType("vnd.smart40.file/directory");
        startActivityForResult(intent, 1);
    }

    private void removeItem(long id) {
        LibraryAdapter adapter = (LibraryAdapter)dragList.getAdapter();
        // Looks up the current position from the id, since rows may have been dragged.
        int p = adapter.getPositionForItemId(id);
        adapter.removeItem(p);
    }

    private void addItem(Uri uri, String name) {
        LibraryAdapter adapter = (LibraryAdapter)dragList.getAdapter();
        // The row's label comes from the picker's name, unlike loaded rows, which use the
        // preference key.
        LibraryItem item = new LibraryItem(nextId++, name, URI.create(uri.toString()));
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    private void onPositiveAction() {
        Log.d(TAG, "onPositiveAction");

        LibraryAdapter adapter = (LibraryAdapter)dragList.getAdapter();
        // Builds a query in the older "fs=union&uri=" form from the adapter's list and keeps uri's
        // fragment. The result is only logged.
        List<LibraryItem> items = adapter.getItemList();

        StringBuilder builder = new StringBuilder();
        builder.append("fs=union");
        for (LibraryItem item : items) {
            builder.append("&uri=");
            builder.append(item.uri.toString());
        }

        String query = builder.toString();

        try {
            // Keeps uri's scheme, authority, path and fragment, and replaces only the query.
            URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());
            Log.d(TAG, newUri.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void onNegativeAction() {
        Log.d(TAG, "onNegativeAction");

    }

    private void setupList() {
        // loadItems runs again here, replacing the list built in onCreate with new ids. The list
        // onPause saves is this one, the one the adapter shows.
        items = loadItems(uri);

        LibraryAdapter adapter = new LibraryAdapter(items, R.layout.library_list_item, R.id.grabHandle, false);

        dragList.setLayoutManager(new LinearLayoutManager(getContext()));
        dragList.setCanDragHorizontally(false);
        // Passing true to setAdapter lets a row be dragged by its grab handle rather than by a
        // long press.
        dragList.setAdapter(adapter, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns its extras in a bundle stored under the result URI's own
                // string, and that bundle carries the display name.
                Bundle args = data.getBundleExtra(data.getData().toString());
                String name = args.getString("name");

                addItem(data.getData(), name);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // A stored preference value is needed here; the string is parsed as a URI and split into
        // items.
        prefsKey = args.getString("uri");

        Context context = getContext();
        // The default preferences, which onPause writes and the home screen reads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uriString = prefs.getString(prefsKey, null);
        uri = URI.create(uriString);

        items = loadItems(uri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_options_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.library_list_view, container, false);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_add_branch:
                pickDirectory();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            Context context = getContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Runs on every pause, so additions, removals and reordering are saved without any
            // button. A build failure is only logged, and the previous value stays stored.
            URI u = buildUri(uri, items);
            editor.putString(prefsKey, u.toString());
            editor.commit();
        } catch (URISyntaxException e) {
            Log.w(TAG, e.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list must be found before setupList attaches the adapter to it.
        dragList = (DragListView)view.findViewById(android.R.id.list);

        Button btn = (Button)view.findViewById(R.id.positive_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveAction();
            }
        });

        btn = (Button)view.findViewById(R.id.negative_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeAction();
            }
        });

        setupList();
    }
}
