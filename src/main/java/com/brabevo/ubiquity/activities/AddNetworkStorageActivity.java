/*
 * Hosts a NetworkStorageFragment inside the dialog-style alert_main layout, under a toolbar whose
 * menu opens the preferences screen or the bundled help page. onCreate reuses a fragment already
 * registered under NetworkStorageFragment.TAG14, so a recreated activity does not stack a second
 * copy. It also hides the positive button and makes the negative button close the activity.
 * handleResult finishes the activity only when it is given RESULT_OK.
 */
package com.brabevo.ubiquity.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.fragments.NetworkStorageFragment;

public class AddNetworkStorageActivity extends AppCompatActivity implements ProgressCallbacks.ChangeListener {
    public final static String TAG = AddNetworkStorageActivity.class.getSimpleName();
    /**
     * Set in onCreate, either to the fragment the fragment manager restored or to a newly created
     * one.
     */
    private NetworkStorageFragment contentFragment;


    private void openPreferences() {
        Intent i= new Intent(this, PreferencesActivity.class);
        startActivity(i);
    }

    private void openHelp() {
        Intent i=new Intent(this, ViewHtmlActivity.class);
        // The help page is read from the app's assets folder through a file URI and shown by
        // ViewHtmlActivity.
        i.setData(Uri.parse("file:///android_asset/help.html"));
        startActivity(i);
    }

    /**
     * Gives the content area a minimum height of 45% of the display height: 90% of the height,
     * then halved. For example, a 2000 px tall screen gives 1800 px, then 900 px.
     */
    private void sizeContentView() {
        View view = (View) findViewById(R.id.content);
        int width = getResources().getDisplayMetrics().widthPixels;
        int w = (int) (width * 0.9);
        int height = getResources().getDisplayMetrics().heightPixels;
        int h = (int) (height * 0.9);
        view.setMinimumHeight((int) (h * 0.5));
    }

    public void handleResult(int resultCode, Intent data) {
        // Any other result code, including RESULT_CANCELED, leaves the activity open.
        if(resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onChange(Object tag, int id, Object progress) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must come after setContentView, because it looks up R.id.content in the inflated layout.
        sizeContentView();
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment, so
        // looking it up by tag avoids adding a duplicate.
        contentFragment = (NetworkStorageFragment) fm.findFragmentByTag(NetworkStorageFragment.TAG14);
        if(contentFragment == null) {
            contentFragment = NetworkStorageFragment.newInstance(null, null, false);
            fm.beginTransaction().replace(R.id.content, contentFragment, NetworkStorageFragment.TAG14).commit();
        }
        View okButton = findViewById(R.id.positive_button);
        // Only the cancel button is offered in this screen's button bar.
        okButton.setVisibility(View.GONE);
        View cancel = findViewById(R.id.negative_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Settings and help are handled here and return true; any other item goes to the
        // superclass, and its result is returned.
        switch(id) {
        case R.id.action_settings:
            openPreferences();
            break;
        case R.id.action_help:
            openHelp();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
}
