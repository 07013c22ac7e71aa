/*
 * Carries out FTP listing, lookup, streaming, folder creation, deletion and renaming for
 * FtpFileObject instances, connecting to the host, user info and port taken from one URI. Most
 * operations take a session from acquireSession and hand it back through releaseSession in a
 * finally block. acquireSession reuses the single idle session or opens and logs in a new one.
 * Streams differ: the session moves into the returned FtpInputStream or FtpOutputStream and is
 * released only when that stream is closed. FtpSession extends FTPClient and records host, port,
 * credentials, passive mode and file type, so most commands it wraps can reconnect and retry once
 * after an IOException. Create, rename and delete report to the file system registry through
 * setFlags.
 */
package com.brabevo.vfs.provider.ftp;

import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;
import com.brabevo.vfs.util.UriUtils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * One provider owns one idle-session slot. Its credentials come from the URI's user info, with the
 * password field as the fallback.
 */
public class FtpFileProvider implements FileHandle {
    /**
     * Returned by findEntry for the paths "" and "/" without contacting the server. Its
     * getTimestamp() throws, so callers must not call it on the root.
     */
    private static final FTPFile ROOT_ENTRY = new FTPFile() {
        @Override
        public String getName() {
            return "/";
        }

        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public boolean isSymbolicLink() {
            return false;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }

        @Override
        public Calendar getTimestamp() {
            throw new UnsupportedOperationException();
        }
    };
    // Holds at most one idle session for reuse.
    private final AtomicReference<FtpSession> sessionRef = new AtomicReference();
    /**
     * Read for "encoding", "port" and "connection", and for "password" in the two-argument
     * constructor.
     */
    protected Properties properties;
    /**
     * Supplies the host, user info and fallback port for every new session. File paths come from
     * each file's own URI.
     */
    protected URI uri;

    /**
     * The given password is used when the URI has no user info, or when its user info has no ':'.
     */
    public FtpFileProvider(URI uri, Properties properties, String defaultPassword) {
        this.uri = uri;
        this.properties = properties;
        this.password = defaultPassword;
    }

    public FtpFileProvider(URI uri, Properties properties) {
        this.uri = uri;
        this.properties = properties;
        // Without a "password" property, the fallback password is the string "anonymous".
        this.password = properties.getProperty("password", "anonymous");
    }

    /**
     * Fallback password for anonymous login and for user info that holds only a user name.
     */
    protected String password;
    /**
     * Connects first, then logs in. The user is taken from the URI's user info, or is "anonymous"
     * when there is none.
     */
    private FtpSession openSession(String host, String userInfo) throws IOException {
        FtpSession session = new FtpSession();

        try {
            connectSession(session, host);

            if (userInfo != null) {
                // Only the first ':' splits the user info. For "u:p" the index is 1, giving user
                // "u" and password "p". "u:p:q" gives password "p:q", and "u" gives index -1, so
                // the password field is used.
                int index = userInfo.indexOf(':');
                String user = (index < 0) ? userInfo : userInfo.substring(0, index);
                String password = (index < 0) ? this.password : userInfo.substring(index + 1);
                loginSession(session, user, password);
            } else {
                loginSession(session, "anonymous", password);
            }
        } catch (IOException ex) {
            // A failed connect or login disconnects the half-open session before rethrowing, so
            // the connection is not left open.
            if (session.isConnected()) {
                try {
                    session.disconnect();
                } catch (IOException ignored) {
                }
            }
            throw ex;
        }

        return session;
    }

    /**
     * Stores the session for reuse if the slot is empty. Otherwise, when session.isConnected() is
     * true, it is disconnected. A stored session is checked with isConnected() again in
     * acquireSession before reuse.
     */
    private void releaseSession(FtpSession session) {
        if (!this.sessionRef.compareAndSet(null, session) && session.isConnected())
            try {
                session.disconnect();
            } catch (IOException ex) {
            }
    }

