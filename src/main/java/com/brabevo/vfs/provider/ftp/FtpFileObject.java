/*
 * Exposes a path on an FTP server as a FileObject, handing every operation to an FtpFileProvider.
 * The provider is either passed in or looked up from FileSystemRegistry by URI on first use.
 * Metadata methods look up the FTPFile entry with findEntry once and then answer from that cached
 * entry, which is only changed again by relocate.
 */
package com.brabevo.vfs.provider.ftp;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFileObject extends AbstractFileObject {
    public static final String TAG=FtpFileObject.class.getSimpleName();
    /**
     * The cached server entry: set by the package-private constructor or on the first metadata
     * call, and null until then.
     */
    FTPFile ftpClient;
    private FtpFileProvider connection;

    @Override
    public boolean isHidden() {
        return false;
    }

    public FtpFileObject(URI uri) {
        super(uri);
    }

    /**
     * Lets a caller that already holds the listing entry and the connection skip the later lookup
     * and registry call.
     */
    FtpFileObject(URI uri, FTPFile file, FtpFileProvider connection) {
        this.uri = uri;
        this.ftpClient = file;
        this.connection = connection;
    }

    /**
     * Opens the handle only once; every later operation on this object reuses the same provider.
     */
    private FtpFileProvider getConnection() {
        if (connection == null) {
            connection = (FtpFileProvider) FileSystemRegistry.getFileSystem().openHandle(uri);
        }
        return connection;
    }

    /**
     * Delegates to createFolder, so resolving a child asks the provider to create a folder with
     * that name.
     */
    @Override
    public FileObject resolveChild(String relPath) throws IOException {
        return createFolder(relPath);
    }

    @Override
    public InputStream openInputStreamAt(long pos) throws IOException {
        return getConnection().openInputStream(this, pos);
    }

    /**
     * Updates the cached name and the URI locally, without contacting the server, so later calls
     * use the new location.
     */
    void relocate(URI newLocation, String name) {
        if (ftpClient != null) {
            ftpClient.setName(name);
        }
        uri = newLocation;
    }

    @Override
    public long getLength() throws IOException {
        if (ftpClient == null) {
            ftpClient = getConnection().findEntry(uri);
        }
        return ftpClient.getSize();
    }

    @Override
    public void rename(String name) throws IOException {
        getConnection().renameTo(this, name);
    }

    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        return getConnection().openOutputStream(this, name);
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        return getConnection().listFiles(this);
    }

    @Override
    public FileObject getChild(String name) throws IOException {
        return getConnection().findChild(this, name);
    }

    @Override
    public String getName() throws IOException {
        if (ftpClient == null) {
            ftpClient = getConnection().findEntry(uri);
        }
        return ftpClient.getName();
    }

    public FtpFileObject createFolder(String name) throws IOException {
        return getConnection().createFolder(this, name);
    }

    @Override
    public boolean isFolder() throws IOException {
        if (ftpClient == null) {
            ftpClient = getConnection().findEntry(uri);
        }
        return ftpClient.isDirectory();
    }

    @Override
    public long getLastModified() throws IOException {
        if (ftpClient == null) {
            ftpClient = getConnection().findEntry(uri);
        }
        // The entry's Calendar is turned into a Date and then into milliseconds since the epoch.
        return ftpClient.getTimestamp().getTime().getTime();
    }

    @Override
    public boolean canExecute() throws IOException {
        if (ftpClient == null) {
            ftpClient = getConnection().findEntry(uri);
        }
        // In commons-net, access 0 is the user and permission 2 is execute, so this checks the
        // owner's execute bit.
        return ftpClient.hasPermission(0, 2);
    }

    @Override
    public boolean isWritable() throws IOException {
        // Reports writable whenever the entry can be found, without checking permissions. A
        // FileNotFoundException gives false, while other IOExceptions still propagate.
        boolean writable = false;
        try {
            if (ftpClient == null) {
                ftpClient = getConnection().findEntry(uri);
            }
            writable = ftpClient != null;
        } catch (FileNotFoundException notFound) {
        }
        return writable;
    }

    @Override
    public void delete() throws IOException {
        getConnection().deleteFile(this);
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean isSymlink() throws IOException {
        if (ftpClient == null) {
            ftpClient = getConnection().findEntry(uri);
        }
        return ftpClient.isSymbolicLink();
    }

    @Override
    public String getLink() throws IOException {
        if (ftpClient == null) {
            ftpClient = getConnection().findEntry(uri);
        }
        return ftpClient.getLink();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Same as openInputStreamAt with offset 0, reading from the start of the file.
        return getConnection().openInputStream(this, 0L);
    }
}
