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

import org.apache.a.a.a.c;
import org.apache.a.a.a.g;
import org.apache.a.a.a.m;

/**
 * FileHandle over FTP. Each call takes the idle session from sessionRef or opens a new one, and
 * hands it back through releaseSession. Streams keep their session until they are closed.
 */
public class FtpFileProvider implements FileHandle {
    /**
     * Returned by findEntry for the paths "" and "/" without contacting the server. Its d()
     * throws, so callers must not call it on the root.
     */
    private static final g ROOT_ENTRY = new g() {
        @Override
        public String a() {
            return "/";
        }

        @Override
        public long b() {
            return 0;
        }

        @Override
        public boolean c() {
            return false;
        }

        @Override
        public Calendar d() {
            throw new UnsupportedOperationException();
        }
    };
    // Holds at most one idle session for reuse.
    private final AtomicReference<FtpSession> sessionRef = new AtomicReference();
    protected Properties properties;
    protected URI uri;

    /**
     * defaultPassword is used when the URI user info is missing or has no ':' part.
     */
    public FtpFileProvider(URI uri, Properties properties, String defaultPassword) {
        this.uri = uri;
        this.properties = properties;
        this.password = defaultPassword;
    }

    public FtpFileProvider(URI uri, Properties properties) {
        this.uri = uri;
        this.properties = properties;
        // Falls back to "anonymous" when no "password" property is set.
        this.password = properties.getProperty("password", "anonymous");
    }

    protected String password;
    /**
     * User info "u:p" logs in as u with password p. "u" alone uses this.password. With no user
     * info, the user is "anonymous".
     */
    private FtpSession openSession(String host, String userInfo) throws IOException {
        FtpSession session = new FtpSession();

        connectSession(session, host);

        if (userInfo != null) {
            int index = userInfo.indexOf(':');
            String user = (index < 0) ? userInfo : userInfo.substring(0, index);
            String password = (index < 0) ? this.password : userInfo.substring(index + 1);
            loginSession(session, user, password);
        } else {
            loginSession(session, "anonymous", password);
        }

        return session;
    }

    /**
     * Stores the session for reuse if the slot is empty. Otherwise, when session.d() is true, c()
     * is called on it. A stored session is checked with d() again in acquireSession before reuse.
     */
    private void releaseSession(FtpSession session) {
        if (!this.sessionRef.compareAndSet(null, session) && session.d())
            session.c();
    }

    private void connectSession(FtpSession session, String host) throws IOException {
        String encoding = this.properties.getProperty("encoding");
        // The literal "Auto-detect" takes precedence over treating the property as an encoding
        // name.
        if ("Auto-detect".equals(encoding))
            session.b(true);
        else if (encoding != null) {
            session.f(encoding);
        }
        // A missing or empty "port" gives 21. A non-numeric value throws NumberFormatException.
        String portText = this.properties.getProperty("port");
        if ((portText != null) && (portText.length() != 0)) {
            session.a(host, Integer.parseInt(portText));
        } else {
            session.a(host, 21);
        }

        // Connecting fails with the text of l() unless m.b accepts i().
        if (!m.b(session.i())) {
            throw new IOException(session.l());
        }

        session.a(true);
    }

    private void loginSession(FtpSession session, String user, String password) throws IOException {
        if (!session.a(user, password)) {
            throw new IOException(session.l());
        }

        // "connection" defaults to "passive", so a() runs unless the property is set to some other
        // value.
        if ("passive".equals(this.properties.getProperty("connection", "passive"))) {
            session.a();
        }

        session.a(2);
    }

    /**
     * Takes the idle session out of the slot so no two callers share it. A new one is opened if
     * the slot is empty or d() is false.
     */
    private FtpSession acquireSession() throws IOException {
        FtpSession session = this.sessionRef.getAndSet(null);

        if ((session == null) || (!session.d())) {
            session = createSession();
        }

        return session;
    }

    private String extractPath(URI uri) {
        return uri.getPath();
    }

    private void renameRemote(String oldPath, String newPath) throws IOException {
        FtpSession session = acquireSession();
        try {
            if (!session.b(oldPath, newPath))
                throw new IOException(session.l());
        } finally {
            releaseSession(session);
        }
    }

    /**
     * Always uses the host and user info of this.uri, never those of a file's URI.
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
            // The trailing '/' makes the name resolve as a folder.
            if (!name.endsWith("/")) {
                name = name + "/";
            }

            URI uri = UriHelper.resolveUri(parent.getUri(), name);
            FtpFileObject2 file = new FtpFileObject2(uri);

            if (!session.c(file.getPath2())) {
                throw new IOException(session.l());
            }

            // notifyChange codes used here: 1 after create, 2 after rename, 3 after delete.
            FileSystemRegistry.getFileSystem().notifyChange(file, 1);

            return file;
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        } finally {
            releaseSession(session);
        }
    }

    /**
     * On success the session is not released here. FtpInputStream.close hands it back, so an
     * unclosed stream keeps its session.
     */
    public InputStream openInputStream(FtpFileObject file, long offset) throws IOException {
        FtpSession session = acquireSession();

        try {
            InputStream clientIn = session.retrieveStream(file.getPath2(), offset);
            if (clientIn == null) {
                throw new IOException(session.l());
            }
            InputStream localIn = new FtpInputStream(clientIn, session);
            return localIn;
        } catch (IOException ex) {
            releaseSession(session);
            throw ex;
        }
    }