    /**
     * Sets the encoding, connects, checks the greeting reply and then turns on hidden-file
     * listing, in that order.
     */
    private void connectSession(FtpSession session, String host) throws IOException {
        String encoding = this.properties.getProperty("encoding");
        // The value "Auto-detect" turns on UTF-8 autodetection. Any other non-null value is used
        // as the control encoding name, and null leaves the client default.
        if ("Auto-detect".equals(encoding))
            session.setAutodetectUTF8(true);
        else if (encoding != null) {
            session.setControlEncoding(encoding);
        }
        // A missing or empty "port" gives the URI's port, else 21. A non-numeric value throws
        // NumberFormatException.
        String portText = this.properties.getProperty("port");
        if ((portText != null) && (portText.length() != 0)) {
            session.connect(host, Integer.parseInt(portText));
        } else if (this.uri.getPort() != -1) {
            session.connect(host, this.uri.getPort());
        } else {
            session.connect(host, 21);
        }

        // Connecting fails with the reply text unless the reply code is a positive completion.
        if (!FTPReply.isPositiveCompletion(session.getReplyCode())) {
            throw new IOException(session.getReplyString());
        }

        // Hidden-file listing can return "." and "..", which listFiles skips itself.
        session.setListHiddenFiles(true);
    }

    /**
     * A rejected login throws with the server reply. The passive-mode and file-type calls that
     * follow are what FtpSession records for reconnect().
     */
    private void loginSession(FtpSession session, String user, String password) throws IOException {
        if (!session.login(user, password)) {
            throw new IOException(session.getReplyString());
        }

        // "connection" defaults to "passive", so enterLocalPassiveMode() runs unless the property
        // is set to some other value.
        if ("passive".equals(this.properties.getProperty("connection", "passive"))) {
            session.enterLocalPassiveMode();
        }

        // Type 2 is FTPClient's binary file type. FtpSession.setFileType records it so that
        // reconnect() restores binary mode.
        session.setFileType(2);
    }

    /**
     * Takes the idle session out of the slot so no two callers share it. A new one is opened if
     * the slot is empty or isConnected() is false.
     */
    private FtpSession acquireSession() throws IOException {
        FtpSession session = this.sessionRef.getAndSet(null);

        // A stale session is dropped without a disconnect call, since isConnected() is already
        // false.
        if ((session == null) || (!session.isConnected())) {
            session = createSession();
        }

        return session;
    }

    /**
     * URI.getPath() returns the decoded path, so percent-escapes such as %20 reach the server as
     * the characters they stand for.
     */
    private String extractPath(URI uri) {
        return uri.getPath();
    }

    /**
     * Release happens in finally, so the session returns to the slot even after a rejected or
     * failed rename.
     */
    private void renameRemote(String oldPath, String newPath) throws IOException {
        FtpSession session = acquireSession();
        try {
            if (!session.rename(oldPath, newPath))
                throw new IOException(session.getReplyString());
        } finally {
            releaseSession(session);
        }
    }

    /**
     * Each call opens and logs in a fresh connection, using the provider URI's host and user info.
     */
    private FtpSession createSession() throws IOException {
        return openSession(this.uri.getHost(), this.uri.getUserInfo());
    }

    private String getFilePath(FtpFileObject file) {
        return extractPath(file.getUri());
    }

    public FtpFileObject2 createFolder(FtpFileObject parent, String name) throws IOException {
        FtpSession session = acquireSession();
        try
        {
            // Appending '/' makes the name resolve against the parent's URI as a folder rather
            // than a file.
            if (!name.endsWith("/")) {
                name = name + "/";
            }

            URI uri = UriHelper.resolveUri(parent.getUri(), name);
            FtpFileObject2 file = new FtpFileObject2(uri);

            if (!session.makeDirectory(file.getPath())) {
                throw new IOException(session.getReplyString());
            }

            // setFlags codes used here: 1 after create, 2 after rename, 3 after delete.
            FileSystemRegistry.getFileSystem().setFlags(file, 1);

            return file;
        } catch (URISyntaxException ex) {
            // A URISyntaxException from resolving the name is rethrown as IOException, after the
            // finally block releases the session.
            throw new IOException(ex);
        } finally {
            releaseSession(session);
        }
    }

    /**
     * On success the session is not released here. It belongs to the returned stream until that
     * stream is closed, and it is handed back at once only on failure.
     */
    public InputStream openInputStream(FtpFileObject file, long offset) throws IOException {
        FtpSession session = acquireSession();

        try {
            // offset is sent as the restart offset, so reading starts at that byte. An offset of 0
            // reads from the start.
            InputStream clientIn = session.retrieveStream(file.getPath(), offset);
            if (clientIn == null) {
                throw new IOException(session.getReplyString());
            }
            // Until the caller closes this stream, the session stays out of the slot, so other
            // calls in the meantime open new sessions.
            InputStream localIn = new FtpInputStream(clientIn, session);
            return localIn;
        } catch (IOException ex) {
            releaseSession(session);
            throw ex;
        }
    }

