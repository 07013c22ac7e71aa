/*
 * Drives the file screens end to end on files the tests write into the public Documents folder.
 * Each test opens Documents from its home tile and acts through the list's selection menu, the
 * toolbar menu and dialogs. It then checks both what the list shows and what is on disk. Listings
 * and file tasks finish later than the tap that starts them, so every step waits on the main
 * looper through the launcher helpers. Copy and move only pick entries; the paste in the target
 * folder does the work, and conflict questions must be answered in the order the task asks them.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.awaitTask;
import static com.brabevo.ubiquity.Launcher.click;
import static com.brabevo.ubiquity.Launcher.current;
import static com.brabevo.ubiquity.Launcher.hasText;
import static com.brabevo.ubiquity.Launcher.list;
import static com.brabevo.ubiquity.Launcher.names;
import static com.brabevo.ubiquity.Launcher.read;
import static com.brabevo.ubiquity.Launcher.receiver;
import static com.brabevo.ubiquity.Launcher.select;
import static com.brabevo.ubiquity.Launcher.tapTile;
import static com.brabevo.ubiquity.Launcher.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** File operations of the file lists, started from the launcher on folders the test makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FileOperationsTest {

    /**
     * Recreated before every test, so each test starts again on the launcher's first screen.
     */
    private ActivityController<ViewFilesActivity> controller;
    /**
     * Every test writes its fixtures here; the Documents tile lists this folder.
     */
    private final File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

    @Before
    public void start() throws Exception {
        // Only read permission is granted to the launched app.
        controller = Launcher.start(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens Documents from its home tile and waits for the listed names. */
    private ViewFilesFragment openDocuments(String... expected) throws Exception {
        // tapTile returns the fragment now shown, and shows then waits for the exact listing.
        return shows(tapTile(controller.get(), "Documents"), expected);
    }

    private static ViewFilesFragment shows(ViewFilesFragment fragment, String... expected) throws Exception {
        // Compares the whole list in order, so expected names must follow the list's sort: folders
        // first, then files, e.g. "dir", "a.txt", "b.txt".
        await(() -> names(fragment).equals(List.of(expected)));
        return fragment;
    }

    /** Taps a listed entry (a folder opens in a new screen). */
    private ViewFilesFragment open(ViewFilesFragment fragment, String name, String... expected) throws Exception {
        // click waits for the name to be listed before tapping it.
        click(fragment, name);
        // After the tap the content area holds the folder's new screen, so the current fragment is
        // read again rather than reusing the old one.
        return shows(current(controller.get()), expected);
    }

    /**
     * Clicks a toolbar item of whatever screen is showing.
     */
    private void menu(int id) {
        // Lets pending main-thread work run first, so the toolbar menu matches the screen now
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        // A disabled item fails the test here instead of leaving a later wait to time out.
        assertTrue(toolbar.getMenu().findItem(id).isEnabled());
        toolbar.getMenu().performIdentifierAction(id, 0);
        // Runs the work the menu action posted, such as starting a task or opening a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a question of the running task and answers it. */
    private static void answer(String title, int button) throws Exception {
        // The task asks from the background, so this waits until the newest dialog is a showing
        // support AlertDialog whose view tree contains the title. Only the title is matched; which
        // entry is being asked about is shown by the file checks afterwards.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * The first paste has no conflicts; the second meets every name again and needs each kind of
     * answer.
     */
    @Test
    public void copyTwoFilesAndAFolderThenAnswerTheConflicts() throws Exception {
        // Source tree: two files at the top and dir holding c.txt.
        File src = new File(documents, "src");
        write(src, "a.txt", "alpha");
        write(src, "b.txt", "beta");
        write(new File(src, "dir"), "c.txt", "gamma");
        // Empty target, so the first paste asks nothing.
        File dst = new File(documents, "dst");
        dst.mkdirs();

        // Documents lists the two folders, alphabetical.
        ViewFilesFragment top = openDocuments("dst", "src");
        // Copy only records the three entries; nothing is written until the paste.
        select(open(top, "src", "dir", "a.txt", "b.txt"), R.id.menu_copy, "a.txt", "b.txt", "dir");
        // Back returns to the Documents listing, whose fresh fragment is read from current.
        controller.get().onBackPressed();
        ViewFilesFragment target = open(current(controller.get()), "dst");
        // Paste lands in the dst screen now showing.
        menu(R.id.menu_paste);
        // The list fills only after the copy task writes the files.
        shows(target, "dir", "a.txt", "b.txt");
        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "b.txt")));
        assertEquals("gamma", read(new File(dst, "dir/c.txt")));

        // Again onto the same names: overwrite a.txt, skip b.txt, merge dir and skip its c.txt.
        write(src, "a.txt", "alpha 2");
        // New contents, so the later checks can tell overwritten files from skipped ones.
        write(src, "b.txt", "beta 2");
        write(new File(src, "dir"), "c.txt", "gamma 2");
        // d.txt exists only in the source dir, so merging must add it without asking.
        write(new File(src, "dir"), "d.txt", "delta");
        // Four questions follow, in the order the entries were picked: a.txt, b.txt, dir, then
        // c.txt inside the merged dir.
        menu(R.id.menu_paste);
        answer("Overwrite the file of the same name?", DialogInterface.BUTTON_POSITIVE);
        // Neutral answers skip: b.txt keeps its first content.
        answer("Overwrite the file of the same name?", DialogInterface.BUTTON_NEUTRAL);
        answer("Merge into the folder of the same name?", DialogInterface.BUTTON_POSITIVE);
        // Skips c.txt inside dir; d.txt is not asked about because nothing in dst/dir has its
        // name.
        answer("Overwrite the file of the same name?", DialogInterface.BUTTON_NEUTRAL);
        // The progress dialog disappears only when the whole task has ended, so the disk checks
        // below see final results.
        awaitTask(controller.get());
        assertEquals("alpha 2", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "b.txt")));
        assertEquals("gamma", read(new File(dst, "dir/c.txt")));
        assertEquals("delta", read(new File(dst, "dir/d.txt")));
        // Merging writes d.txt into dst/dir, not next to it.
        assertFalse(new File(dst, "d.txt").exists());
    }

    /**
     * A move empties the source, except where a skip or an error keeps the entry.
     */
    @Test
    public void moveTwoFiles() throws Exception {
        File src = new File(documents, "src");
        write(src, "a.txt", "alpha");
        write(src, "b.txt", "beta");
        new File(documents, "dst").mkdirs();

        ViewFilesFragment source = open(openDocuments("dst", "src"), "src", "a.txt", "b.txt");
        select(source, R.id.menu_move, "a.txt", "b.txt");
        controller.get().onBackPressed();
        ViewFilesFragment target = open(current(controller.get()), "dst");
        menu(R.id.menu_paste);
        shows(target, "a.txt", "b.txt");
        assertEquals("alpha", read(new File(documents, "dst/a.txt")));
        assertEquals("beta", read(new File(documents, "dst/b.txt")));
        // All moved files left the source folder.
        assertEquals(0, src.list().length);

        // Onto a name that is there already: skipping it keeps the source.
        write(src, "b.txt", "beta 2");
        // Back from dst to Documents, then into src, which now lists only the new b.txt.
        controller.get().onBackPressed();
        select(open(current(controller.get()), "src", "b.txt"), R.id.menu_move, "b.txt");
        controller.get().onBackPressed();
        open(current(controller.get()), "dst", "a.txt", "b.txt");
        menu(R.id.menu_paste);
        // Skipping the conflicting move leaves both copies as they were.
        answer("Overwrite the file of the same name?", DialogInterface.BUTTON_NEUTRAL);
        awaitTask(controller.get());
        assertEquals("beta", read(new File(documents, "dst/b.txt")));
        // The skipped source file stays in src.
        assertEquals("beta 2", read(new File(src, "b.txt")));

        // A folder with a child that fails to copy: going on past the error keeps the folder.
        File dir = new File(src, "dir");
        // dir gets a readable file and a link to a path that never exists, so copying the link
        // fails.
        write(dir, "c.txt", "gamma");
        java.nio.file.Files.createSymbolicLink(new File(dir, "gone").toPath(), new File(dir, "nowhere").toPath());
        controller.get().onBackPressed();
        // src now lists the folder before the file.
        select(open(current(controller.get()), "src", "dir", "b.txt"), R.id.menu_move, "dir");
        controller.get().onBackPressed();
        open(current(controller.get()), "dst", "a.txt", "b.txt");
        menu(R.id.menu_paste);
        // Positive on the error dialog goes on past the failed child.
        answer("Error", DialogInterface.BUTTON_POSITIVE);
        awaitTask(controller.get());
        assertEquals("gamma", read(new File(documents, "dst/dir/c.txt")));
        // Because one child failed, the source folder is not removed: c.txt is both copied and
        // still in place.
        assertEquals("gamma", read(new File(dir, "c.txt")));
    }

    /**
     * Deletes a flat file and a folder two levels deep while a sibling stays.
     */
    @Test
    public void deleteAFileAndAFolderWithFiles() throws Exception {
        write(documents, "a.txt", "alpha");
        write(new File(documents, "dir/sub"), "b.txt", "beta");
        write(documents, "kept.txt", "kept");

        ViewFilesFragment top = openDocuments("dir", "a.txt", "kept.txt");
        select(top, R.id.action_delete, "a.txt", "dir");
        // The listing drops the deleted entries.
        shows(top, "kept.txt");
        // Waits for the delete task to end before looking at the disk.
        awaitTask(controller.get());
        assertFalse(new File(documents, "a.txt").exists());
        assertFalse(new File(documents, "dir").exists());
    }

    /** Types into the open name dialog (new folder, rename) and presses OK. */
    private static void enterName(String name) {
        // Name dialogs are platform AlertDialogs, unlike the support ones the task questions use
        // in answer.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(name);
        // OK submits whatever the edit text holds, including an empty string.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void renameAFileButNotToAnEmptyName() throws Exception {
        write(documents, "a.txt", "alpha");
        ViewFilesFragment top = openDocuments("a.txt");
        select(top, R.id.menu_rename, "a.txt");
        enterName("b.txt");
        shows(top, "b.txt");
        assertEquals("alpha", read(new File(documents, "b.txt")));

        // The second rename uses an empty name and must fail.
        select(top, R.id.menu_rename, "b.txt");
        enterName("");
        // The failure reaches the user only as a toast with the exception's text, so the test
        // waits for that exact text.
        await(() -> "java.io.IOException: Unable to rename file".equals(ShadowToast.getTextOfLatestToast()));
        // The folder still holds exactly the one renamed file.
        assertEquals(List.of("b.txt"), List.of(documents.list()));
    }

    @Test
    public void newFolderAppearsInTheList() throws Exception {
        write(documents, "a.txt", "alpha");
        ViewFilesFragment top = openDocuments("a.txt");
        menu(R.id.menu_new_folder);
        enterName("new");
        // The new folder is sorted ahead of the existing file.
        shows(top, "new", "a.txt");
        assertTrue(new File(documents, "new").isDirectory());
    }

    @Test
    public void propertiesShowSizeDateAndChecksums() throws Exception {
        File a = write(documents, "a.txt", "alpha");
        // Sets a fixed nonzero time so the expected date string does not depend on when the test
        // runs.
        a.setLastModified(86400000L * 365 * 30);
        select(openDocuments("a.txt"), R.id.menu_properties, "a.txt");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sizes are filled in after the dialog opens, so this waits; the 5 bytes of "alpha" show
        // as 0.00 kB to two decimals.
        await(() -> hasText(dialog.findViewById(R.id.size), "0.00 kB (5 bytes)"));
        // The expected text is formatted from the time read back from the file, so it matches
        // whatever precision the filesystem kept.
        assertTrue(hasText(dialog.findViewById(R.id.last_modified),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(a.lastModified()))));
        // Expanding starts the checksum work; the SHA-1 is awaited, then the MD5 is checked as
        // already shown.
        dialog.findViewById(R.id.expand).performClick();
        // MD5 and SHA-1 of "alpha".
        await(() -> hasText(dialog.findViewById(R.id.sha1_checksum), "BE76331B95DFC399CD776D2FC68021E0DB03CC4F"));
        assertTrue(hasText(dialog.findViewById(R.id.md5_checksum), "2C1743A391305FBF367DF8E4F069F9F9"));
    }

    @Test
    public void shareTwoFilesAsContentUris() throws Exception {
        write(documents, "a.txt", "alpha");
        write(documents, "b.txt", "beta");
        // Without an app that resolves send-multiple, the share action would have no target.
        receiver(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"));

        select(openDocuments("a.txt", "b.txt"), R.id.action_share, "a.txt", "b.txt");
        // The share intent is started after the selection is processed, so this waits for it.
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent shared = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        List<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> texts = new ArrayList<>();
        for (Uri stream : streams) {
            // Each stream is a content URI, not a file path.
            assertEquals("content", stream.getScheme());
            // Reading through the content resolver reaches the provider the launcher helper
            // started, proving the URIs open.
            texts.add(read(controller.get().getContentResolver().openInputStream(stream)));
        }
        // Streams keep the selection order.
        assertEquals(List.of("alpha", "beta"), texts);
    }

    /**
     * Goes back to the home screen and opens Bookmarks or History from its menu, which lists name (the store
     * outlives a test, so earlier tests' entries may be listed too).
     */
    private ViewFilesFragment openFromHome(int item, String name) throws Exception {
        // Popping every back-stack entry returns to the home screen, whose toolbar holds the
        // Bookmarks and History items.
        while (controller.get().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            controller.get().getSupportFragmentManager().popBackStackImmediate();
        }
        // menu also asserts the item is enabled on the home screen.
        menu(item);
        ViewFilesFragment fragment = current(controller.get());
        // Contains rather than equality, since entries from earlier tests may remain.
        await(() -> names(fragment).contains(name));
        return fragment;
    }

    @Test
    public void bookmarkedFolderListedAndOpenedThenRemoveAll() throws Exception {
        write(new File(documents, "dir"), "a.txt", "alpha");
        open(openDocuments("dir"), "dir", "a.txt");
        // Bookmarks the folder that is open, dir.
        menu(R.id.menu_save_bookmark);

        ViewFilesFragment bookmarks = openFromHome(R.id.menu_bookmarks, "dir");
        // Taps by the bookmark's index, since other entries may come first.
        list(bookmarks).performItemClick(null, names(bookmarks).indexOf("dir"), 0);
        // Opening the bookmark lists the folder's file.
        shows(current(controller.get()), "a.txt");
        // Back to the bookmarks screen so remove-all applies to it.
        controller.get().onBackPressed();
        menu(R.id.menu_remove_all);
        // No expected names: the list must become empty.
        shows(bookmarks);
    }

    @Test
    public void openedFileListedInHistoryThenRemoveAll() throws Exception {
        write(documents, "a.txt", "alpha");
        ViewFilesFragment top = openDocuments("a.txt");
        // Opening a file is what records it in history.
        list(top).performItemClick(null, 0, 0);

        ViewFilesFragment history = openFromHome(R.id.menu_history, "a.txt");
        menu(R.id.menu_remove_all);
        // Remove-all leaves history empty.
        shows(history);
    }
}
