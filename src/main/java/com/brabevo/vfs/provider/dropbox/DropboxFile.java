/*
 * Represents one Dropbox file or folder identified by a dropbox URI, and hands every server call
 * to the DropboxClient that FileSystemRegistry opens for that URI. Name, length, type and
 * modification time come from a metadata object that is fetched lazily with get_metadata and then
 * cached. Listings and createFolder supply that object when they build a file, and rename replaces
 * it. Most delegating methods pair getClient with releaseClient in a finally block; releaseClient
 * is an empty protected hook here. getSize and getFileSize report the account's free and total
 * space, not the entry's own size.
 */
package com.brabevo.vfs.provider.dropbox;

import android.net.Uri;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxFile extends AbstractFileObject {
    private static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "jpeg", "png", "tiff", "tif", "gif", "bmp", "webp", "wbmp"};
    private static final String[] OFFICE_EXTENSIONS = new String[]{".docm", ".ppt", ".pps", ".ppsx", ".ppsm", ".pptx", ".pptm", ".xls", ".xlsx", ".xlsm", ".rtf"};
    /**
     * Null until first needed. rename replaces it with the move reply.
     */
    JSONObject metadata;

    public DropboxFile(Uri uri) {
        super(uri);
    }

    DropboxFile(Uri uri, JSONObject metadata) {
        super(uri);
        this.metadata = metadata;
    }

    DropboxFile(URI uri, JSONObject metadata) {
        super(uri);
        this.metadata = metadata;
    }

    private JSONObject fetchMetadata() throws IOException {
        DropboxClient c = getClient();
        try {
            JSONObject metadata = c.getMetadata(this);
            return metadata;
        } finally {
            releaseClient(c);
        }
    }

    @Override
    public FileObject resolveRelative(FileObject file) throws IOException {
        DropboxClient c = getClient();
        try {
            c.transfer(this, file);
            return null;
        } finally {
            releaseClient(c);
        }
    }

    @Override
    public FileObject resolveChild(String targetName) throws IOException {
        // Resolving a child creates it on the server as a folder through create_folder rather than
        // looking it up.
        return createFolder(targetName);
    }

    @Override
    public FileObject resolveChildRange(String targetName, long offset, long length) throws IOException {
        return getChildRange(targetName, offset, length);
    }

    @Override
    public InputStream openInputStreamAt(long offset) {
        // The client is released before the stream is read, which works because the stream holds
        // the client's TokenRestClient, not the client itself.
        DropboxClient c = getClient();
        try {
            InputStream openInputStream = c.openInputStream(this, offset);
            return openInputStream;
        } finally {
            releaseClient(c);
        }
    }

    protected void releaseClient(DropboxClient client) {
    }

    @Override
    public long getLength() throws IOException {
        if (this.metadata == null) {
            this.metadata = fetchMetadata();
        }
        try {
            // Only entries tagged file have a size. A folder throws UnsupportedOperationException,
            // which is unchecked and so passes the JSONException handler.
            if (this.metadata.getString(".tag").equals("file")) {
                return this.metadata.getLong("size");
            }
            throw new UnsupportedOperationException("Dropbox::length");
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
    }

    @Override
    public OutputStream openOutputStreamAt(String targetName, long offset, long length) {
        // Builds the upload stream directly from this file and the byte range, without going
        // through a DropboxClient.
        return new UploadStream(this, targetName, offset, length);
    }

    @Override
    public void rename(String newname) throws IOException {
        DropboxClient c = getClient();
        try {
            // The move reply replaces the cached metadata before the URI is rebuilt, so getName
            // needs no new request. The new URI uses path_lower with no trailing slash, even for a
            // folder, and keeps the query and fragment.
            this.metadata = c.moveFile(this, newname);
            try {
                this.uri = new URI(this.uri.getScheme(), this.uri.getAuthority(), this.metadata.getString("path_lower"), this.uri.getQuery(), this.uri.getFragment());
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            } catch (URISyntaxException e2) {
                throw new IOException(e2);
            }
        } finally {
            releaseClient(c);
        }
    }

    public DropboxFile getChildRange(String targetName, long offset, long length) throws IOException {
        DropboxClient c = getClient();
        try {
            DropboxFile createFolderWithRange = c.createFolderWithRange(this, targetName, offset, length);
            return createFolderWithRange;
        } finally {
            releaseClient(c);
        }
    }

    @Override
    public OutputStream openOutputStream(String targetName) {
        // Unlike the other delegating methods, the client obtained here is not passed to
        // releaseClient.
        return getClient().openOutputStream(this, targetName);
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        return listFiles();
    }

    @Override
    public FileObject getChild(String name) {
        // Always returns null; children are reachable only through getChildren or listFiles.
        return null;
    }

    @Override
    public String getName() throws IOException {
        if (this.metadata == null) {
            this.metadata = fetchMetadata();
        }
        try {
            return this.metadata.getString("name");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    public DropboxFile createFolder(String targetName) throws IOException {
        DropboxClient c = getClient();
        try {
            DropboxFile createFolder = c.createFolder(this, targetName);
            return createFolder;
        } finally {
            releaseClient(c);
        }
    }

    @Override
    public boolean isFolder() throws IOException {
        // The root is answered without a request, because getMetadata refuses it.
        if (isRoot()) {
            return true;
        }
        if (this.metadata == null) {
            this.metadata = fetchMetadata();
        }
        try {
            return this.metadata.getString(".tag").equals("folder");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public long getLastModified() throws IOException {
        if (this.metadata == null) {
            this.metadata = fetchMetadata();
        }
        try {
            if (this.metadata.getString(".tag").equals("file")) {
                // A new formatter is made on each call, so no formatter state is shared. The Z is
                // matched as a literal character, so the zone must be set to UTC explicitly or the
                // time would be read as local.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(this.metadata.getString("client_modified")).getTime();
            }
            throw new UnsupportedOperationException("Dropbox::lastModified");
        } catch (JSONException | ParseException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public String getPath() {
        // Strips one trailing slash: a folder /docs/ reports /docs, and the root reports the empty
        // string.
        String path = this.uri.getPath();
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public void delete() throws IOException {
        DropboxClient c = getClient();
        try {
            c.deleteFile(this);
        } finally {
            releaseClient(c);
        }
    }

    @Override
    public InputStream openInputStream() {
        return openInputStreamAt(0);
    }

    @Override
    public long getSize() throws IOException {
        DropboxClient c = getClient();
        try {
            long freeSpace = c.getFreeSpace();
            return freeSpace;
        } finally {
            releaseClient(c);
        }
    }

    @Override
    public long getFileSize() throws IOException {
        DropboxClient c = getClient();
        try {
            long size = c.getTotalSpace();
            return size;
        } finally {
            releaseClient(c);
        }
    }

    public Uri getTemporaryLink() throws IOException {
        DropboxClient c = getClient();
        try {
            Uri temporaryLink = c.getTemporaryLink(this);
            return temporaryLink;
        } finally {
            releaseClient(c);
        }
    }

    public DropboxFile[] listFiles() throws IOException {
        DropboxClient c = getClient();
        try {
            DropboxFile[] listFolder = c.listFolder(this);
            return listFolder;
        } finally {
            releaseClient(c);
        }
    }

    boolean isRoot() {
        // Only the exact path "/" counts as root; an empty path does not.
        return this.uri.getPath().equals("/");
    }

    protected DropboxClient getClient() {
        // The registry's handle for this URI must be a DropboxClient, or the cast throws
        // ClassCastException.
        return (DropboxClient) FileSystemRegistry.getFileSystem().openHandle(this.uri);
    }
}
