/*
 * Exercises the app's documents provider only through a ContentResolver, the way a file picker in
 * another app would reach it: the roots, one document's metadata, a folder listing, reading,
 * writing, deleting and renaming. Before each test, ManifestProviders.start creates every provider
 * the manifest declares. A "docs" folder is then laid out on external storage, holding an empty
 * "sub" folder and the five-byte "a b.txt". Document IDs are built by hand as "root:" plus a path
 * relative to the storage directory, so the tests also pin down that ID scheme.
 */
package com.brabevo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.brabevo.ManifestProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** The documents provider as another app reaches it, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsProviderTest {

    /**
     * Every URI below is built on this authority, so it must match the one the manifest gives the
     * provider, or the resolver finds no provider.
     */
    private static final String AUTHORITY = "com.brabevo.ubiquity.documents";

    private ContentResolver resolver;
    private File dir;

    @Before
    public void start() throws Exception {
        // Runs before the resolver is used, so each query reaches a provider built when the
        // storage directory is already set.
        ManifestProviders.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Under the external storage directory, so the ID "root:docs" names this folder; mkdirs on
        // "sub" also creates "docs".
        dir = new File(Environment.getExternalStorageDirectory(), "docs");
        new File(dir, "sub").mkdirs();
        // The five bytes of "hello" are the size that the listing test expects for this file.
        FileOutputStream out = new FileOutputStream(new File(dir, "a b.txt"));
        out.write("hello".getBytes());
        out.close();
    }

    /**
     * Passes the ID as it is, e.g. "root:docs/a b.txt"; the builder, not the caller, encodes the
     * space.
     */
    private Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    @Test
    public void rootsGiveTheStorageRoot() throws Exception {
        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
        assertTrue(roots.moveToFirst());
        // Only the first root row is examined, and its flags must be exactly recents plus search,
        // so adding or dropping a root flag fails here.
        assertEquals(Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_SEARCH, roots.getInt(roots.getColumnIndex(Root.COLUMN_FLAGS)));
        // The root's ID is read from the cursor rather than assumed, then queried as a single
        // document.
        String rootId = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        Cursor root = resolver.query(document(rootId), null, (Bundle) null, null);
        assertTrue(root.moveToFirst());
        assertEquals(Environment.getExternalStorageDirectory().getName(), root.getString(root.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        assertEquals(Document.MIME_TYPE_DIR, root.getString(root.getColumnIndex(Document.COLUMN_MIME_TYPE)));

        // Storage that is missing when the provider starts: no root, until it is there.
        File later = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage");
        // Points storage at a cache path that does not exist yet, then re-creates the providers so
        // the new one starts without storage.
        ShadowEnvironment.setExternalStorageDirectory(later.toPath());
        ManifestProviders.start();
        // Zero rows while the directory is absent and one row after mkdirs, with no restart in
        // between, so the root is decided at query time.
        assertEquals(0, resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null).getCount());
        later.mkdirs();
        assertEquals(1, resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null).getCount());
    }

    @Test
    public void childDocumentsAreTheFolderFiles() {
        Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "root:docs"), null, (Bundle) null, null);
        // A TreeMap keyed by display name gives the expected string a sorted order, whatever order
        // the provider returns its rows in.
        Map<String, String> rows = new TreeMap<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            rows.put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)),
                    c.getLong(c.getColumnIndex(Document.COLUMN_SIZE)) + " " + c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        }
        // A directory's size is whatever File.length reports on this file system, so it is read
        // from disk rather than hard-coded.
        assertEquals("{a b.txt=5 text/plain, sub=" + new File(dir, "sub").length() + " " + Document.MIME_TYPE_DIR + "}", rows.toString());
    }

    @Test
    public void openingADocumentReadsItsBytes() throws Exception {
        InputStream in = resolver.openInputStream(document("root:docs/a b.txt"));
        assertEquals("hello", new String(in.readAllBytes()));
        in.close();
    }

    @Test
    public void openingADocumentForWritingWritesTheFile() throws Exception {
        // Mode "wt" truncates, so the three bytes replace all of "hello"; without truncation the
        // file would read "byelo".
        OutputStream out = resolver.openOutputStream(document("root:docs/a b.txt"), "wt");
        out.write("bye".getBytes());
        out.close();
        assertEquals("bye", new String(Files.readAllBytes(new File(dir, "a b.txt").toPath())));
    }

    @Test
    public void deletingADocumentRemovesTheFile() throws Exception {
        assertTrue(DocumentsContract.deleteDocument(resolver, document("root:docs/a b.txt")));
        // Checks the disk as well, not just the returned flag.
        assertFalse(new File(dir, "a b.txt").exists());
    }

    @Test
    public void renamingADocumentRenamesTheFile() throws Exception {
        // The returned URI carries the new ID, with the same folder path and the new name.
        assertEquals(document("root:docs/c.txt"), DocumentsContract.renameDocument(resolver, document("root:docs/a b.txt"), "c.txt"));
        assertFalse(new File(dir, "a b.txt").exists());
        assertTrue(new File(dir, "c.txt").exists());
    }
}
