/*
 * Tests FileService, which indexes a folder tree into FileStoreDatabase. The manifest's providers
 * are started before each test. One test starts the service on a temporary tree, runs its
 * background loopers and reads the files table. The other puts a row into the work_queue table and
 * checks that creating the service starts that request again.
 */
package com.brabevo.vfs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.brabevo.ManifestProviders;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/** FileService indexing a folder tree into FileStoreDatabase. */
@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startProviders() throws Exception {
        ManifestProviders.start();
    }

    @Test
    public void startingTheServiceIndexesTheFolderTree() throws Exception {
        File dir = tmp.newFolder("tree");
        new File(dir, "a.txt").createNewFile();
        new File(dir, "sub").mkdir();
        new File(dir, "sub/b.txt").createNewFile();

        Intent intent = new Intent(Intent.ACTION_SYNC, Uri.fromFile(dir));
        Robolectric.buildService(FileService.class, intent).create().startCommand(0, 1);
        // Idles every looper except the main one, so the work posted there runs before the table
        // is queried.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }

        Set<String> names = new TreeSet<>();
        Cursor c = FileStoreDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("files", new String[] {"name"}, "data LIKE ?", new String[] {"%" + dir.getPath() + "%"}, null, null, null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        assertEquals("[a.txt, b.txt, sub, tree]", names.toString());
    }

    @Test
    public void aQueuedRequestIsStartedAgainWhenTheServiceIsCreated() {
        ContentValues values = new ContentValues();
        values.put("action", Intent.ACTION_SYNC);
        values.put("data", "file:///queued");
        FileStoreDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("work_queue", null, values);

        // Only create is called, with no start command. The queued row must still come back as a
        // startService for this service, with the queued data.
        Robolectric.buildService(FileService.class).create();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileService.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///queued", next.getDataString());
    }
}
