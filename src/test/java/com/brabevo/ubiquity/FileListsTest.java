/*
 * Checks the home tiles' file lists against folders written under Robolectric's external storage.
 * Documents covers the sort and layout choices and the hidden-file preference. The other tests
 * cover the library defaults of Photos, Videos and Music, the Device roots, the gzip Archive, the
 * encrypted Secure folder, and a listing updated by a change event. file() makes files of a given
 * size and modification time so the orders are known in advance. menu() runs toolbar actions and
 * idles the main looper, and names() waits for a minimum count.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.current;
import static com.brabevo.ubiquity.Launcher.hasText;
import static com.brabevo.ubiquity.Launcher.list;
import static com.brabevo.ubiquity.Launcher.read;
import static com.brabevo.ubiquity.Launcher.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.GridView;

import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.files.FileEntry;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.vfs.FileSystem;
import com.brabevo.vfs.FileSystemRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** The file-list screens, opened from the launcher's home tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FileListsTest {

    private ActivityController<ViewFilesActivity> controller;

    @Before
    public void start() throws Exception {
        controller = Launcher.start(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Writes size zero bytes and only then sets the modification time, since the write itself
     * would change it.
     */
    private static File file(File dir, String name, int size, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    /** The names the list shows once it holds count entries or more. */
    private static List<String> names(ViewFilesFragment fragment, int count) throws Exception {
        // Waits for at least count entries, so a list still loading is not read early.
        await(() -> list(fragment).getCount() >= count);
        return Launcher.names(fragment);
    }

    private void menu(int id) {
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        // Fails if the action is hidden on this screen before it is performed.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        // Idling runs what the action posted, such as showing the sort dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void documentsSortedByPrefsReorderedGridAndHiddenFiles() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Sizes and times are chosen so the orders differ. By name: a.pdf, b.txt, c.doc. By size,
        // descending: b.txt 30, c.doc 20, a.pdf 10. By date, newest first: .hidden, a.pdf, c.doc,
        // b.txt.
        file(dir, "b.txt", 30, 1000000);
        file(dir, "a.pdf", 10, 3000000);
        file(dir, "c.doc", 20, 2000000);
        file(dir, ".hidden", 5, 4000000);
        ViewFilesFragment documents = tapTile(controller.get(), "Documents");
        // .hidden is not listed by default, so three names come back.
        assertEquals(List.of("a.pdf", "b.txt", "c.doc"), names(documents, 3));

        // Sort by size, descending: the dialog's choice is kept under the library's own keys.
        menu(R.id.menu_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButton3).performClick();
        dialog.findViewById(R.id.checkBox).performClick();
        assertEquals(List.of("b.txt", "c.doc", "a.pdf"), names(documents, 3));
        // The chosen field is stored under documents.sort.field.
        assertEquals("size", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("documents.sort.field", null));
        dialog.dismiss();

        menu(R.id.menu_grid_layout);
        assertTrue(list(documents) instanceof GridView);
        // Switching to a grid keeps the size order.
        assertEquals(List.of("b.txt", "c.doc", "a.pdf"), names(documents, 3));

        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("filter_hidden", true).commit();
        // Pausing and resuming makes the screen pick up the changed preference. .hidden then
        // appears, last because its 5 bytes are the fewest.
        controller.pause().resume();
        assertEquals(List.of("b.txt", "c.doc", "a.pdf", ".hidden"), names(documents, 4));
    }

    @Test
    public void photosVideosAndMusicUseTheirOwnDefaults() throws Exception {
        // Photos: a grid, newest first; videos: a grid by name; music: a list by name. All hide folder.jpg.
        String[][] libraries = {{"Photos", Environment.DIRECTORY_DCIM, "b", "a"},
                {"Videos", Environment.DIRECTORY_MOVIES, "a", "b"}, {"Music", Environment.DIRECTORY_MUSIC, "a", "b"}};
        // In every library b is newer than a and folder.jpg is newest, so seeing only a and b
        // shows folder.jpg is hidden.
        for (String[] library : libraries) {
            File dir = Environment.getExternalStoragePublicDirectory(library[1]);
            file(dir, "a", 1, 1000000);
            file(dir, "b", 1, 2000000);
            file(dir, "folder.jpg", 1, 3000000);
            ViewFilesFragment fragment = tapTile(controller.get(), library[0]);
            assertEquals(List.of(library[2], library[3]), names(fragment, 2));
            // Only Music is a plain list; the other two are grids.
            assertEquals(!library[0].equals("Music"), list(fragment) instanceof GridView);
            // Going back returns to the home tiles before the next library is tapped.
            controller.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deviceListsTheStandardRootsAndOpensAFolder() throws Exception {
        for (String dir : new String[]{Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES,
                Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS}) {
            // Each public folder is created so the Device screen has it to list.
            Environment.getExternalStoragePublicDirectory(dir).mkdirs();
        }
        file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3", 1, 0);
        ViewFilesFragment device = tapTile(controller.get(), "Device");
        // The public folders, external storage and the root (and /system where it exists).
        List<String> roots = names(device, 7);
        assertEquals(List.of("Documents", "Downloads", "External storage", "Movies", "Music", "Photos", "Root"),
                roots.subList(0, 7));

        // Music is clicked by its index among the listed roots and must show song.mp3.
        list(device).performItemClick(null, roots.indexOf("Music"), 0);
        assertEquals(List.of("song.mp3"), names(current(controller.get()), 1));
        controller.get().onBackPressed();
        // Back returns to the same Device fragment, which still lists the same roots.
        assertEquals(device, current(controller.get()));
        assertEquals(roots, names(device, 7));
    }

    /** Writes a file into the folder the screen shows, through the app's file system. */
    private static void write(ViewFilesFragment fragment, String name, String text) throws Exception {
        OutputStream out = FileSystemRegistry.getFileSystem().resolve(URI.create(fragment.getDataUri().toString()))
                .openOutputStream(name);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void archiveStoresGzippedAndListsPlain() throws Exception {
        ViewFilesFragment archive = tapTile(controller.get(), "Archive");
        write(archive, "note.txt", "kept small");
        // The write lands on disk with .gz appended, and gunzipping it gives the written text.
        File stored = new File(Environment.getExternalStorageDirectory(), "Archive/note.txt.gz");
        assertEquals("kept small", read(new GZIPInputStream(new FileInputStream(stored))));

        menu(R.id.menu_refresh);
        // After a refresh the listing shows the name without .gz, and reading the entry returns
        // the plain text.
        assertEquals(List.of("note.txt"), names(archive, 1));
        assertEquals("kept small", read(((FileEntry) list(archive).getItemAtPosition(0)).file.openInputStream()));
    }

    /** Taps Secure and answers the password dialog. */
    private ViewFilesFragment openSecure(String password) {
        tapTile(controller.get(), "Secure");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return current(controller.get());
    }

    @Test
    public void secureStoresEncryptedAndListsPlainWithItsPassword() throws Exception {
        ViewFilesFragment secure = openSecure("secret");
        write(secure, "plan.txt", "top secret");
        File[] stored = new File(Environment.getExternalStorageDirectory(), "Secure").listFiles();
        assertEquals(1, stored.length);
        // A single stored file ends in .aes, and neither its name nor its bytes contain the plain
        // name or text.
        assertTrue(stored[0].getName().endsWith(".aes") && !stored[0].getName().contains("plan"));
        assertTrue(!read(new FileInputStream(stored[0])).contains("top secret"));

        menu(R.id.menu_refresh);
        assertEquals(List.of("plan.txt"), names(secure, 1));
        assertEquals("top secret", read(((FileEntry) list(secure).getItemAtPosition(0)).file.openInputStream()));

        // Another password, or none (the default key), shows none of the files of this one.
        for (String password : new String[]{"wrong", ""}) {
            // Returns to the tiles so Secure can be opened again with another password.
            controller.get().onBackPressed();
            ViewFilesFragment other = openSecure(password);
            // Waiting for the empty-folder text shows the listing has finished before the count is
            // checked.
            await(() -> hasText(other.getView(), "Files kept here are stored encrypted."));
            assertEquals(0, list(other).getCount());
        }
    }

    @Test
    public void aFileCreatedFromOutsideAppearsAfterTheChangeEvent() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        file(dir, "a.txt", 1, 0);
        ViewFilesFragment documents = tapTile(controller.get(), "Documents");
        assertEquals(List.of("a.txt"), names(documents, 1));

        // Created directly on disk, outside the app's file system.
        File created = file(dir, "b.txt", 1, 0);
        FileSystem fileSystem = FileSystemRegistry.getFileSystem();
        // The change is reported through setFlags on the resolved file, and afterwards the open
        // list must show both files.
        fileSystem.setFlags(fileSystem.resolve(created.toURI()), 1);
        assertEquals(List.of("a.txt", "b.txt"), names(documents, 2));
    }
}
