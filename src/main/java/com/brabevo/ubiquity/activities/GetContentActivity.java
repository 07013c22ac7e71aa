/*
 * Lets the user browse from a starting URI and pick files or a folder, then returns the choice to
 * the caller as the activity result. onCreate shows a FileSelectionFragment rooted at the intent's
 * data, or at "root:/" when there is none, and filtered by the intent's MIME type. Tapping a
 * directory in a ViewFilesFragment is repackaged as a Bundle and passed to onChange. onChange then
 * pushes a new FileSelectionFragment for that folder onto the back stack, so Back returns to the
 * parent folder. When onFilesSelected is called, the first file's URI becomes the result data and
 * the activity finishes.
 */
package com.brabevo.ubiquity.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.fragments.FileSelectionFragment;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.vfs.FileObject;

import java.io.IOException;
import java.util.List;

/**
 * Activity to display a list of files to select.
 *
 */
public class GetContentActivity extends AppCompatActivity implements ProgressCallbacks.ChangeListener, FileSelectionFragment.OnFilesSelectedListener,
        ViewFilesFragment.FileSelectionListener {
    public final static String TAG = GetContentActivity.class.getSimpleName();
    /**
     * Controls whether a warning is logged when a selected file's name cannot be read.
     */
    public static boolean loggingEnabled = false;

    private  Fragment currentFragment;
    /**
     * Taken from the launching intent, so every deeper folder that is opened applies the same type
     * filter.
     */
    private String mimeType;

    private void updateTitle(Intent intent) {
        String title = "";
        // The directory MIME type sets the folder-selection title; every other type gets the
        // file-selection title.
        if(intent.getType().equals("vnd.smart40.file/directory")) {
            title = "Select folder";
        } else {
            title = "Select file";
        }
        setTitle(title);
    }

    @Override
    public void onChange(Object tag, int id, Object result) {
        Bundle b = (Bundle) result;
        // Entries whose "is_directory" is false or absent are ignored here; only folders cause
        // navigation.
        if(b.getBoolean("is_directory")){
            currentFragment = FileSelectionFragment.newInstance(b.getString("name"), (Uri) b.getParcelable("uri"), mimeType, false);
            // addToBackStack lets Back pop to the previous folder's fragment.
            getSupportFragmentManager().beginTransaction().addToBackStack((String) null).replace(R.id.content, currentFragment).commit();
        }
    }

    /**
     * A tapped entry goes to onChange in the same form as a file list's code 0.
     */
    @Override
    public void onFileSelected(ViewFilesFragment frag, int pos) {
        FileEntry entry = frag.getItem2(pos);
        Bundle b = new Bundle();
        b.putBoolean("is_directory", entry.directory);
        b.putString("name", entry.name);
        b.putParcelable("uri", entry.getUri());
        onChange(frag, 0, b);
    }

    @Override
    public void onFileActivated(ViewFilesFragment frag, int pos) {
    }

    @Override
    public void onFilesSelected(List<FileObject> files) {
        Intent intent = new Intent();
        // The first file's URI is the Intent data. Each file, the first included, is also added as
        // an extra keyed by its URI string, holding a Bundle with its name.
        intent.setData(files.get(0).toUri());
        for(FileObject file: files) {
            Bundle b = new Bundle();
            try {
                b.putString("name", file.getName());
            } catch(UnsupportedOperationException | IOException e) {
                if(loggingEnabled) {
                    Log.w(TAG, e.toString());
                }
            }
            intent.putExtra(file.toUri().toString(), b);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mimeType = intent.getType();
        Uri uri = intent.getData();
        // With no data URI, browsing starts from "root:/".
        if(uri == null) {
            uri = Uri.parse("root:/");
        }
        updateTitle(getIntent());
        setContentView(R.layout.alert_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FragmentManager fm = getSupportFragmentManager();
        // The tag lookup reuses the restored root fragment after recreation instead of adding
        // another one.
        currentFragment = fm.findFragmentByTag(TAG);
        if(currentFragment == null) {
            currentFragment = FileSelectionFragment.newInstance("title", uri, mimeType, false);
            fm.beginTransaction().replace(R.id.content, currentFragment, TAG).commit();
        }
    }

}
