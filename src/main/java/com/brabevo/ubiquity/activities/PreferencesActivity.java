/*
 * Displays the app's settings through a nested PreferenceFragment built from R.xml.preferences.
 * Four preference rows act as buttons: rate opens the store listing, and clear cache deletes the
 * "FileStore.db" database. Feedback and share each start a chooser, after checking that some app
 * can handle the intent. While the fragment is resumed it listens for preference changes: it
 * recreates the activity when night_mode changes and refreshes the summaries of the two layout
 * list preferences. The activity adds the fragment only when its intent carries no action.
 */
package com.brabevo.ubiquity.activities;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brabevo.ubiquity.R;
import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.ui.ThemeActivity;

/**
 * Activity that displays the Settings Menu
 * in a list.
 *
 */
public class PreferencesActivity extends ThemeActivity {
    public final static String TAG = PreferencesActivity.class.getSimpleName();

    /**
     * Used by the nested fragment to show a short message when no app can handle an intent.
     */
    private static void showToast(Context context, String text) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    @SuppressWarnings("deprecation")
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         *  Launch a chooser for the user to select a
         *  an app to share the text.
         */
        private void shareApp() {
            Context context = getActivity();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_share_subject));
            // The share link is a format string filled with this app's package name, and that link
            // is then inserted into the share text.
            String url = context.getString(R.string.pref_share_link, getActivity().getPackageName());
            String text = context.getString(R.string.pref_share_text, url);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                // resolveActivity returns null when no installed app accepts the intent. Throwing
                // here sends that case to the same toast as a failed launch.
                if (sendIntent.resolveActivity(context.getPackageManager()) == null) {
                    throw new ActivityNotFoundException();
                }
                startActivity(Intent.createChooser(sendIntent, context.getString(R.string.pref_share_via)));
            } catch (ActivityNotFoundException e) {
                showToast(context, context.getString(R.string.toast_start_activity_exception));
            }
        }

        /**
         * Launches the chooser so that the user can send feedback.
         */
        private void sendFeedback () {
            Context context = getActivity();
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // The ACTION_SENDTO target comes from a string resource parsed as a URI, and the
            // subject is "Re: " followed by the package name.
            sendIntent.setData(Uri.parse(getString(R.string.preferences_feedback_email)));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + getActivity().getPackageName());
            try {
                if (sendIntent.resolveActivity(context.getPackageManager()) == null) {
                    throw new ActivityNotFoundException();
                }
                startActivity(Intent.createChooser(sendIntent, context.getString(R.string.preferences_chooser_title)));
            } catch (ActivityNotFoundException e) {
                showToast(context, context.getString(R.string.toast_start_activity_exception));
            }
        }

        /**
         * Deletes the cached file database.
         */
        private void clearCache () {
            Context context = getActivity();
            // If the database does not exist, deleteDatabase just returns false, and that result
            // is ignored here.
            context.deleteDatabase("FileStore.db");
        }

        /**
         * Adds the preference elements to the Settings Menu screen.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Add the preferences defined in XML.
            addPreferencesFromResource(R.xml.preferences);
            Preference rateButton = findPreference("preferences_rate");
            rateButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String appPackageName = DiagnosticApplication.getAppContext().getPackageName();
                    // Tries the store app's market scheme first; if no activity handles it, the
                    // fallback opens the same package's listing in a web browser.
                    Uri uri = Uri.parse("market://details?id=" + appPackageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    // Returning true tells the framework that the click was handled.
                    return true;
                }
            });

            Preference feedbackButton = findPreference("preferences_feedback");
            feedbackButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendFeedback();
                    return true;
                }
            });

            Preference shareButton = findPreference("preferences_share");
            shareButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    shareApp();
                    return true;
                }
            });

            Preference clearCacheButton = findPreference("preferences_clear_cache");
            clearCacheButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    clearCache();
                    return true;
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "version number 1.27");
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so changes are received only while the
            // fragment is resumed.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            ListPreference listPref;
            switch(key) {
            case "night_mode":
                // The whole activity is rebuilt for this key, not just a single summary updated.
                getActivity().recreate();
                break;
            case "layout":
                listPref = (ListPreference) findPreference(key);
                // The summary shows the label of the selected entry, not the stored value.
                listPref.setSummary(listPref.getEntry());
                break;
            case "layout.size":
                listPref = (ListPreference) findPreference(key);
                listPref.setSummary(listPref.getEntry());
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticator_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String action = intent.getAction();
        //----- Display the fragment as the main content.
        Fragment fragment = null;
        // Only an intent without an action gets the SettingsFragment.
        if(action == null) {
            fragment = new SettingsFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