    /**
     * Uses a session of its own, not the shared one, and always calls c() on it afterwards.
     */
    protected String getSystemType() throws IOException {
        FtpSession session = createSession();
        try {
            return session.v();
        } finally {
            session.c();
        }
    }

    protected URI resolveChildUri(URI rootUri, g entry) throws URISyntaxException {
        String name = entry.a();
        // When f() is true, the name gets a trailing '/' so the child URI names a folder.
        String path = entry.f() ? name + "/" : name;
        URI childUri = UriHelper.resolveUri(rootUri, path);

        return childUri;
    }

    /**
     * Looks an entry up by listing its parent and matching the name exactly, skipping null
     * entries. Throws FileNotFoundException when nothing matches.
     */
    g findEntry(URI uri) throws IOException {
        g result;

        String remotePath = extractPath(uri);
        if ((remotePath.equals("")) || (remotePath.equals("/"))) {
            result = ROOT_ENTRY;
        } else {
            FtpSession session = acquireSession();
            try {
                String name = UriUtils.getName(remotePath);
                String parentPath = UriUtils.getParentPath(remotePath);
                result = null;
                g[] list = session.b(parentPath);
                for (g n : list)
                    if ((n != null) && (n.a().equals(name))) {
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
     * Folders are emptied first, then removed.
     */
    public void deleteFile(FtpFileObject file) throws IOException {
        if (file.isFolder())
            deleteRecursive(file);
        else
            deleteEntry(file);
    }

    public FileObject findChild(FtpFileObject parent, String name) throws IOException {
        FtpSession session = acquireSession();
        try {
            FtpFileObject child = null;
            g[] list = session.b(parent.getPath2());

            // An entry whose URI cannot be built is skipped, and the search goes on to later
            // entries.
            for (g entry : list) {
                if ((entry != null) && (entry.a().equals(name))) {
                    try {
                        URI childUri = resolveChildUri(parent.uri, entry);
                        child = new FtpFileObject(childUri, entry, this);
                    } catch (URISyntaxException ex) {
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

    public FtpFileObject[] listFiles(FtpFileObject parent) throws IOException {
        FtpSession session = acquireSession();
        try {
            g[] list = session.b(getFilePath(parent));
            List<FtpFileObject> children = new ArrayList(list.length);

            for (g entry : list) {
                // "." and ".." are dropped so that deleteRecursive never walks into the folder
                // itself or its parent.
                if ((entry != null) && (!entry.a().equals(".")) && (!entry.a().equals(".."))) {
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
     * As with input streams, on success the session stays with the returned stream until it is
     * closed.
     */
    public OutputStream openOutputStream(FtpFileObject file, String append) throws IOException {
        FtpSession session = acquireSession();
        try {
            OutputStream clientOut = session.e(file.getPath2() + append);
            if (clientOut == null) {
                throw new IOException(session.l());
            }
            OutputStream localOut = new FtpOutputStream(clientOut, session);

            return localOut;
        } catch (IOException ex) {
            releaseSession(session);
            throw ex;
        }
    }

    /**
     * listFiles has already released its session before the loop, so the recursion holds at most
     * one session at a time.
     */
    protected void deleteRecursive(FtpFileObject file) throws IOException
    {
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

    protected void deleteEntry(FtpFileObject file)
            throws IOException
    {
        FtpSession session = acquireSession();
        try
        {
            String path = file.getPath2();
            // Folders and files are removed with different calls.
            boolean deleted = file.isFolder() ? session.d(path) : session.a(path);
            if (!deleted) {
                throw new IOException(session.l());
            }
        } finally {
            releaseSession(session);
        }

        // Notified only after a successful delete and after the session is handed back.
        FileSystemRegistry.getFileSystem().notifyChange(file, 3);
    }

    /**
     * Renames on the server first, then relocates the local object, then notifies. If the server
     * rename throws, the file keeps its old URI.
     */
    public void renameTo(FtpFileObject file, String newName) throws IOException {
        try {
            URI newUri = UriHelper.resolvePath(file.getUri(), newName);

            renameRemote(file.getUri().getPath(), newUri.getPath());

            file.relocate(newUri, newName);

            FileSystemRegistry.getFileSystem().notifyChange(file, 2);
        } catch (URISyntaxException e) {
            // A URI that cannot be built surfaces as IllegalArgumentException, not IOException.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    protected void finalize()
            throws Throwable
    {
        super.finalize();
        // Only the idle session is closed here. Sessions held by open streams are not. c() runs
        // even if t() throws.
        FtpSession session = this.sessionRef.getAndSet(null);
        if ((session != null) && (session.d())) {
            try {
                session.t();
            } finally {
                session.c();
            }
        }
    }

    // Remembers connection settings so that a failed command can be retried once after reconnecting.
    private static class FtpSession extends c {
        /**
         * Filled in by the overrides below so that reconnect can replay connect, login and modes.
         */
        private String connectHost;
        private int connectPort;
        private int passiveMode = 0;
        int fileType = 0;
        String username;
        String password;

        public FtpSession() {
        }

        /**
         * Replays the recorded settings on a fresh connection. Each command retries only once. A
         * second failure propagates.
         */
        private void reconnect() throws IOException {
            if (d()) {
                c();
            }
            b(true);
            super.a(this.connectHost, this.connectPort);
            if (!m.b(i())) {
                throw new IOException(l());
            }
            if (!super.a(this.username, this.password)) {
                throw new IOException(l());
            }
            // passiveMode is 2 only after a() has been called on this session.
            if (this.passiveMode == 2) {
                super.a();
            }
            if (this.fileType == 2)
                super.a(2);
        }

        public InputStream retrieveStream(String parent, long offset) throws IOException {
            InputStream stream;
            // The offset is set before the retrieval starts.
            super.b(offset);
            try
            {
                stream = super.r(parent);
            } catch (IOException ex) {
                reconnect();
                stream = super.r(parent);
            }
            return stream;
        }

        @Override
        public void a() {
            // Recorded so that reconnect can repeat it.
            this.passiveMode = 2;

            super.a();
        }

        @Override
        public void a(String host, int port) throws IOException {
            this.connectHost = host;
            this.connectPort = port;

            super.a(host, port);
        }

        @Override
        public boolean a(int fileType) throws IOException {
            this.fileType = fileType;
            return super.a(fileType);
        }

        @Override
        public boolean a(String remote) throws IOException {
            boolean deleted;
            try {
                deleted = super.a(remote);
            } catch (IOException ex) {
                reconnect();
                deleted = super.a(remote);
            }
            return deleted;
        }

        @Override
        public boolean a(String username, String password) throws IOException {
            this.username = username;
            this.password = password;
            return super.a(username, password);
        }

        @Override
        public boolean b(String from, String to) throws IOException {
            boolean rename;
            try {
                rename = super.b(from, to);
            } catch (IOException ex) {
                reconnect();
                rename = super.b(from, to);
            }
            return rename;
        }

        @Override
        public g[] b(String parent) throws IOException {
            g[] list;
            try {
                list = super.b(parent);
            } catch (IOException ex) {
                reconnect();
                list = super.b(parent);
            }
            // Checked after the listing as well, so a returned list still throws when m.b rejects
            // i().
            if (!m.b(i())) {
                throw new IOException(l());
            }
            return list;
        }

        @Override
        public boolean c(String parent) throws IOException {
            boolean created;
            try {
                created = super.c(parent);
            } catch (IOException ex) {
                reconnect();
                created = super.c(parent);
            }
            return created;
        }

        @Override
        public boolean d(String remote) throws IOException {
            boolean deleted;
            try {
                deleted = super.d(remote);
            } catch (IOException ex) {
                reconnect();
                deleted = super.d(remote);
            }
            return deleted;
        }

        @Override
        public OutputStream e(String remote) throws IOException {
            OutputStream stream;
            try {
                stream = super.e(remote);
            } catch (IOException ex) {
                reconnect();
                stream = super.e(remote);
            }
            return stream;
        }
    }

    /**
     * Hands its session back to the provider when closed.
     */
    private class FtpInputStream extends FilterInputStream {
        private final String className = FtpInputStream.class.getSimpleName();
        private FtpFileProvider.FtpSession session;

        public FtpInputStream(InputStream inputStream, FtpFileProvider.FtpSession session) {
            super(inputStream);

            // Checked after super(); the message is the class name.
            if (inputStream == null) {
                throw new NullPointerException(this.className);
            }

            this.session = session;
        }

        @Override
        public void close() throws IOException {
            // The underlying stream is closed first. A failure from u() is dropped, and the
            // session is always handed back.
            super.close();
            try {
                if (!this.session.u())
                    throw new IOException(this.session.l());
            } catch (IOException ex) {
            } finally {
                FtpFileProvider.this.releaseSession(this.session);
            }
        }
    }

    private class FtpOutputStream extends FilterOutputStream {
        private FtpFileProvider.FtpSession session;

        public FtpOutputStream(OutputStream stream, FtpFileProvider.FtpSession session) {
            super(stream);
            this.session = session;
        }

        @Override
        public void close() throws IOException {
            // Unlike the input stream, a false u() makes close throw, but the session is still
            // handed back.
            super.close();
            try {
                if (!this.session.u())
                    throw new IOException(this.session.l());
            } finally {
                FtpFileProvider.this.releaseSession(this.session);
            }
        }
    }
}
