package com.brabevo.ubiquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevo.ManifestProviders;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** File operations of the file lists, started from the launcher on folders the test makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FileOperationsTest {

    private ActivityController<ViewFilesActivity> controller;
    private final File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

    @Before
    public void start() throws Exception {
        ManifestProviders.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(ViewFilesActivity.class).setup();
    }

    private static File file(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    private static String text(File file) throws Exception {
        return read(new FileInputStream(file));
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until done; lists and tasks work on other threads. */
    private static void await(BooleanSupplier done) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ViewFilesFragment current() {
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewFilesFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static AbsListView list(ViewFilesFragment fragment) {
        return (AbsListView) fragment.getView().findViewById(android.R.id.list);
    }

    private static List<String> names(ViewFilesFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(fragment).getCount(); i++) {
            names.add(((FileEntry) list(fragment).getItemAtPosition(i)).name);
        }
        return names;
    }

    /** Opens Documents from its home tile and waits for the listed names. */
    private ViewFilesFragment openDocuments(String... expected) throws Exception {
        RecyclerView tiles = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (hasText(tiles.getChildAt(i), "Documents")) {
                tiles.getChildAt(i).performClick();
            }
        }
        return shows(current(), expected);
    }

    private static ViewFilesFragment shows(ViewFilesFragment fragment, String... expected) throws Exception {
        await(() -> names(fragment).equals(List.of(expected)));
        return fragment;
    }

    /** Taps a listed entry (a folder opens in a new screen). */
    private ViewFilesFragment open(ViewFilesFragment fragment, String name, String... expected) throws Exception {
        list(fragment).performItemClick(null, names(fragment).indexOf(name), 0);
        return shows(current(), expected);
    }

    /** Checks the named entries (a long press starts the selection mode) and picks an item of its menu. */
    private void select(ViewFilesFragment fragment, int item, String... names) {
        for (String name : names) {
            list(fragment).setItemChecked(names(fragment).indexOf(name), true);
        }
        ActionMode mode = ReflectionHelpers.getField(list(fragment), "mChoiceActionMode");
        assertTrue(mode.getMenu().findItem(item).isEnabled());
        mode.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(id).isEnabled());
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a question of the running task and answers it. */
    private static void answer(String title, int button) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void copyTwoFilesAndAFolderThenAnswerTheConflicts() throws Exception {
        File src = new File(documents, "src");
        file(src, "a.txt", "alpha");
        file(src, "b.txt", "beta");
        file(new File(src, "dir"), "c.txt", "gamma");
        File dst = new File(documents, "dst");
        dst.mkdirs();

        ViewFilesFragment top = openDocuments("dst", "src");
        select(open(top, "src", "dir", "a.txt", "b.txt"), R.id.menu_copy, "a.txt", "b.txt", "dir");
        controller.get().onBackPressed();
        ViewFilesFragment target = open(current(), "dst");
        menu(R.id.menu_paste);
        shows(target, "dir", "a.txt", "b.txt");
        assertEquals("alpha", text(new File(dst, "a.txt")));
        assertEquals("beta", text(new File(dst, "b.txt")));
        assertEquals("gamma", text(new File(dst, "dir/c.txt")));

        // Again onto the same names: overwrite a.txt, skip b.txt, merge dir and skip its c.txt.
        file(src, "a.txt", "alpha 2");
        file(src, "b.txt", "beta 2");
        file(new File(src, "dir"), "c.txt", "gamma 2");
        file(new File(src, "dir"), "d.txt", "delta");
        menu(R.id.menu_paste);
        answer("Overwrite the file of the same name?", DialogInterface.BUTTON_POSITIVE);
        answer("Overwrite the file of the same name?", DialogInterface.BUTTON_NEUTRAL);
        answer("Merge into the folder of the same name?", DialogInterface.BUTTON_POSITIVE);
        answer("Overwrite the file of the same name?", DialogInterface.BUTTON_NEUTRAL);
        await(() -> new File(dst, "dir/d.txt").exists());
        assertEquals("alpha 2", text(new File(dst, "a.txt")));
        assertEquals("beta", text(new File(dst, "b.txt")));
        assertEquals("gamma", text(new File(dst, "dir/c.txt")));
        assertEquals("delta", text(new File(dst, "dir/d.txt")));
        assertFalse(new File(dst, "d.txt").exists());
    }

    @Test
    public void moveTwoFiles() throws Exception {
        File src = new File(documents, "src");
        file(src, "a.txt", "alpha");
        file(src, "b.txt", "beta");
        new File(documents, "dst").mkdirs();

        ViewFilesFragment source = open(openDocuments("dst", "src"), "src", "a.txt", "b.txt");
        select(source, R.id.menu_move, "a.txt", "b.txt");
        controller.get().onBackPressed();
        ViewFilesFragment target = open(current(), "dst");
        menu(R.id.menu_paste);
        shows(target, "a.txt", "b.txt");
        assertEquals("alpha", text(new File(documents, "dst/a.txt")));
        assertEquals("beta", text(new File(documents, "dst/b.txt")));
        assertEquals(0, src.list().length);
    }

    @Test
    public void deleteAFileAndAFolderWithFiles() throws Exception {
        file(documents, "a.txt", "alpha");
        file(new File(documents, "dir/sub"), "b.txt", "beta");
        file(documents, "kept.txt", "kept");

        ViewFilesFragment top = openDocuments("dir", "a.txt", "kept.txt");
        select(top, R.id.action_delete, "a.txt", "dir");
        shows(top, "kept.txt");
        assertFalse(new File(documents, "a.txt").exists());
        assertFalse(new File(documents, "dir").exists());
    }

    /** Types into the open name dialog (new folder, rename) and presses OK. */
    private static void enterName(String name) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void renameAFileButNotToAnEmptyName() throws Exception {
        file(documents, "a.txt", "alpha");
        ViewFilesFragment top = openDocuments("a.txt");
        select(top, R.id.menu_rename, "a.txt");
        enterName("b.txt");
        shows(top, "b.txt");
        assertEquals("alpha", text(new File(documents, "b.txt")));

        select(top, R.id.menu_rename, "b.txt");
        enterName("");
        await(() -> "java.io.IOException: Unable to rename file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("b.txt"), List.of(documents.list()));
    }

    @Test
    public void newFolderAppearsInTheList() throws Exception {
        file(documents, "a.txt", "alpha");
        ViewFilesFragment top = openDocuments("a.txt");
        menu(R.id.menu_new_folder);
        enterName("new");
        shows(top, "new", "a.txt");
        assertTrue(new File(documents, "new").isDirectory());
    }

    @Test
    public void propertiesShowSizeDateAndChecksums() throws Exception {
        File a = file(documents, "a.txt", "alpha");
        a.setLastModified(86400000L * 365 * 30);
        select(openDocuments("a.txt"), R.id.menu_properties, "a.txt");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> hasText(dialog.findViewById(R.id.size), "0.00 kB (5 bytes)"));
        assertTrue(hasText(dialog.findViewById(R.id.last_modified),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(a.lastModified()))));
        dialog.findViewById(R.id.expand).performClick();
        // MD5 and SHA-1 of "alpha".
        await(() -> hasText(dialog.findViewById(R.id.sha1_checksum), "BE76331B95DFC399CD776D2FC68021E0DB03CC4F"));
        assertTrue(hasText(dialog.findViewById(R.id.md5_checksum), "2C1743A391305FBF367DF8E4F069F9F9"));
    }

    @Test
    public void shareTwoFilesAsContentUris() throws Exception {
        file(documents, "a.txt", "alpha");
        file(documents, "b.txt", "beta");
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "receiver";
        receiver.activityInfo.name = "Receiver";
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(send, receiver);

        select(openDocuments("a.txt", "b.txt"), R.id.action_share, "a.txt", "b.txt");
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent shared = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        List<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> texts = new ArrayList<>();
        for (Uri stream : streams) {
            assertEquals("content", stream.getScheme());
            texts.add(read(controller.get().getContentResolver().openInputStream(stream)));
        }
        assertEquals(List.of("alpha", "beta"), texts);
    }

    /**
     * Goes back to the home screen and opens Bookmarks or History from its menu, which lists name (the store
     * outlives a test, so earlier tests' entries may be listed too).
     */
    private ViewFilesFragment openFromHome(int item, String name) throws Exception {
        while (controller.get().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            controller.get().getSupportFragmentManager().popBackStackImmediate();
        }
        menu(item);
        ViewFilesFragment fragment = current();
        await(() -> names(fragment).contains(name));
        return fragment;
    }

    @Test
    public void bookmarkedFolderListedAndOpenedThenRemoveAll() throws Exception {
        file(new File(documents, "dir"), "a.txt", "alpha");
        open(openDocuments("dir"), "dir", "a.txt");
        menu(R.id.menu_save_bookmark);

        ViewFilesFragment bookmarks = openFromHome(R.id.menu_bookmarks, "dir");
        list(bookmarks).performItemClick(null, names(bookmarks).indexOf("dir"), 0);
        shows(current(), "a.txt");
        controller.get().onBackPressed();
        menu(R.id.menu_remove_all);
        shows(bookmarks);
    }

    @Test
    public void openedFileListedInHistoryThenRemoveAll() throws Exception {
        file(documents, "a.txt", "alpha");
        ViewFilesFragment top = openDocuments("a.txt");
        list(top).performItemClick(null, 0, 0);

        ViewFilesFragment history = openFromHome(R.id.menu_history, "a.txt");
        menu(R.id.menu_remove_all);
        shows(history);
    }
}
