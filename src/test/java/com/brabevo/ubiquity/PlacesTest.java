/*
 * Robolectric tests that drive the app from the launcher: library locations, the library settings
 * editor, the picker that answers an intent, search, and the preferences screen. Before each test,
 * empty files are created under DCIM and Documents, and then the launcher is started through
 * Launcher.start. The helpers read row names by reflection, wait through Launcher.await until a
 * list shows the expected names, and find rows by name. The pick helper walks a picker down a path
 * and returns its result intent. Every test shares the controller field and the main looper, which
 * is idled after actions so that posted work runs before each assertion.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.current;
import static com.brabevo.ubiquity.Launcher.list;
import static com.brabevo.ubiquity.Launcher.menu;
import static com.brabevo.ubiquity.Launcher.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.preference.PreferenceFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.brabevo.texteditor.TextEditorActivity;
import com.brabevo.ubiquity.activities.LibrarySettingsActivity;
import com.brabevo.ubiquity.activities.PreferencesActivity;
import com.brabevo.ubiquity.activities.SearchActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.storage.StorageRoots;
import com.brabevo.vfs.FileStoreDatabase;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Library locations, the file picker, search and settings, reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlacesTest {

    /**
     * The application context from Robolectric, used for package manager lookups, default shared
     * preferences and the database path.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Public folders as Environment reports them in this test run; the tests create their files
     * under these two.
     */
    private final File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Set in start for each test; back() and the tests read the launcher activity from it.
     */
    private ActivityController<ViewFilesActivity> controller;

    @Before
    public void start() throws Exception {
        // The files are made before Launcher.start, so they already exist when the launcher first
        // lists its folders.
        file(new File(dcim, "p.jpg"), 0);
        file(new File(documents, "x/x.jpg"), 0);
        file(new File(documents, "y/y.jpg"), 0);
        controller = Launcher.start(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Creates an empty file and any missing parent folders. A modified value of 0 keeps the time
     * the file system gave the file; any other value is set as the last-modified time in
     * milliseconds. For example, 1000000 puts old.png in 1970, which keeps it out of the "modified
     * today" results.
     */
    private static void file(File file, long modified) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        if (modified != 0) {
            file.setLastModified(modified);
        }
    }

    /** The names a list holds, sorted. */
    private static List<String> names(AbsListView list) {
        // Reads the private "name" field of each adapter item by reflection, so this works for any
        // item type that has that field; sorting makes comparisons ignore the list's own order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(ReflectionHelpers.getField(list.getItemAtPosition(i), "name"));
        }
        Collections.sort(names);
        return names;
    }

    private static List<String> shows(AbsListView list, String... expected) throws Exception {
        // Waits until the sorted names equal the expected ones exactly, with no extra rows, then
        // returns them so that the callers' assertEquals shows the actual names.
        await(() -> names(list).equals(List.of(expected)));
        return names(list);
    }

    /**
     * Linear search by row name, giving -1 when no row has it; pick waits until this is no longer
     * -1.
     */
    private static int at(AbsListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(ReflectionHelpers.getField(list.getItemAtPosition(i), "name"))) {
                return i;
            }
        }
        return -1;
    }

    /** Checks the named rows (a long press starts the selection mode) and picks an item of its menu. */
    private static void select(AbsListView list, String name, int item) {
        // Checking a row starts the list's action mode. Its private mChoiceActionMode field gives
        // the menu, and the item is performed by its id.
        list.setItemChecked(at(list, name), true);
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(item, 0);
        // Idling runs the work that the menu action posted, before the caller reads the list
        // again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // The looper is idled after the back press so the previous screen is restored before the
        // next tile lookup.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that answers the intent, taps down the path and long-presses (selects) its last name. */
    private Intent pick(Intent intent, String... path) throws Exception {
        // Asks the package manager which activity answers the intent, so the test exercises
        // whatever activity the app registers for it, and builds it with that same intent.
        String picker = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(picker).asSubclass(Activity.class), intent).setup().get();
        // Every name except the last is opened with a click; the last is long-pressed to select
        // it. For example, "Documents", "x", "x.jpg" clicks Documents, then x, then long-presses
        // x.jpg.
        for (int i = 0; i < path.length; i++) {
            AbsListView list = list(current(activity));
            String name = path[i];
            // Rows can appear after the list is shown, so each step waits for its name first.
            await(() -> at(list, name) >= 0);
            if (i < path.length - 1) {
                list.performItemClick(null, at(list, name), 0);
            } else {
                list.getOnItemLongClickListener().onItemLongClick(list, null, at(list, name), 0);
            }
        }
        // Confirming the selection finishes the picker; its result intent is what the caller
        // receives.
        menu(activity, R.id.menu_select);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void locationsAddAFolderByPasteAndRemoveOne() throws Exception {
        // Folder x is copied from Documents and pasted into the Photos locations, which a long
        // press on the tile opens; Photos then lists p.jpg from DCIM and x.jpg from x.
        tile(controller.get(), "Documents").performClick();
        AbsListView documentsList = list(current(controller.get()));
        shows(documentsList, "x", "y");
        select(documentsList, "x", R.id.menu_copy);
        back();

        tile(controller.get(), "Photos").performLongClick();
        AbsListView locations = list(current(controller.get()));
        shows(locations, "DCIM");
        menu(controller.get(), R.id.menu_paste);
        assertEquals(List.of("DCIM", "x"), shows(locations, "DCIM", "x"));
        back();
        tile(controller.get(), "Photos").performClick();
        assertEquals(List.of("p.jpg", "x.jpg"), shows(list(current(controller.get())), "p.jpg", "x.jpg"));

        back();
        tile(controller.get(), "Photos").performLongClick();
        AbsListView again = list(current(controller.get()));
        shows(again, "DCIM", "x");
        // Removing DCIM from the locations leaves x alone, so Photos afterwards lists only x.jpg.
        select(again, "DCIM", R.id.action_remove);
        assertEquals(List.of("x"), shows(again, "x"));
        back();
        tile(controller.get(), "Photos").performClick();
        assertEquals(List.of("x.jpg"), shows(list(current(controller.get())), "x.jpg"));
    }

    /** The folder names of the library editor's rows, in order. */
    private static List<String> rows(DragListView rows) {
        // Takes the last path segment of each item's "uri" field and keeps the adapter order,
        // unlike names(), which sorts.
        List<String> names = new ArrayList<>();
        for (Object item : ((DragItemAdapter<?, ?>) rows.getAdapter()).getItemList()) {
            names.add(new File(((URI) ReflectionHelpers.getField(item, "uri")).getPath()).getName());
        }
        return names;
    }

    private static MotionEvent touch(int action, float y) {
        // A touch at x = 100 and the given y, with down time and event time both now and meta
        // state 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0);
    }

    @Test
    public void librarySettingsReorderAddThroughThePickerAndRemove() throws Exception {
        // The library value is the DCIM folder URI with a "u" query parameter that holds the
        // encoded URI of Documents/x. The first location is the base and the next one rides in the
        // query, which is why the check after reordering expects x's URI followed by "?u=".
        String library = Uri.parse(dcim.toURI().toString()).buildUpon()
                .appendQueryParameter("u", Uri.encode(new File(documents, "x").toURI().toString())).build().toString();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("photos", library).commit();
        // The "library" extra names the preference key that the editor loads and saves.
        ActivityController<LibrarySettingsActivity> settings = Robolectric.buildActivity(LibrarySettingsActivity.class,
                new Intent(context, LibrarySettingsActivity.class).putExtra("library", "photos")).setup();
        DragListView drag = (DragListView) settings.get().findViewById(android.R.id.list);
        assertEquals(List.of("DCIM", "x"), rows(drag));

        // Drag x by its handle above DCIM.
        View second = drag.getRecyclerView().getChildAt(1);
        // The press goes down on the handle of the second row (x), at y = 10 in the handle's own
        // coordinates.
        second.findViewById(R.id.grabHandle).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        // Moves run from the row's top + 10 upward in steps of 20 pixels while y stays above 0. If
        // the top were 150, the moves would be 160, 140, …, 20, and then the release comes at y =
        // 1.
        for (float y = second.getTop() + 10; y > 0; y -= 20) {
            drag.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, y));
        }
        drag.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        // One second of looper time lets the timed work after the drop run before the order is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("x", "DCIM"), rows(drag));

        menu(settings.get(), R.id.menu_add_branch);
        // Add branch starts a picker for a result. The test answers that request itself, picking
        // Documents/y from a copy of the request intent, and delivers the answer back through
        // receiveResult.
        Intent request = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        shadowOf(settings.get()).receiveResult(request, Activity.RESULT_OK, pick(new Intent(request), "Documents", "y"));
        assertEquals(List.of("x", "DCIM", "y"), rows(drag));

        // The looper is idled again, then the row at adapter position 1 (DCIM after the reorder)
        // is found and its remove button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drag.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.removeButton).performClick();
        assertEquals(List.of("x", "y"), rows(drag));
        settings.pause().stop().destroy();

        // The stored preference is read after the activity is destroyed; x now leads the value,
        // and its single query parameter holds y.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("photos", null)
                .startsWith(new File(documents, "x").toURI().toString() + "?u="));
        tile(controller.get(), "Photos").performClick();
        assertEquals(List.of("x.jpg", "y.jpg"), shows(list(current(controller.get())), "x.jpg", "y.jpg"));
    }

    @Test
    public void getContentReturnsThePickedFileOrFolder() throws Exception {
        Intent file = pick(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), "Documents", "x", "x.jpg");
        assertEquals(new File(documents, "x/x.jpg"), new File(file.getData().getPath()));
        assertEquals("x.jpg", file.getBundleExtra(file.getData().toString()).getString("name"));

        // With the directory type, selecting folder y returns the folder itself.
        Intent folder = pick(new Intent(Intent.ACTION_GET_CONTENT).setType("vnd.smart40.file/directory"), "Documents", "y");
        assertEquals(new File(documents, "y"), new File(folder.getData().getPath()));
    }

    private SearchActivity search(Intent intent, String query) throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // With a query, the looper is idled so the toolbar menu exists, then the query is set and
        // submitted. With null, the search screen is left without a query.
        if (query != null) {
            shadowOf(Looper.getMainLooper()).idle();
            Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        }
        return search;
    }

    @Test
    public void searchByNameCategoryAndDateUnderAFolder() throws Exception {
        // Nested report files test matching at any depth. old.png gets a 1970 time, so it stays
        // out of "modified today" results.
        file(new File(documents, "a/report1.txt"), 0);
        file(new File(documents, "a/b/report2.txt"), 0);
        file(new File(documents, "a/old.png"), 1000000);
        file(new File(documents, "notes.txt"), 0);
        tile(controller.get(), "Documents").performClick();
        menu(controller.get(), R.id.menu_search);
        // Search is started from the Documents listing, and this intent is reused for every search
        // screen below, so each one searches under Documents.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();

        SearchActivity byName = search(intent, "report");
        AbsListView found = list(current(byName));
        // "report" matches names in both a and a/b.
        assertEquals(List.of("report1.txt", "report2.txt"), shows(found, "report1.txt", "report2.txt"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Clicking a text result opens it in TextEditorActivity, with the file path as the intent
        // data.
        found.performItemClick(found.getChildAt(at(found, "report1.txt")), at(found, "report1.txt"), 0);
        Intent opened = shadowOf(byName).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(documents, "a/report1.txt"), new File(opened.getData().getPath()));
        // Copy takes the rows still checked: one checked and unchecked again stays out.
        found.setItemChecked(at(found, "report1.txt"), true);
        found.setItemChecked(at(found, "report2.txt"), true);
        found.setItemChecked(at(found, "report1.txt"), false);
        Launcher.select(current(byName), R.id.menu_copy);
        // The copy leaves exactly one root: the file whose row stayed checked.
        assertEquals(1, StorageRoots.getRoots().length);
        assertEquals(new File(documents, "a/b/report2.txt"), new File(StorageRoots.getRoots()[0].getPath()));

        SearchActivity photos = search(intent, null);
        // The photos category lists old.png, x.jpg and y.jpg but leaves out the text files; p.jpg
        // is in DCIM, outside the searched folder.
        photos.findViewById(R.id.photos).performClick();
        assertEquals(List.of("old.png", "x.jpg", "y.jpg"), shows(list(current(photos)), "old.png", "x.jpg", "y.jpg"));

        SearchActivity today = search(intent, null);
        // "Modified today" includes folders a, b, x and y, and leaves out only old.png, whose time
        // is 1000000 ms.
        today.findViewById(R.id.modified_today).performClick();
        assertEquals(List.of("a", "b", "notes.txt", "report1.txt", "report2.txt", "x", "x.jpg", "y", "y.jpg"),
                shows(list(current(today)), "a", "b", "notes.txt", "report1.txt", "report2.txt", "x", "x.jpg", "y", "y.jpg"));

        // Without a query the categories show; the opened search field's empty query lists every file behind them.
        SearchActivity empty = search(intent, null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.photos).getVisibility());
        // Unlike "modified today", this listing holds files only, with no folders.
        assertEquals(List.of("notes.txt", "old.png", "report1.txt", "report2.txt", "x.jpg", "y.jpg"),
                shows(list(current(empty)), "notes.txt", "old.png", "report1.txt", "report2.txt", "x.jpg", "y.jpg"));

        // Encrypt from the results asks for the password, then puts the encrypted file in its place.
        Launcher.select(current(byName), R.id.menu_encrypt, "report1.txt");
        // The newest dialog is the password prompt; its text field takes the password before OK.
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(android.R.id.text1)).setText("pw");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Encryption runs as a task, so the test waits for it before checking the folder.
        Launcher.awaitTask(byName);
        assertFalse(new File(documents, "a/report1.txt").exists());
        // Folder a held report1.txt, old.png and b; the count stays 3 without report1.txt, so one
        // new entry took its place.
        assertEquals(3, new File(documents, "a").list().length);
    }

    @Test
    public void settingsLeftUnchangedLeaveTheLauncherAsItWas() throws Exception {
        // The launcher instance is kept so the test can check that it is the same one after
        // resuming.
        ViewFilesActivity launcher = controller.get();
        menu(launcher, R.id.menu_search);
        SearchActivity search = search(shadowOf(launcher).getNextStartedActivity(), null);
        controller.pause();
        menu(search, R.id.action_settings);
        // The preferences screen is opened and paused without any change before the launcher
        // resumes.
        Robolectric.buildActivity(PreferencesActivity.class, shadowOf(search).getNextStartedActivity()).setup().pause();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(launcher, controller.get());
    }

    @Test
    public void settingsSwitchNightModeAndClearTheCache() throws Exception {
        // Clearing the static instance makes FileStoreDatabase open again, so the database file is
        // written when Documents is listed.
        ReflectionHelpers.setStaticField(FileStoreDatabase.class, "instance", null);
        tile(controller.get(), "Documents").performClick();
        shows(list(current(controller.get())), "x", "y");
        File cache = context.getDatabasePath("FileStore.db");
        assertTrue(cache.exists());
        menu(controller.get(), R.id.menu_search);
        SearchActivity search = search(shadowOf(controller.get()).getNextStartedActivity(), null);
        menu(search, R.id.action_settings);
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(search).getNextStartedActivity()).setup();

        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content);
        ((ListPreference) fragment.findPreference("night_mode")).setValue("on");
        shadowOf(Looper.getMainLooper()).idle();
        TypedValue color = new TypedValue();
        settings.get().getTheme().resolveAttribute(R.attr.colorFile, color, true);
        assertEquals(0xFFBDBDBD, color.data);

        // The fragment is looked up again after the switch, so the click goes to the fragment that
        // is now attached.
        fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content);
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            // The clear-cache row is found by comparing each row item with the preference object
            // itself, then clicked.
            if (rows.getItemAtPosition(i) == fragment.findPreference("preferences_clear_cache")) {
                rows.performItemClick(null, i, 0);
            }
        }
        assertFalse(cache.exists());
    }
}
