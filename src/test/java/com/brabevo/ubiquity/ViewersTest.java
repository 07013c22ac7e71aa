/*
 * Drives the launcher end to end under Robolectric, one test per kind of file. Before each test a
 * fresh launcher is started and kept in controller. Each test then writes files into a public
 * external storage folder, opens that folder's tile and taps a file, and checks the intent that
 * leaves the launcher. Where a target activity is expected, the test builds it from that intent
 * and works its views and menus. Results that arrive later, such as loaded lists, decoded pictures
 * and saved files, are polled with await rather than read at once.
 */
package com.brabevo.ubiquity;

import static com.brabevo.ubiquity.Launcher.await;
import static com.brabevo.ubiquity.Launcher.awaitTask;
import static com.brabevo.ubiquity.Launcher.click;
import static com.brabevo.ubiquity.Launcher.menu;
import static com.brabevo.ubiquity.Launcher.tapTile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.brabevo.imageviewer.ImageViewerActivity;
import com.brabevo.musicplayer.MusicPlayerActivity;
import com.brabevo.musicplayer.service.MusicPlayerService;
import com.brabevo.texteditor.TextEditorActivity;
import com.brabevo.textviewer.TextViewerActivity;
import com.brabevo.ubiquity.activities.ViewFileActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.ubiquity.activities.ViewHtmlActivity;
import com.brabevo.ubiquity.fragments.ViewFilesFragment;
import com.brabevo.vfs.FileSystemRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** Files tapped in a list of the launcher open in the viewers, the player and the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ViewersTest {

    /**
     * Robolectric's application. Its shadow records every activity and service that is started,
     * and the tests pop these from the shadow's queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew before each test. Tests reach the live launcher activity through controller.get().
     */
    private ActivityController<ViewFilesActivity> controller;

    @Before
    public void start() throws Exception {
        // Each test gets a new launcher started with READ_EXTERNAL_STORAGE named, because every
        // test lists files it put in external storage.
        controller = Launcher.start(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Takes a standard public folder name such as DIRECTORY_MUSIC and creates the folder if
     * needed. The mkdirs result is ignored, so a folder that already exists is fine.
     */
    private static File dir(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Replaces any file of that name. It returns a File for the same path, so the test can later
     * check whether the file exists or what it holds.
     */
    private static File write(File dir, String name, byte[] bytes) throws Exception {
        Files.write(new File(dir, name).toPath(), bytes);
        return new File(dir, name);
    }

    /**
     * A blank RGB PNG of the given size. Tests tell the images apart only by their sizes; for
     * example, png(10, 50) is the only picture 50 pixels high.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Copies one byte at a time until read returns -1, then closes the stream. The caller must not
     * use the stream afterwards.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    /** Taps the named file once the list shows it and returns the intent that leaves the launcher. */
    private Intent tap(ViewFilesFragment fragment, String name) throws Exception {
        click(fragment, name);
        // Popping the intent removes it from the shadow's queue, so the next call sees a later
        // start. It returns null if nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks the target class before building the activity, so a file sent to the wrong app
        // fails here, with both class names shown.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views can be found and measured.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aPngOpensInTheImageViewerThatSwipesRotatesAndDeletes() throws Exception {
        File dir = dir(Environment.DIRECTORY_DOCUMENTS);
        // The files are written in the order b, a, c, so a list ordered a, b, c cannot come from
        // the order in which they were created.
        write(dir, "b.png", png(30, 20));
        write(dir, "a.png", png(40, 10));
        File last = write(dir, "c.png", png(10, 50));
        write(dir, "notes.txt", new byte[1]);
        ImageViewerActivity viewer = start(ImageViewerActivity.class, tap(tapTile(controller.get(), "Documents"), "b.png"));

        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // The pager holds the three PNGs and no text file. The tapped b.png sits at index 1 of the
        // name order a, b, c, and its width of 30 confirms it.
        await(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());
        ImageView image = image(pager);
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Index 2 is c.png, the only image 50 high.
        pager.setCurrentItem(2);
        ImageView next = image(pager);
        assertEquals(50, ((BitmapDrawable) next.getDrawable()).getBitmap().getHeight());
        float[] before = new float[9];
        next.getImageMatrix().getValues(before);
        menu(viewer, R.id.action_rotate);
        float[] after = new float[9];
        next.getImageMatrix().getValues(after);
        // Holds when the image matrix has turned a quarter turn: the old x scale moves into the y
        // skew slot (sin 90° × scale).
        assertEquals(before[Matrix.MSCALE_X], after[Matrix.MSKEW_Y], 0.001);

        menu(viewer, R.id.action_delete);
        // The delete runs as a background task, so the file is checked only after awaitTask
        // returns. The page shown, c.png, is the file kept in last.
        awaitTask(viewer);
        assertFalse(last.exists());
    }

    /** The image view of the pager's current page, once its picture is shown. */
    private static ImageView image(ViewPager pager) throws Exception {
        // Runs the posted work on the main thread so the pager has made its pages before the
        // current one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ImageView image = (ImageView) page.getView().findViewById(R.id.imageView);
        // The picture is decoded later, so the view counts as ready only once it holds a
        // BitmapDrawable.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        return image;
    }

    @Test
    public void anAudioFilePlaysTheFolderAsAPlaylist() throws Exception {
        File dir = dir(Environment.DIRECTORY_MUSIC);
        for (String name : new String[]{"c.mp3", "a.mp3", "b.mp3", "cover.txt"}) {
            write(dir, name, name.getBytes());
            // Registers every name at the local server's address, with a length of 60000 ms and no
            // preparation delay, so shadow players can prepare and start. cover.txt is registered
            // too, but it must still be left out of the playlist.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/" + name),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every shadow player that is created, for playing() to search.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The host's part: the service the player binds to and the start command it sends itself.
        MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
        // Robolectric does not bind services by itself. Mapping the component to this instance's
        // binder makes the player's bindService reach this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
                service.onBind(new Intent()));
        MusicPlayerActivity player = start(MusicPlayerActivity.class, tap(tapTile(controller.get(), "Music"), "b.mp3"));

        // A one-element array, because the lambda can only capture effectively final locals. Each
        // poll pops one started service and keeps it only if its action is play.
        Intent[] started = new Intent[1];
        await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && "com.brabevo.musicplayer.play".equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent play = started[0];
        List<String> tracks = new ArrayList<>();
        for (Parcelable track : play.getParcelableArrayExtra("com.brabevo.musicplayer.data")) {
            tracks.add(((Uri) track).getLastPathSegment());
        }
        // The playlist holds the folder's audio files in name order, even though b.mp3 was tapped
        // and cover.txt sits in the same folder.
        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), tracks);
        // Robolectric does not pass a startService intent on to the service, so the test hands the
        // play command over itself.
        service.onStartCommand(play, 0, 1);
        await(() -> playing(players, "b.mp3"));
        // The player streams the file from the app's local server.
        assertArrayEquals("b.mp3".getBytes(), read(new URL("http://localhost:8080/b.mp3").openStream()));
        await(() -> player.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        // Skipping from b.mp3 should start the next track in name order, c.mp3.
        player.findViewById(R.id.skip_next).performClick();
        await(() -> playing(players, "c.mp3"));
    }

    /** Whether a player plays the named file from the local server. */
    private static boolean playing(List<ShadowMediaPlayer> players, String name) {
        // Any created player that is started on the named file's URL matches, so a player left
        // started on an earlier file still counts for that file.
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED
                    && DataSource.toDataSource("http://localhost:8080/" + name).equals(player.getDataSource())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTextFileIsEditedAndSavedAndANewFileNamed() throws Exception {
        File dir = dir(Environment.DIRECTORY_DOCUMENTS);
        File notes = write(dir, "notes.txt", "first line".getBytes());
        ViewFilesFragment documents = tapTile(controller.get(), "Documents");
        Intent open = tap(documents, "notes.txt");
        // A .txt file is routed straight to the editor rather than to the text viewer.
        assertEquals(TextEditorActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<TextEditorActivity> editor = Robolectric.buildActivity(TextEditorActivity.class, open).setup();
        EditText first = (EditText) editor.get().findViewById(R.id.editText);
        // The file is loaded after the activity is set up, so the test waits for its content
        // before editing.
        await(() -> first.getText().toString().equals("first line"));
        first.setText("second line");
        menu(editor.get(), R.id.action_save);
        await(() -> text(notes).equals("second line"));
        // A turn of the screen keeps an unsaved edit: the file is not loaded again over it.
        first.setText("third line");
        // recreate stands for a turn of the screen. The two steps below let any reload finish
        // before the text is checked.
        editor.recreate();
        CountDownLatch loads = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this countdown runs, every task queued
        // before it has finished. Idling the main looper then delivers their results to the views.
        AsyncTask.SERIAL_EXECUTOR.execute(loads::countDown);
        loads.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("third line", ((EditText) editor.get().findViewById(R.id.editText)).getText().toString());

        menu(controller.get(), R.id.menu_new_file);
        // The new-file menu item opens an editor that has no file behind it. Saving it therefore
        // asks for a name in a dialog.
        TextEditorActivity blank = start(TextEditorActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) blank.findViewById(R.id.editText)).setText("a new note");
        menu(blank, R.id.action_save);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("todo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(new File(dir, "todo.txt")).equals("a new note"));
    }

    /** The file's text, or "" while it is missing. */
    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void theHelpPageLoadsTheHelpAsset() throws Exception {
        write(dir(Environment.DIRECTORY_DOCUMENTS), "notes.txt", new byte[1]);
        TextEditorActivity editor = start(TextEditorActivity.class, tap(tapTile(controller.get(), "Documents"), "notes.txt"));
        // Clicks the menu item on the shadow directly, not through menu().
        shadowOf(editor).clickMenuItem(R.id.action_help);
        ViewHtmlActivity help = start(ViewHtmlActivity.class, shadowOf(app).getNextStartedActivity());
        WebView web = (WebView) help.findViewById(R.id.webView);
        // The WebView shadow only records the URL it was given. The assertion after it checks that
        // the asset itself exists and holds the help heading.
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(read(app.getAssets().open("help.html"))).contains("<h1>Help</h1>"));
    }

    @Test
    public void aFileWithoutViewerLeavesAsAContentUriWithItsBytes() throws Exception {
        File doc = write(dir(Environment.DIRECTORY_DOCUMENTS), "doc.pdf", "%PDF-1.4".getBytes());
        Intent view = tap(tapTile(controller.get(), "Documents"), "doc.pdf");
        // A PDF has no viewer in the app, so it leaves as an ACTION_VIEW intent with a content URI
        // and a read grant. The bytes read back through the resolver must equal the file's bytes.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(doc.toPath()), read(app.getContentResolver().openInputStream(view.getData())));
        // Each asked column gets its own value, also after a column the provider does not know.
        Cursor columns = app.getContentResolver().query(view.getData(), new String[] {"_id", "_display_name", "_size"}, null, null, null);
        assertTrue(columns.moveToFirst());
        // Index 1 is _display_name and index 2 is _size. "%PDF-1.4" is 8 bytes, and its size is
        // read even though _id comes before it.
        assertEquals("doc.pdf", columns.getString(1));
        assertEquals(8, columns.getLong(2));
        columns.close();
    }

    /** Writes a file into the Archive store, where it is kept gzipped: a file that is not local. */
    private Intent tapInArchive(String name, byte[] bytes) throws Exception {
        ViewFilesFragment archive = tapTile(controller.get(), "Archive");
        // Writes through the registry's file system at the Archive list's own URI. The refresh is
        // needed because the list did not see this write, and the file can only be tapped once the
        // list shows it.
        OutputStream out = FileSystemRegistry.getFileSystem().resolve(URI.create(archive.getDataUri().toString()))
                .openOutputStream(name);
        out.write(bytes);
        out.close();
        menu(controller.get(), R.id.menu_refresh);
        return tap(archive, name);
    }

    @Test
    public void viewFileActivityCopiesANonLocalFileIntoTheCacheAndHandsItOn() throws Exception {
        ViewFileActivity download = start(ViewFileActivity.class, tapInArchive("doc.pdf", "%PDF-1.4 gz".getBytes()));
        // The copy into the cache finishes later, and only then is the next activity started.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent handed on carries the type application/pdf, taken from the name, and reads
        // back the original bytes rather than the stored gzipped ones.
        assertEquals("application/pdf", view.getType());
        assertArrayEquals("%PDF-1.4 gz".getBytes(), read(app.getContentResolver().openInputStream(view.getData())));
        assertTrue(new File(download.getExternalCacheDir(), "download/doc.pdf").exists());
    }

    @Test
    public void theTextViewerShowsTheLinesAndReadsThemInAnotherCharset() throws Exception {
        // No app views PDFs here, so the downloaded copy goes to the text viewer.
        shadowOf(app).checkActivities(true);
        // In ISO-8859-1, é is one byte, so the first decoding shows "caf.". Choosing ISO-8859-1
        // from the menu turns it back into "café".
        start(ViewFileActivity.class, tapInArchive("notes.pdf", "caf\u00e9\nline 2".getBytes("ISO-8859-1")));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        TextViewerActivity viewer = start(TextViewerActivity.class, shadowOf(app).getNextStartedActivity());
        ListFragment lines = (ListFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.content);
        await(() -> lines.getListAdapter().getCount() == 2 && lines.getListAdapter().getItem(0).equals("caf."));
        menu(viewer, R.id.menu_iso_8859_1);
        await(() -> lines.getListAdapter().getItem(0).equals("caf\u00e9"));
        assertEquals("line 2", lines.getListAdapter().getItem(1));
    }
}