    /**
     * Uses a session of its own, not the shared one, and always disconnects it afterwards.
     */
    protected String getWorkingDirectory() throws IOException {
        FtpSession session = createSession();
        try {
            return session.printWorkingDirectory();
        } finally {
            session.disconnect();
        }
    }

    protected URI resolveChildUri(URI rootUri, FTPFile entry) throws URISyntaxException {
        String name = entry.getName();
        // When isDirectory() is true, the name gets a trailing '/' so the child URI names a folder.
        String path = entry.isDirectory() ? name + "/" : name;
        URI childUri = UriHelper.resolveUri(rootUri, path);

        return childUri;
    }

    /**
     * Splits the path with UriUtils into a parent path and a name, lists the parent, and returns
     * the first entry whose name matches exactly. No match throws FileNotFoundException.
     */
    FTPFile findEntry(URI uri) throws IOException {
        FTPFile result;

        String remotePath = extractPath(uri);
        // The root is answered without any session, because it has no parent folder to list.
        if ((remotePath.equals("")) || (remotePath.equals("/"))) {
            result = ROOT_ENTRY;
        } else {
            FtpSession session = acquireSession();
            try {
                String name = UriUtils.getName(remotePath);
                String parentPath = UriUtils.getParentPath(remotePath);
                result = null;
                FTPFile[] list = session.listFiles(parentPath);
                for (FTPFile n : list)
                    if ((n != null) && (n.getName().equals(name))) {
                        result = n;
                        break;
                    }
                if (result == null)
                    throw new FileNotFoundException();
            } finally {
                releaseSession(session);
            }
        }
        return result;
    }

    /**
     * Folders go through deleteRecursive, which removes the contents before the folder itself.
     * Files are removed directly.
     */
    public void deleteFile(FtpFileObject file) throws IOException {
        if (file.isFolder())
            deleteRecursive(file);
        else
            deleteEntry(file);
    }

    /**
     * Lists parent.getPath(), where listFiles lists the parent's URI path. Exact, case-sensitive
     * name matching is used, and the first match wins.
     */
    public FileObject findChild(FtpFileObject parent, String name) throws IOException {
        FtpSession session = acquireSession();
        try {
            FtpFileObject child = null;
            FTPFile[] list = session.listFiles(parent.getPath());

            for (FTPFile entry : list) {
                if ((entry != null) && (entry.getName().equals(name))) {
                    try {
                        URI childUri = resolveChildUri(parent.uri, entry);
                        child = new FtpFileObject(childUri, entry, this);
                    } catch (URISyntaxException ex) {
                        // A match whose child URI cannot be built is skipped and the search goes
                        // on. If nothing else matches, the call ends in FileNotFoundException.
                        continue;
                    }
                    break;
                }
            }
            if (child == null) {
                throw new FileNotFoundException();
            }
            return child;
        } finally {
            releaseSession(session);
        }
    }

    /**
     * Skips null, "." and ".." entries and any entry whose child URI fails to build, so the array
     * can be shorter than the listing. An empty folder gives an empty array.
     */
    public FtpFileObject[] listFiles(FtpFileObject parent) throws IOException {
        FtpSession session = acquireSession();
        try {
            FTPFile[] list = session.listFiles(getFilePath(parent));
            List<FtpFileObject> children = new ArrayList(list.length);

            for (FTPFile entry : list) {
                if ((entry != null) && (!entry.getName().equals(".")) && (!entry.getName().equals(".."))) {
                    try {
                        URI childUri = resolveChildUri(parent.uri, entry);
                        FtpFileObject child = new FtpFileObject(childUri, entry, this);

                        children.add(child);
                    } catch (URISyntaxException ex) {
                        continue;
                    }
                }
            }
            return (FtpFileObject[]) children.toArray(new FtpFileObject[children.size()]);
        } finally {
            releaseSession(session);
        }
    }

    /**
     * append is joined directly to file.getPath() with no separator, so "" stores to the file's
     * own path. As with openInputStream, the session moves into the returned stream.
     */
    public OutputStream openOutputStream(FtpFileObject file, String append) throws IOException {
        FtpSession session = acquireSession();
        try {
            OutputStream clientOut = session.storeFileStream(file.getPath() + append);
            if (clientOut == null) {
                throw new IOException(session.getReplyString());
            }
            OutputStream localOut = new FtpOutputStream(clientOut, session);

            return localOut;
        } catch (IOException ex) {
            releaseSession(session);
            throw ex;
        }
    }

