/*
 * Represents a file or folder on an FTPS server, addressed by its URI. The FTPFile listing entry
 * is fetched through findEntry on first use and then cached, so later metadata calls need no new
 * request. Operations that read, write or change content go to the FtpsFileSystem, which is either
 * passed in or looked up from FileSystemRegistry on first need. relocate moves the object to a new
 * URI and renames the cached entry.
 */
package com.brabevo.vfs.provider.ftps;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.net.ftp.FTPFile;

public class FtpsFileObject extends AbstractFileObject {

    public static final String TAG24 = FtpsFileObject.class.getSimpleName();

    private FTPFile ftpFile;
    private FtpsFileSystem fileSystem;

    public FtpsFileObject(URI uri) {
        super(uri);
    }

    /**
     * Used when the caller already has the listing entry and the file system, so no lookup is
     * needed later.
     */
    FtpsFileObject(URI uri, FTPFile ftpFile, FtpsFileSystem fileSystem) {
        this.uri = uri;
        this.ftpFile = ftpFile;
        this.fileSystem = fileSystem;
    }

    /**
     * Looks up the file system from the registry by URI when none was given, and keeps it for
     * later calls.
     */
    private FtpsFileSystem resolveFileSystem() {
        if (fileSystem == null) {
            fileSystem = (FtpsFileSystem) FileSystemRegistry.getFileSystem().openHandle(uri);
        }
        return fileSystem;
    }

    @Override
    public FileObject resolveChild(String child) throws IOException {
        return resolveChild2(child);
    }

    @Override
    public InputStream openInputStreamAt(long offset) throws IOException {
        return resolveFileSystem().openInputStream(this, offset);
    }

    /**
     * Points this object at a new URI and renames the cached entry to child; the entry's other
     * metadata stays as it was.
     */
    void relocate(URI uri, String child) {
        if (ftpFile != null) {
            ftpFile.setName(child);
        }
        this.uri = uri;
    }

    @Override
    public long getLength() throws IOException {
        if (ftpFile == null) {
            ftpFile = resolveFileSystem().findEntry(uri);
        }
        return ftpFile.getSize();
    }

    @Override
    public void rename(String child) throws IOException {
        resolveFileSystem().renameTo(this, child);
    }

    @Override
    public OutputStream openOutputStream(String child) throws IOException {
        return resolveFileSystem().openOutputStream(this, child);
    }

    @Override
    public FileObject[] getChildren() throws IOException {
        return resolveFileSystem().listFiles(this);
    }

    @Override
    public FileObject getChild(String child) throws IOException {
        return resolveFileSystem().findChild(this, child);
    }

    @Override
    public String getName() throws IOException {
        if (ftpFile == null) {
            ftpFile = resolveFileSystem().findEntry(uri);
        }
        return ftpFile.getName();
    }

    /**
     * Asks the file system to create a folder named child under this one and returns it.
     * resolveChild delegates here, so resolving a child creates it as a folder.
     */
    public FtpsFileObject resolveChild2(String child) throws IOException {
        return resolveFileSystem().createFolder(this, child);
    }

    @Override
    public boolean isFolder() throws IOException {
        if (ftpFile == null) {
            ftpFile = resolveFileSystem().findEntry(uri);
        }
        return ftpFile.isDirectory();
    }

    @Override
    public long getLastModified() throws IOException {
        if (ftpFile == null) {
            ftpFile = resolveFileSystem().findEntry(uri);
        }
        // Converts the entry's Calendar timestamp to milliseconds since the epoch.
        return ftpFile.getTimestamp().getTime().getTime();
    }

    @Override
    public boolean canExecute() throws IOException {
        if (ftpFile == null) {
            ftpFile = resolveFileSystem().findEntry(uri);
        }
        // Checks the owner's execute bit in the cached listing entry.
        return ftpFile.hasPermission(0, 2);
    }

    // True when the entry can be found on the server.
    @Override
    public boolean isWritable() throws IOException {
        // FileNotFoundException from the lookup is caught, so a missing entry gives false instead
        // of an error. Permission bits are not consulted.
        boolean isWritable = false;
        try {
            if (ftpFile == null) {
                ftpFile = resolveFileSystem().findEntry(uri);
            }
            if (ftpFile != null) {
                isWritable = true;
            }
        } catch (FileNotFoundException ignored) {
        }
        return isWritable;
    }

    @Override
    public boolean isHidden() {
        // The listing entry is not used here, so every object reports itself as not hidden.
        return false;
    }

    @Override
    public void delete() throws IOException {
        resolveFileSystem().deleteFile(this);
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean isSymlink() throws IOException {
        if (ftpFile == null) {
            ftpFile = resolveFileSystem().findEntry(uri);
        }
        return ftpFile.isSymbolicLink();
    }

    @Override
    public String getLink() throws IOException {
        if (ftpFile == null) {
            ftpFile = resolveFileSystem().findEntry(uri);
        }
        return ftpFile.getLink();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return resolveFileSystem().openInputStream(this, 0);
    }

}
