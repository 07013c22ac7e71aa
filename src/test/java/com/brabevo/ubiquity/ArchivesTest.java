/*
 * Drives the launcher's file list through zip, browsing into a zip, unzip, gunzip and gzip, and
 * encrypt and decrypt, checking the results on disk with java.util.zip, zip4j or plain reads.
 * Setup creates the public Downloads folder and starts the launcher with read-storage permission;
 * each test puts its files there and reaches them through the Device tile. Dialogs are answered
 * through the latest shown dialog, and awaitTask waits for background work, so results are checked
 * only after a task ends. Entries opened from a zip go either to an app activity or to another app
 * through a content URI, and encrypted entries first pass a password prompt.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.awaitTask;
import static com.brabevo.ubiquity.Launcher.click;
import static com.brabevo.ubiquity.Launcher.current;
import static com.brabevo.ubiquity.Launcher.names;
import static com.brabevo.ubiquity.Launcher.read;
import static com.brabevo.ubiquity.Launcher.select;
import static com.brabevo.ubiquity.Launcher.tapTile;
import static com.brabevo.ubiquity.Launcher.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.brabevo.imageviewer.ImageViewerActivity;
import com.brabevo.texteditor.TextEditorActivity;
import com.brabevo.ubiquity.activities.ViewFileActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.vfs.BasicAuthActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/** Zip, browse a zip, unzip, gunzip, encrypt and decrypt, from the launcher's file list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ArchivesTest {

    private ActivityController<ViewFilesActivity> controller;
    private File downloads;

    @Before
    public void start() throws Exception {
        // Every test writes into this folder, and openDownloads navigates to it.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        controller = Launcher.start(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static int position(ViewFilesFragment fragment, String name) throws Exception {
        // Waits until the name is listed, because the listing fills in later, then returns its
        // index; tests also call it just to wait for a folder to load.
        await(() -> names(fragment).contains(name));
        return names(fragment).indexOf(name);
    }

    /** Home, Device, Downloads: the launcher's list of the folder the files are made in. */
    private ViewFilesFragment openDownloads() throws Exception {
        // Goes from the Device tile to the Downloads entry, then returns the fragment now on
        // screen.
        click(tapTile(controller.get(), "Device"), "Downloads");
        return current(controller.get());
    }

    /** Answers the dialog on top (a password prompt or the zip parameters). */
    private static void answer(int field, String text) throws Exception {
        // Waits until the top dialog is showing and holds an EditText with this id, so the answer
        // never goes to a dialog still being built or to one of another kind.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(field) instanceof EditText);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // Confirms with the positive button, then idles the main looper so the confirmation's
        // handlers run before the caller continues.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void zip(ViewFilesFragment folder, String name, String password) throws Exception {
        // Selects the same three entries each time; text1 of the first dialog takes the archive
        // name, then answer fills text2 with the password and confirms.
        select(folder, R.id.menu_zip, "a.txt", "b.txt", "f");
        AlertDialog parameters = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) parameters.findViewById(android.R.id.text1)).setText(name);
        answer(android.R.id.text2, password);
        // Returns only after the zip task ends, so the archive is complete when it is read.
        awaitTask(controller.get());
    }

    @Test
    public void zipsTwoFilesAndAFolderPlainAndWithAPassword() throws Exception {
        write(downloads, "a.txt", "first");
        write(downloads, "b.txt", "second");
        write(new File(downloads, "f/sub"), "c.txt", "third");

        ViewFilesFragment folder = openDownloads();
        zip(folder, "plain.zip", "");
        java.util.zip.ZipFile plain = new java.util.zip.ZipFile(new File(downloads, "plain.zip"));
        List<String> entries = new ArrayList<>();
        for (ZipEntry entry : java.util.Collections.list(plain.entries())) {
            // Directory entries are skipped and the rest are sorted, so the check depends on
            // neither folder entries nor entry order.
            if (!entry.isDirectory()) {
                entries.add(entry.getName() + "=" + read(plain.getInputStream(entry)));
            }
        }
        entries.sort(null);
        // A nested file keeps its path relative to the selection, e.g. "f/sub/c.txt".
        assertEquals(List.of("a.txt=first", "b.txt=second", "f/sub/c.txt=third"), entries);

        // The name of a file that is no archive: the failure is shown and the file stays.
        zip(folder, "a.txt", "");
        // The toast carries the exception's class name, and a.txt must still hold its old text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ZipException"));
        assertEquals("first", read(new File(downloads, "a.txt")));

        zip(folder, "secret.zip", "pw");
        File secret = new File(downloads, "secret.zip");
        // ZipInputStream throws ZipException at an encrypted entry, so reaching fail means the
        // entries were stored unencrypted.
        ZipInputStream in = new ZipInputStream(new FileInputStream(secret));
        try {
            while (in.getNextEntry() != null) {
                in.read();
            }
            fail("read an encrypted entry without its password");
        } catch (ZipException expected) {
        }
        // zip4j with the right password reads a nested entry; a fresh ZipFile with a wrong one
        // must throw while opening or reading an entry.
        ZipFile zip4j = new ZipFile(secret);
        zip4j.setPassword("pw");
        assertEquals("third", read(zip4j.getInputStream(zip4j.getFileHeader("f/sub/c.txt"))));
        zip4j = new ZipFile(secret);
        zip4j.setPassword("wrong");
        try {
            read(zip4j.getInputStream(zip4j.getFileHeader("a.txt")));
            fail("opened with a wrong password");
        } catch (Exception expected) {
        }
    }

    /** A zip with plain entries and a folder whose entries are encrypted with "pw". */
    private File makeZip(String name) throws Exception {
        // The source files are written under the cache directory, outside Downloads, so only the
        // zip itself shows in the listed folder.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "src");
        ZipFile zip = new ZipFile(new File(downloads, name));
        ZipParameters plain = new ZipParameters();
        for (String entry : new String[]{"open.txt", "plan.pdf", "sheet.xlsx", "pic.png"}) {
            // Four plain entries: open.txt holds "for all", and each other entry holds "bytes of"
            // plus its name, which handedOn checks later.
            zip.addFile(write(dir, entry, entry.equals("open.txt") ? "for all" : "bytes of " + entry), plain);
        }
        ZipParameters encrypted = new ZipParameters();
        encrypted.setEncryptFiles(true);
        encrypted.setEncryptionMethod(0);
        encrypted.setPassword("pw");
        write(new File(dir, "d"), "secret.pdf", "%PDF for few");
        // Both files are in d before addFolder adds the whole folder encrypted, so the zip holds
        // d/secret.pdf and d/secret.txt under "pw".
        zip.addFolder(write(new File(dir, "d"), "secret.txt", "for few").getParentFile(), encrypted);
        return zip.getFile();
    }

    /** Taps a file in the list and returns the activity that the tap starts. */
    private Intent tap(ViewFilesFragment fragment, String name) throws Exception {
        click(fragment, name);
        // The intent that the tap started from the launcher activity, or null if the tap started
        // none.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** The bytes behind the content URI that the app hands on to another app. */
    private static String handedOn(Intent view) throws Exception {
        // Only a VIEW intent with a content URI counts as handing a file on to another app.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData());
        // Robolectric's pipe is a plain file, whose reader does not wait for the writer: the provider's thread ends first.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("ParcelFileDescriptor Transfer Thread")));
        // Read only after the transfer thread is gone, so the stream holds every byte the provider
        // wrote.
        return read(in);
    }

    /** Starts the ViewFileActivity that a tap asks for and answers its password prompt. */
    private static ViewFileActivity download(Intent tapped, String password) throws Exception {
        // The tap must target ViewFileActivity, which asks for the password through
        // BasicAuthActivity.
        assertEquals(ViewFileActivity.class.getName(), tapped.getComponent().getClassName());
        ViewFileActivity download = Robolectric.buildActivity(ViewFileActivity.class, tapped).setup().get();
        // Waits until the download activity has started its password prompt.
        await(() -> shadowOf(download).peekNextStartedActivity() != null);
        Intent prompt = shadowOf(download).getNextStartedActivity();
        BasicAuthActivity auth = Robolectric.buildActivity(BasicAuthActivity.class, prompt).setup().get();
        answer(android.R.id.text1, password);
        // Robolectric does not pass results between activities, so BasicAuthActivity's result is
        // delivered to the download activity by hand.
        shadowOf(download).receiveResult(prompt, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return download;
    }

    @Test
    public void browsesAZipAndOpensPlainAndEncryptedEntries() throws Exception {
        makeZip("box.zip");
        ViewFilesFragment folder = openDownloads();
        click(folder, "box.zip");
        ViewFilesFragment box = current(controller.get());
        // Waits for "d" so the zip's listing is loaded before its names are compared.
        position(box, "d");
        assertEquals(List.of("d", "open.txt", "pic.png", "plan.pdf", "sheet.xlsx"), names(box));
        Intent text = tap(box, "open.txt");
        assertEquals(TextEditorActivity.class.getName(), text.getComponent().getClassName());
        // Text opens in the app's editor, which fills in the entry's text later, hence the wait.
        EditText editor = (EditText) Robolectric.buildActivity(TextEditorActivity.class, text).setup().get().findViewById(R.id.editText);
        await(() -> editor.getText().toString().equals("for all"));
        assertEquals(ImageViewerActivity.class.getName(), tap(box, "pic.png").getComponent().getClassName());
        // An xlsx entry goes to another app through a content URI whose bytes are the entry's.
        assertEquals("bytes of sheet.xlsx", handedOn(tap(box, "sheet.xlsx")));
        Intent pdf = tap(box, "plan.pdf");
        assertEquals(ViewFileActivity.class.getName(), pdf.getComponent().getClassName());
        Robolectric.buildActivity(ViewFileActivity.class, pdf).setup();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // A PDF first goes to ViewFileActivity, and the next activity started through the
        // application carries the entry's bytes on to another app.
        assertEquals("bytes of plan.pdf", handedOn(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));

        click(box, "d");
        ViewFilesFragment d = current(controller.get());
        // Waits for d's listing to load before tapping.
        position(d, "secret.pdf");
        Intent secret = tap(d, "secret.pdf");
        // A wrong password ends the download: the activity closes and hands nothing on.
        ViewFileActivity refused = download(secret, "wrong");
        await(refused::isFinishing);
        assertNull(shadowOf(refused).peekNextStartedActivity());
        // Reuses the same tap intent with the right password, and the opened activity then hands
        // on the decrypted PDF.
        ViewFileActivity opened = download(secret, "pw");
        await(() -> shadowOf(opened).peekNextStartedActivity() != null);
        assertEquals("%PDF for few", handedOn(shadowOf(opened).getNextStartedActivity()));
    }

    @Test
    public void extractsAPasswordProtectedZip() throws Exception {
        makeZip("box.zip");
        ViewFilesFragment folder = openDownloads();
        // A wrong password fails the extraction, and the failure is shown.
        select(folder, R.id.menu_unzip, "box.zip");
        answer(android.R.id.text1, "wrong");
        awaitTask(controller.get());
        // The wrong password must show a toast that says so, and it is checked before the correct
        // attempt.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong Password"));
        select(folder, R.id.menu_unzip, "box.zip");
        answer(android.R.id.text1, "pw");
        awaitTask(controller.get());
        // Both plain and encrypted entries are extracted beside the archive in Downloads, with the
        // folder d kept.
        assertEquals("for all", read(new File(downloads, "open.txt")));
        assertEquals("for few", read(new File(downloads, "d/secret.txt")));
    }

    @Test
    public void gunzipsAGzipMadeByJavaUtilZipAndGzipsInPlace() throws Exception {
        // The gzip is made with java.util.zip rather than by the app, so unpacking reads a
        // standard stream.
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(downloads, "note.txt.gz")));
        out.write("packed".getBytes("UTF-8"));
        out.close();
        ViewFilesFragment folder = openDownloads();
        select(folder, R.id.menu_uncompress, "note.txt.gz");
        awaitTask(controller.get());
        // Gunzip drops the ".gz" suffix and removes the archive.
        assertEquals("packed", read(new File(downloads, "note.txt")));
        assertFalse(new File(downloads, "note.txt.gz").exists());

        // Gzip in place adds ".gz" and removes the original, the reverse of the step above.
        select(folder, R.id.menu_compress, "note.txt");
        awaitTask(controller.get());
        assertEquals("packed", read(new GZIPInputStream(new FileInputStream(new File(downloads, "note.txt.gz")))));
        assertFalse(new File(downloads, "note.txt").exists());
    }

    @Test
    public void encryptsAndDecryptsWithItsPasswordOnly() throws Exception {
        File plan = write(downloads, "plan.txt", "the plan");
        write(downloads, "memo.txt", "the memo");
        // The plan's bytes are kept so that after decryption they can be compared byte for byte.
        byte[] plain = Files.readAllBytes(plan.toPath());
        ViewFilesFragment folder = openDownloads();
        select(folder, R.id.menu_encrypt, "memo.txt", "plan.txt");
        answer(android.R.id.text1, "pw");
        awaitTask(controller.get());
        String[] stored = downloads.list();
        // The folder must hold exactly two entries after encryption, and neither may start with
        // the plain text "the ".
        assertEquals(2, stored.length);
        for (String name : stored) {
            assertFalse(read(new File(downloads, name)).startsWith("the "));
        }

        // Selects the names as stored, since encryption may have changed them.
        select(folder, R.id.menu_decrypt, stored);
        answer(android.R.id.text1, "wrong");
        // The task stops at the first file with an error prompt; cancelling it ends the task and
        // leaves both files as they are.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitTask(controller.get());
        // After the cancel, the folder lists the same names as before the decrypt attempt.
        assertEquals(List.of(stored), List.of(downloads.list()));

        select(folder, R.id.menu_decrypt, stored);
        answer(android.R.id.text1, "pw");
        awaitTask(controller.get());
        // The plan's bytes must equal those read before encryption.
        assertArrayEquals(plain, Files.readAllBytes(plan.toPath()));
    }
}
