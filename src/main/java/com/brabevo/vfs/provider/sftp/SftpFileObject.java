/*
 * Represents one remote SFTP file or folder by its URI and hands every operation to
 * SftpFileProvider, passing itself as the target. The provider is either supplied by the
 * package-private constructor or looked up once from FileSystemRegistry by URI. File attributes
 * come from a directory listing entry or are fetched on first use. Size, type, time and permission
 * checks all read that one cached snapshot.
 */
package com.brabevo.vfs.provider.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class SftpFileObject extends AbstractFileObject {
    public static final String TAG = SftpFileObject.class.getSimpleName();
    private SftpFileProvider fileSystem;
    /**
     * Once set, attrs is kept for the lifetime of the object, and nothing in this class reloads
     * it.
     */
    private SftpATTRS attrs;

    public SftpFileObject(URI uri) {
        super(uri);
    }

    /**
     * Takes the attributes straight from a listing entry, so later size or type queries need no
     * separate attribute request.
     */
    SftpFileObject(URI uri, ChannelSftp.LsEntry lsEntry, SftpFileProvider fileSystem) {
        this.uri = uri;
        attrs = lsEntry.getAttrs();
        this.fileSystem = fileSystem;
    }

    /**
     * Looks up the provider for this URI on first use and reuses it for every later call.
     */
    private SftpFileProvider getFileSystem() {
        if (fileSystem == null)
            fileSystem = (SftpFileProvider) FileSystemRegistry.getFileSystem().openHandle(uri);
        return fileSystem;
    }

    @Override
    public FileObject resolveChild(String s) throws IOException {
        return getFileSystem().createFolder(this, s);
    }

    @Override
    public InputStream openInputStreamAt(long offset) throws IOException {
        return getFileSystem().openInputStreamAt(this, offset);
    }

    void setUri(URI uri) {
        this.uri = uri;
    }

    @Override
    public long getLength() throws IOException {
        if (attrs == null)
            attrs = getFileSystem().getAttributes(this);
        return attrs.getSize();
    }

    @Override
    public void rename(String name) throws IOException {
        getFileSystem().renameTo(this, name);
    }

    @Override
    public OutputStream openOutputStream(String mode) throws IOException {
        return getFileSystem().openOutputStream(this, mode);
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        return getFileSystem().listFiles(this);
    }

    @Override
    public FileObject getChild(String name) throws IOException {
        return getFileSystem().getChild(this, name);
    }

    @Override
    public String getName() {
        String name = UriHelper.getName(uri);
        // A URI for which UriHelper yields no name makes getName, and therefore isHidden, throw
        // UnsupportedOperationException.
        if (name == null)
            throw new UnsupportedOperationException();
        return name;
    }

    @Override
    public boolean isFolder() throws IOException {
        if (attrs == null)
            attrs = getFileSystem().getAttributes(this);
        return attrs.isDir();
    }

    @Override
    public long getLastModified() throws IOException {
        if (attrs == null)
            attrs = getFileSystem().getAttributes(this);
        // SFTP reports modification time in seconds. It is widened to long before multiplying to
        // get milliseconds, so 90 becomes 90000.
        return (long) attrs.getMTime() * 1000;
    }

    @Override
    public boolean canExecute() throws IOException {
        if (attrs == null)
            attrs = getFileSystem().getAttributes(this);
        // Octal 0100 is the owner-execute bit of the POSIX mode. Mode 0755 gives 0100, so the
        // result is true; 0644 gives 0, so it is false.
        return (attrs.getPermissions() & 0100) != 0;
    }

    @Override
    public boolean isHidden() {
        // Follows the Unix convention that names starting with a dot are hidden.
        return getName().startsWith(".");
    }

    @Override
    public void delete() throws IOException {
        getFileSystem().delete(this);
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean isSymlink() throws IOException {
        if (attrs == null)
            attrs = getFileSystem().getAttributes(this);
        return attrs.isLink();
    }

    @Override
    public String getLink() throws IOException {
        if (attrs == null)
            attrs = getFileSystem().getAttributes(this);
        return fileSystem.readLink(this);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return getFileSystem().openInputStream(this);
    }
}