    /**
     * Works depth-first: each child folder is emptied and removed before its parent. Every removal
     * is a separate deleteEntry call with its own session. A failure partway through stops the
     * walk, and the entries already removed stay gone.
     */
    protected void deleteRecursive(FtpFileObject file) throws IOException
    {
        // listFiles leaves out "." and "..", which keeps the recursion from revisiting the same
        // folder.
        FtpFileObject[] children = listFiles(file);

        for (FtpFileObject child : children) {
            if (child.isFolder())
                deleteRecursive(child);
            else {
                deleteEntry(child);
            }
        }
        deleteEntry(file);
    }

    /**
     * Chooses removeDirectory or deleteFile from file.isFolder(). The registry flag is set only
     * after the session is released and only if no exception was thrown.
     */
    protected void deleteEntry(FtpFileObject file)
            throws IOException
    {
        FtpSession session = acquireSession();
        try
        {
            String path = file.getPath();
            boolean deleted = file.isFolder() ? session.removeDirectory(path) : session.deleteFile(path);
            if (!deleted) {
                throw new IOException(session.getReplyString());
            }
        } finally {
            releaseSession(session);
        }

        FileSystemRegistry.getFileSystem().setFlags(file, 3);
    }

    public void renameTo(FtpFileObject file, String newName) throws IOException {
        try {
            URI newUri = UriHelper.resolvePath(file.getUri(), newName);

            renameRemote(file.getUri().getPath(), newUri.getPath());

            file.relocate(newUri, newName);

            FileSystemRegistry.getFileSystem().setFlags(file, 2);
        } catch (URISyntaxException e) {
            // Only the message is kept. The URISyntaxException is not attached as the cause.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    protected void finalize()
            throws Throwable
    {
        super.finalize();
        // Only the idle session is closed here. Sessions held by open streams are not.
        // disconnect() runs even if logout() throws.
        FtpSession session = this.sessionRef.getAndSet(null);
        if ((session != null) && (session.isConnected())) {
            try {
                session.logout();
            } finally {
                session.disconnect();
            }
        }
    }

    // Remembers connection settings so that a failed command can be retried once after reconnecting.
    private static class FtpSession extends FTPClient {
        /**
         * Recorded by connect() and reused by reconnect().
         */
        private String connectHost;
        private int connectPort;
        private int passiveMode = 0;
        /**
         * Stays 0 until setFileType is called. reconnect() restores the type only when it is 2.
         */
        int fileType = 0;
        /**
         * Recorded by login(), even when the login fails, so that reconnect() can log in again
         * with the same credentials.
         */
        String username;
        String password;

        public FtpSession() {
        }

        /**
         * Repeats the connect, login, passive-mode and file-type steps from the recorded values.
         * UTF-8 autodetection is turned on at every reconnect, whatever encoding the first connect
         * used.
         */
        private void reconnect() throws IOException {
            if (isConnected()) {
                disconnect();
            }
            setAutodetectUTF8(true);
            super.connect(this.connectHost, this.connectPort);
            // A bad greeting or a rejected login here throws out of the wrapper, so the retried
            // command never runs.
            if (!FTPReply.isPositiveCompletion(getReplyCode())) {
                throw new IOException(getReplyString());
            }
            if (!super.login(this.username, this.password)) {
                throw new IOException(getReplyString());
            }
            // passiveMode is 2 only after enterLocalPassiveMode() has been called on this session.
            if (this.passiveMode == 2) {
                super.enterLocalPassiveMode();
            }
            if (this.fileType == 2)
                super.setFileType(2);
        }

        /**
         * The offset is set again before the retry, so the second attempt also starts at that
         * byte. A null stream is returned as is, and openInputStream turns it into an IOException.
         */
        public InputStream retrieveStream(String parent, long offset) throws IOException {
            InputStream stream;
            super.setRestartOffset(offset);
            try
            {
                stream = super.retrieveFileStream(parent);
            } catch (IOException ex) {
                reconnect();
                super.setRestartOffset(offset);
                stream = super.retrieveFileStream(parent);
            }
            return stream;
        }

        @Override
        public void enterLocalPassiveMode() {
            this.passiveMode = 2;

            super.enterLocalPassiveMode();
        }

        @Override
        public void connect(String host, int port) throws IOException {
            // Host and port are recorded before connecting, so reconnect() has them even if this
            // first connect throws.
            this.connectHost = host;
            this.connectPort = port;

            super.connect(host, port);
        }

        @Override
        public boolean setFileType(int fileType) throws IOException {
            // The type is recorded even if the server rejects it.
            this.fileType = fileType;
            return super.setFileType(fileType);
        }

        /**
         * Each wrapper below follows the same rule: an IOException causes one reconnect and one
         * retry, and a second IOException propagates. A false reply is returned without a retry.
         */
        @Override
        public boolean deleteFile(String remote) throws IOException {
            boolean deleted;
            try {
                deleted = super.deleteFile(remote);
            } catch (IOException ex) {
                reconnect();
                deleted = super.deleteFile(remote);
            }
            return deleted;
        }

        @Override
        public boolean login(String username, String password) throws IOException {
            this.username = username;
            this.password = password;
            return super.login(username, password);
        }

        @Override
        public boolean rename(String from, String to) throws IOException {
            boolean rename;
            try {
                rename = super.rename(from, to);
            } catch (IOException ex) {
                reconnect();
                rename = super.rename(from, to);
            }
            return rename;
        }

        @Override
        public FTPFile[] listFiles(String parent) throws IOException {
            FTPFile[] list;
            try {
                list = super.listFiles(parent);
            } catch (IOException ex) {
                reconnect();
                list = super.listFiles(parent);
            }
            // Checked after the listing as well, so a returned list still throws when the reply
            // code is not a positive completion.
            if (!FTPReply.isPositiveCompletion(getReplyCode())) {
                throw new IOException(getReplyString());
            }
            return list;
        }

        @Override
        public boolean makeDirectory(String parent) throws IOException {
            boolean created;
            try {
                created = super.makeDirectory(parent);
            } catch (IOException ex) {
                reconnect();
                created = super.makeDirectory(parent);
            }
            return created;
        }

        @Override
        public boolean removeDirectory(String remote) throws IOException {
            boolean deleted;
            try {
                deleted = super.removeDirectory(remote);
            } catch (IOException ex) {
                reconnect();
                deleted = super.removeDirectory(remote);
            }
            return deleted;
        }

        /**
         * A null stream is returned to openOutputStream, which throws with the server reply.
         */
        @Override
        public OutputStream storeFileStream(String remote) throws IOException {
            OutputStream stream;
            try {
                stream = super.storeFileStream(remote);
            } catch (IOException ex) {
                reconnect();
                stream = super.storeFileStream(remote);
            }
            return stream;
        }
    }

    /**
     * An inner class, so that close() can hand the session back to this provider's slot.
     */
    private class FtpInputStream extends FilterInputStream {
        private final String className = FtpInputStream.class.getSimpleName();
        private FtpFileProvider.FtpSession session;

        public FtpInputStream(InputStream inputStream, FtpFileProvider.FtpSession session) {
            super(inputStream);

            // FilterInputStream accepts a null stream, so null is rejected here, with the class
            // name as the message.
            if (inputStream == null) {
                throw new NullPointerException(this.className);
            }

            this.session = session;
        }

        @Override
        public void close() throws IOException {
            // The underlying stream is closed first. A failure from completePendingCommand() is
            // dropped, and the session is always handed back.
            super.close();
            try {
                if (!this.session.completePendingCommand())
                    throw new IOException(this.session.getReplyString());
            } catch (IOException ex) {
            } finally {
                FtpFileProvider.this.releaseSession(this.session);
            }
        }
    }

    /**
     * There is no null check here, because openOutputStream already rejects a null stream before
     * building this.
     */
    private class FtpOutputStream extends FilterOutputStream {
        private FtpFileProvider.FtpSession session;

        public FtpOutputStream(OutputStream stream, FtpFileProvider.FtpSession session) {
            super(stream);
            this.session = session;
        }

        @Override
        public void close() throws IOException {
            // Unlike the input stream, a false completePendingCommand() makes close throw, but the
            // session is still handed back.
            try {
                // If closing the data stream fails, the session is disconnected and not handed
                // back, so it never reaches the slot.
                super.close();
            } catch (IOException ex) {
                try {
                    this.session.disconnect();
                } catch (IOException ignored) {
                }
                throw ex;
            }
            try {
                if (!this.session.completePendingCommand())
                    throw new IOException(this.session.getReplyString());
            } finally {
                FtpFileProvider.this.releaseSession(this.session);
            }
        }
    }
}
