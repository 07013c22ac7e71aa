/*
 * Shows a text file read-only as a list of lines, with an options menu for choosing the charset
 * and an ad banner under the toolbar. The retained ViewerFragment starts a ReadRunnable thread in
 * onCreate that streams the URI through FileManager. It stops after a little over 128 KB and
 * passes byte snapshots to setData at most every 500 ms and once at the end. Each snapshot, and
 * each charset change, restarts loader 0 on the main thread. The FileLineLoader decodes the bytes
 * with the chosen charset, showing bad input as ".", and splits them into lines. onLoadFinished
 * copies the lines into the list the adapter reads from, and onDestroy interrupts the reader.
 */
package com.brabevo.textviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brabevo.ubiquity.R;
import com.brabevo.ui.ThemeActivity;
import com.brabevo.vfs.FileManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

public class TextViewerActivity extends ThemeActivity {

    /**
     * When true, read errors in ReadRunnable also print their stack trace.
     */
    public static boolean debug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.text_viewer_title);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        setContentView(R.layout.activity_main1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Adds the fragment only on first creation; after recreation the fragment manager brings
        // back the retained one.
        if( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content,
                    ViewerFragment.newInstance(uri)).commit();
        }
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_text_viewer, menu);
        return true;
    }

    public static class ViewerFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

        private final static String TAG = ViewerFragment.class.getSimpleName();

        public static ViewerFragment newInstance(Uri uri) {
            Bundle args = new Bundle();
            args.putParcelable("uri", uri);
            ViewerFragment f = new ViewerFragment();
            f.setArguments(args);
            return f;
        }

        /**
         * Latest byte snapshot, reached only through the synchronized setData and getData because
         * the reader thread writes it.
         */
        private Uri uri;
        private byte[] data;
        /**
         * Read when a loader is created, so a change takes effect on the next restartLoader.
         */
        private String charsetName;
        private LinesAdapter adapter;
        /**
         * Captured in onAttach, which runs before onCreate builds the adapter with it.
         */
        private Context context;
        /**
         * The adapter's only row source; showLines refills it in place, so the adapter sees new
         * lines without being replaced.
         */
        private List<String> lines;
        private Thread loaderThread;

        /**
         * Runs on its own thread and touches fragment state only through setData.
         */
        private class ReadRunnable implements Runnable {
            private long lastUpdate;
            @Override
            public void run() {
                try {
                    InputStream in = FileManager.getInstance().openStream(uri);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while( (read = in.read(buffer, 0, buffer.length)) != -1 ) {
                        // The interrupt from onDestroy is checked once per chunk, after each read
                        // returns.
                        if( Thread.currentThread().isInterrupted() ) {
                            // stop loading
                            break;
                        }
                        out.write(buffer, 0, read);
                        long now = System.currentTimeMillis();
                        // lastUpdate starts at 0, so the first chunk is published at once. After
                        // that, chunks arriving 200 ms and 450 ms later are only buffered, and the
                        // one at 520 ms triggers the next snapshot.
                        if( now - lastUpdate >= 500 ) {
                            setData(out.toByteArray());
                            lastUpdate = now;
                        }
                        // Checked after the write, so up to 1024 bytes can pass the limit: at most
                        // 131072 + 1024 = 132096 bytes are kept.
                        if( out.size() > 128*1024 ) {
                            break;
                        }
                    }
                    out.close();
                    in.close();
                    // The final snapshot after the loop, whether it ended at end of stream, at the
                    // size cap or on interrupt.
                    setData(out.toByteArray());
                } catch( IOException e ) {
                    // The exception text becomes the content, so the error shows as a line in the
                    // list.
                    setData(e.toString().getBytes());
                    if( TextViewerActivity.debug ) e.printStackTrace();
                }
            }
        }

        /**
         * Decodes the same bytes again with the new charset; nothing is reread. Before the first
         * chunk there is nothing to decode, and setData loads with the new charset.
         */
        private void setCharset(String charsetName) {
            this.charsetName = charsetName;
            if( getData() != null ) {
                getLoaderManager().restartLoader(0, null, this).forceLoad();
            }
        }

        /**
         * Every call replaces the array and posts a restart, so each load decodes the newest
         * snapshot.
         */
        private synchronized void setData(byte[] data) {
            Log.d(TAG, "setData");
            this.data = data;
            // The reader thread calls this; the loader manager takes calls on the main thread only.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The last snapshot can arrive after onDestroy, when the fragment has no
                    // loader manager.
                    if( isAdded() ) {
                        getLoaderManager().restartLoader(0, null, ViewerFragment.this).forceLoad();
                    }
                }
            });
        }

        private synchronized byte[] getData() {
            return data;
        }

        /**
         * The adapter counts and fetches rows from this.lines, so that list must hold the new
         * lines before notifyDataSetChanged.
         */
        public void showLines(Loader<List<String>> loader, List<String> lines) {
            adapter.clear();
            adapter.addAll(lines);
            this.lines.clear();
            this.lines.addAll(lines);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.context = context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            Bundle args = getArguments();
            uri = args.getParcelable("uri");
            charsetName = "UTF-8";
            lines = new ArrayList<String>();
            adapter = new LinesAdapter(context, 0);
            setRetainInstance(true);
            loaderThread = new Thread(new ReadRunnable());
            loaderThread.start();
        }

        /**
         * Each charset item maps to a standard charset name; any other id goes to the superclass.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean val;
            String charset;
            switch( item.getItemId() ) {
                case R.id.menu_us_ascii:
                    charset = "US-ASCII";
                    break;
                case R.id.menu_iso_8859_1:
                    charset = "ISO-8859-1";
                    break;
                case R.id.menu_utf_8:
                    charset = "UTF-8";
                    break;
                case R.id.menu_utf_16le:
                    charset = "UTF-16LE";
                    break;
                case R.id.menu_utf_16be:
                    charset = "UTF-16BE";
                    break;
                default:
                    charset = null;
            }
            if( charset != null ) {
                setCharset(charset);
                val = true;
            } else {
                val = super.onOptionsItemSelected(item);
            }
            return val;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The adapter outlives the view, so each new list view just reattaches it.
            getListView().setDivider(null);
            setListAdapter(adapter);
        }

        /**
         * Builds a new decoder per loader, since a CharsetDecoder holds decoding state. Malformed
         * or unmappable input becomes ".": byte 0xFF under US-ASCII shows as ".". getData is read
         * here, so the loader decodes the snapshot current at the restart.
         */
        @Override
        public Loader<List<String>> onCreateLoader(int id, Bundle args) {
            Charset charset = Charset.forName(charsetName);
            CharsetDecoder decoder = charset.newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.replaceWith(".");
            return new FileLineLoader(context, getData(), decoder);
        }

        @Override
        public void onDestroy() {
            if( loaderThread.isAlive() ) {
                loaderThread.interrupt();
            }
            super.onDestroy();
        }

        /**
         * The raw LoaderCallbacks type delivers an Object, cast back to the list FileLineLoader
         * returns.
         */
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            showLines(loader, (List<String>)data);
        }

        @Override
        public void onLoaderReset(Loader nada) {
            adapter.clear();
        }

        /**
         * Reads rows from the fragment's lines list, not from ArrayAdapter's own storage; getView
         * inflates view_text_data, so the resource id given to super does not shape the rows.
         */
        private class LinesAdapter extends ArrayAdapter {

            public LinesAdapter(Context context, int resource) {
                super(context, resource);
            }

            @Override
            public int getCount() {
                return lines.size();
            }

            @Override
            public Object getItem(int position) {
                return lines.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Reuses convertView when present and inflates a row only when it is null.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView)convertView;
                if( textView == null ) {
                    Context context = parent.getContext();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    textView = (TextView)inflater.inflate(R.layout.view_text_data,
                            parent, false);
                }
                textView.setText(ViewerFragment.this.lines.get(position));
                return textView;
            }
        }

        /**
         * Static, so it holds only the snapshot and decoder and no reference to the fragment.
         */
        private static class FileLineLoader extends AsyncTaskLoader<List<String>> {

            private byte[] bytes;
            private CharsetDecoder decoder;

            public FileLineLoader(Context context, byte[] bytes, CharsetDecoder decoder) {
                super(context);
                this.bytes = bytes;
                this.decoder = decoder;
            }

            /**
             * BufferedReader splits on \n, \r or \r\n and drops the terminators. "a\r\nb" gives
             * ["a","b"], and empty bytes give an empty list.
             */
            private void readLines(byte[] bytes, List lines) throws IOException {
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                InputStreamReader reader = new InputStreamReader(in, decoder);
                BufferedReader breader = new BufferedReader(reader);
                try {
                    String line;
                    while( (line = breader.readLine()) != null ) {
                        lines.add(line);
                    }
                } finally {
                    breader.close();
                }
            }

            /**
             * Lines read before an IOException are still returned.
             */
            public List<String> loadLines() {
                ArrayList<String> lines = new ArrayList<>();
                try {
                    readLines(bytes, lines);
                } catch( IOException e ) {
                    // should never happen
                    e.printStackTrace();
                }
                return lines;
            }

            @Override
            public List<String> loadInBackground() {
                return loadLines();
            }

            @Override
            protected void onStartLoading() {
                if( takeContentChanged() ) {
                    forceLoad();
                }
            }

            @Override
            protected void onStopLoading() {
                // Stopping the loader cancels a decode that is still running.
                cancelLoad();
            }
        }
    }
}
