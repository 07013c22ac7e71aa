/*
 * Checks when the launcher's rating prompt appears by creating ViewFilesActivity once per launch
 * and looking for an AppRater.RateDialog fragment. Launches within a test add up, and each test
 * writes the first-launch time into the "apprater" shared preferences to back-date it, so the time
 * condition can be checked without waiting.
 */
package com.brabevo.ubiquity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.brabevo.ManifestProviders;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ui.AppRater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rating prompt of the launcher: from the 7th launch, once 3 days have passed since the first. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /**
     * One day in milliseconds, the unit of the stored first-launch time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startProviders() throws Exception {
        // Creates the manifest's providers before any activity is built, as the host does when the
        // process starts.
        ManifestProviders.start();
    }

    private boolean launchShowsPrompt() {
        // One launch: the activity is created, started and resumed, and pending fragment
        // transactions are then run so a dialog added during setup is found.
        Activity activity = Robolectric.buildActivity(ViewFilesActivity.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof AppRater.RateDialog) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsFromTheSeventhLaunchAfterThreeDays() {
        // Back-dates the first launch by three days and one minute, so the time condition already
        // holds and only the count decides.
        context.getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY - 60000).commit();
        // Launches 1 to 6 show nothing, and the 7th shows the prompt.
        for (int launch = 1; launch < 7; launch++) {
            assertFalse("launch " + launch, launchShowsPrompt());
        }
        assertTrue(launchShowsPrompt());
    }

    @Test
    public void notBeforeThreeDays() {
        // Eight launches that are not back-dated stay under three days, so the count alone shows
        // nothing.
        for (int launch = 1; launch <= 8; launch++) {
            assertFalse("launch " + launch, launchShowsPrompt());
        }
        // At two days old, the ninth launch still shows nothing, although the count is past seven.
        context.getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        assertFalse(launchShowsPrompt());
    }
}
