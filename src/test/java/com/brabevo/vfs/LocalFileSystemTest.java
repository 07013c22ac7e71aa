/*
 * Tests local storage reached through FileSystemRegistry after the manifest's providers are
 * started. The first test lists a temporary folder, checks each child's name, size and kind, then
 * writes a new file through the folder and reads it back through its own URI. The second test
 * checks that resolving a path that names no file succeeds, and that the failure only comes on
 * reading.
 */
package com.brabevo.vfs;

import static com.brabevo.ubiquity.Launcher.read;
import static com.brabevo.ubiquity.Launcher.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevo.ManifestProviders;

/** Local storage through the file system that the manifest's DocumentsProvider registers. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileSystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startProviders() throws Exception {
        ManifestProviders.start();
    }

    @Test
    public void listsWritesAndReadsAFolder() throws IOException {
        File dir = tmp.newFolder("docs");
        write(dir, "a.txt", "abc");
        write(dir, "b.txt", "hello");
        new File(dir, "sub").mkdir();

        FileObject folder = FileSystemRegistry.getFileSystem().resolve(dir.toURI());
        Map<String, FileObject> children = new TreeMap<>();
        // The order of getChildren is not relied on: the TreeMap sorts the children by name.
        for (FileObject child : folder.getChildren()) {
            children.put(child.getName(), child);
        }
        assertEquals("[a.txt, b.txt, sub]", children.keySet().toString());
        // Lengths are byte counts: "abc" is 3 bytes and "hello" is 5.
        assertEquals(3, children.get("a.txt").getLength());
        assertEquals(5, children.get("b.txt").getLength());
        assertFalse(children.get("a.txt").isFolder());
        assertTrue(children.get("sub").isFolder());

        OutputStream out = folder.openOutputStream("c.txt");
        out.write("written".getBytes(StandardCharsets.UTF_8));
        // The stream is closed before the new file is resolved and read.
        out.close();
        FileObject written = FileSystemRegistry.getFileSystem().resolve(new File(dir, "c.txt").toURI());
        assertEquals("written", read(written.openInputStream()));
    }

    @Test(expected = FileNotFoundException.class)
    public void aUriThatNamesNoFileCannotBeRead() throws IOException {
        // Resolving does not check that the file exists, so the FileNotFoundException the test
        // expects must come from openInputStream.
        FileObject missing = FileSystemRegistry.getFileSystem().resolve(new File(tmp.getRoot(), "none").toURI());
        missing.openInputStream();
    }
}
