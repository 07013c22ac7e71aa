/*
 * Edits a text file opened from the activity's intent URI and saves it back, with an ad banner
 * under the toolbar. The activity adds a retained EditorFragment, and once its view exists the
 * fragment starts a LoadFileTask that resolves the URI through FileSystemRegistry and refuses
 * files over 16384 bytes. The task hands the bytes and name to showContent, or its exception to
 * showError. The first edit after a save enables the save item. Saving reuses the loaded name or
 * asks for one with a TextInputDialog, then SaveFileTask writes a ".part" file in the same folder,
 * deletes the old file and renames the new one.
 */
package com.brabevo.texteditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brabevo.task.BackgroundTask;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.PreferencesActivity;
import com.brabevo.ubiquity.activities.ViewHtmlActivity;
import com.brabevo.ubiquity.dialogs.TextInputDialog;
import com.brabevo.ui.ThemeActivity;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

public class TextEditorActivity extends ThemeActivity {

    public static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.text_editor_title);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        setContentView(R.layout.activity_main1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FragmentManager fm = getSupportFragmentManager();
        // An existing fragment is kept because it is retained with setRetainInstance. Replacing it
        // after a rotation would build a fresh editor that reloads the file and drops unsaved
        // text.
        Fragment f = fm.findFragmentById(R.id.content);
        if( f == null ) {
            fm.beginTransaction().replace(R.id.content, EditorFragment.newInstance(uri)).commit();
        }
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.musicplayer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        // Help opens the bundled help.html in ViewHtmlActivity and settings opens
        // PreferencesActivity; any other id is passed to the superclass.
        switch( item.getItemId() ) {
            case R.id.action_help:
                Intent intent = new Intent(this, ViewHtmlActivity.class);
                intent.setData(Uri.parse("file:///android_asset/help.html"));
                startActivity(intent);
                val = true;
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                val = true;
                break;
            default:
                val = false;
        }
        if( !val ) {
            return super.onOptionsItemSelected(item);
        } else {
            return val;
        }
    }

    /**
     * Implements TextInputListener so the save dialog can hand back a file name, and TextWatcher
     * so typing can enable the save item.
     */
    public static class EditorFragment extends Fragment implements TextInputDialog.TextInputListener, TextWatcher {

        /**
         * The URI is stored under "data", the key onCreate reads back; it is null when the intent
         * had no data.
         */
        public static EditorFragment newInstance(Uri data) {
            Bundle args = new Bundle();
            args.putParcelable("data", data);
            EditorFragment f = new EditorFragment();
            f.setArguments(args);
            return f;
        }

        /**
         * Set in onCreateOptionsMenu, so it is null until the menu exists; both afterTextChanged
         * and SaveFileTask toggle it.
         */
        private MenuItem saveItem;
        private Uri fileUri;
        private EditText editText;
        private byte[] fileData;
        /**
         * Null until a load returns a non-folder; while it is null, save() asks for a name instead
         * of overwriting.
         */
        private String fileName;
        /**
         * True from the first edit until a save starts; it keeps afterTextChanged from enabling
         * the item again on every keystroke.
         */
        private boolean modified = false;

        /**
         * Posted to the EditText so it runs on the UI thread after pending layout;
         * setKeyboardVisible(false) removes it so a queued show cannot undo a hide.
         */
        private Runnable showKeyboardTask = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if( imm != null ) imm.showSoftInput(editText, 0);
            }
        };


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            fileUri = args.getParcelable("data");
            setHasOptionsMenu(true);
            // Retaining the instance keeps fileName and the other fields across configuration
            // changes, which is what stops onViewCreated from reloading.
            setRetainInstance(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.text_editor_options, menu);
            saveItem = menu.findItem(R.id.action_save);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.text_editor, container, false);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean val;
            switch( item.getItemId() ) {
                case R.id.action_save:
                    save();
                    val = true;
                    break;
                default:
                    val = false;
            }
            if( !val ) {
                return super.onOptionsItemSelected(item);
            } else {
                return val;
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            editText = (EditText)view.findViewById(R.id.editText);
            editText.addTextChangedListener(this);
            // Loads only when there is a URI and nothing has been loaded yet. A retained fragment
            // that gets a new view already has fileName, so it keeps its text. If the URI was a
            // folder, fileName stays null and each new view loads again.
            if( fileUri != null && fileName == null ) {
                new LoadFileTask(fileUri).execute();
            }
        }

        /**
         * Hides the keyboard and cursor first; afterTextChanged shows the cursor again on the next
         * edit. With no known name, the dialog targets this fragment so the chosen name comes back
         * through onTextSubmitted.
         */
        private void save() {
            setKeyboardVisible(false);
            editText.setCursorVisible(false);
            if( fileName != null ) {
                saveFile(fileName);
            } else {
                TextInputDialog dialog = TextInputDialog.newInstance("New file");
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
            }
        }

        /**
         * Replaces the editor with the empty view holding the error text, using toString when the
         * exception has no message; does nothing once the view is gone.
         */
        private void showError(Exception e) {
            if( getView() == null ) return;
            EditText editText = (EditText)getView().findViewById(R.id.editText);
            editText.setVisibility(View.GONE);
            TextView emptyView = (TextView)getView().findViewById(android.R.id.empty);
            String message = e.getMessage();
            if( message == null ) message = e.toString();
            emptyView.setText(message);
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), "Error reading file", Toast.LENGTH_SHORT).show();
        }

        /**
         * Encodes the current text as UTF-8 and saves it beside fileUri under the given name;
         * without a view nothing is saved.
         */
        private void saveFile(String fileName) {
            if( getView() != null ) {
                String text = editText.getText().toString();
                try {
                    byte[] data = text.getBytes("UTF-8");
                    (new SaveFileTask(fileUri, data, fileName)).execute();
                } catch( UnsupportedEncodingException e ) {
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        private void setKeyboardVisible(boolean show) {
            if( show ) {
                editText.post(showKeyboardTask);
            } else {
                editText.removeCallbacks(showKeyboardTask);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if( imm != null ) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }

        /**
         * Both fields are stored even when data is null, which happens for a folder. setText fires
         * afterTextChanged, so a freshly loaded file also enables the save item.
         */
        private void showContent(byte[] data, String fileName) {
            this.fileData = data;
            this.fileName = fileName;
            if( data != null && getView() != null ) {
                EditText editText = (EditText)getView().findViewById(R.id.editText);
                editText.setText(new String(data));
            }
        }

        /**
         * Appends the extension only when missing, and the check is case-sensitive: "notes"
         * becomes "notes.txt", "a.txt" stays, "a.TXT" becomes "a.TXT.txt".
         */
        @Override
        public void onTextSubmitted(DialogFragment dialog, String text) {
            if( !text.endsWith(".txt") ) {
                text += ".txt";
            }
            saveFile(text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Restores the cursor that save() hid. The save item is enabled only on the first change
         * after modified was cleared in SaveFileTask.onPreExecute.
         */
        @Override
        public void afterTextChanged(Editable s) {
            editText.setCursorVisible(true);
            if( !modified && saveItem != null ) {
                saveItem.setEnabled(true);
                modified = true;
            }
        }

        /**
         * Its fields are written in doInBackground and read in onPostExecute; a folder leaves
         * content and fileName null with no error.
         */
        private class LoadFileTask extends BackgroundTask<Void, Void, Void> {

            private Uri uri;
            private byte[] content;
            private String fileName;
            private Exception error;

            LoadFileTask(Uri uri) {
                this.uri = uri;
            }

            /**
             * Copies in 4096-byte chunks until read returns -1, writing only the bytes actually
             * read.
             */
            private void copyStream(InputStream in, OutputStream out) throws IOException {
                byte[] buffer = new byte[4096];
                int read;
                while( (read = in.read(buffer)) != -1 ) {
                    out.write(buffer, 0, read);
                }
            }

            private byte[] readAll(InputStream in) throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    copyStream(in, out);
                } finally {
                    out.close();
                }
                return out.toByteArray();
            }

            /**
             * Size is checked before opening: 16384 bytes is accepted, 16385 throws and ends up in
             * showError.
             */
            private byte[] readFile(FileObject file) throws IOException {
                if( file.getLength() > 16384 ) {
                    throw new IOException("File size too large (max 16kB)");
                }
                InputStream in = file.openInputStream();
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            }

            @Override
            protected Void doInBackground(Void... nada) {
                try {
                    // Converts the Android Uri to a java.net.URI, the type FileSystemRegistry
                    // resolves.
                    URI resolved = URI.create(uri.toString());
                    FileObject file = FileSystemRegistry.getFileSystem().resolve(resolved);
                    if( !file.isFolder() ) {
                        fileName = file.getName();
                        content = readFile(file);
                    }
                } catch( IOException e ) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if( error == null ) {
                    showContent(content, fileName);
                } else {
                    showError(error);
                }
            }
        }

        /**
         * Gets the text as bytes, already encoded on the UI thread, so the background work only
         * does file I/O.
         */
        private class SaveFileTask extends BackgroundTask<Void, Void, Void> {

            private Uri uri;
            private byte[] content;
            private String fileName;
            private Exception error;

            SaveFileTask(Uri uri, byte[] content, String fileName) {
                this.uri = uri;
                this.content = content;
                this.fileName = fileName;
            }

            /**
             * For a file, resolving "." gives its folder, e.g. /docs/a.txt becomes /docs/.
             * Resolving a relative reference drops the base query, so the URI is rebuilt with the
             * original scheme, authority and query. A folder is returned as it is.
             */
            private FileObject resolveDirectory(FileObject target) throws IOException, URISyntaxException {
                URI targetUri = target.getUri();
                if(!target.isFolder()) {
                    URI parent = targetUri.resolve(".");
                    if( targetUri.getQuery() != null ) {
                        parent = new URI(targetUri.getScheme(),
                                targetUri.getAuthority(), parent.getPath(),
                                targetUri.getQuery(), null);
                    }
                    target = FileSystemRegistry.getFileSystem().resolve(parent);
                }
                return target;
            }

            private void copyStream(InputStream in, OutputStream out) throws IOException {
                byte[] buffer = new byte[4096];
                int read;
                while( (read = in.read(buffer)) != -1 ) {
                    out.write(buffer, 0, read);
                }
            }

            /**
             * Writes all bytes to a sibling named fileName + ".part" (e.g. "notes.txt.part"),
             * closes it, deletes the file at the URI when it is not a folder, then renames the
             * part file. A write that throws stops before the delete, so the old file is left in
             * place.
             */
            private void writeFile(URI uri, byte[] content, String fileName) throws IOException, URISyntaxException {
                String tempName = fileName + ".part";
                FileObject target = FileSystemRegistry.getFileSystem().resolve(uri);
                FileObject dir = resolveDirectory(target);
                OutputStream out = dir.openOutputStream(tempName);
                FileObject tmp;
                try {
                    writeBytes(content, out);
                } finally {
                    out.close();
                }
                // Takes the written file from the stream when it exposes one; otherwise it looks
                // the file up in the folder by its temporary name.
                if( out instanceof FileObjectOutputStream ) {
                    tmp = ((FileObjectOutputStream)out).getFileObject();
                } else {
                    tmp = dir.getChild(tempName);
                }
                if( !target.isFolder() ) {
                    target.delete();
                }
                tmp.rename(fileName);
            }

            private void writeBytes(byte[] content, OutputStream out) throws IOException {
                ByteArrayInputStream in = new ByteArrayInputStream(content);
                try {
                    copyStream(in, out);
                } finally {
                    in.close();
                }
            }

            /**
             * Catches every Exception, including URISyntaxException from the URI rebuild, and
             * keeps it for onPostExecute.
             */
            @Override
            protected Void doInBackground(Void... nada) {
                try {
                    URI resolved = URI.create(uri.toString());
                    writeFile(resolved, content, fileName);
                } catch( Exception e ) {
                    e.printStackTrace();
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                modified = false;
                saveItem.setEnabled(false);
            }

            /**
             * Reports success with the saved-note string, or the exception text in a long toast.
             */
            @Override
            protected void onPostExecute(Void result) {
                if( error == null ) {
                    Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
