package com.brabevo.vfs.provider.ftps;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.ftp.FtpFileProvider;
import com.brabevo.vfs.util.UriHelper;
import com.brabevo.vfs.util.UriUtils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Provides file system functionality for FTPS URIs.
 */
public class FtpsFileSystem extends FtpFileProvider {
    static final private String CLASS_NAME = FtpsFileSystem.class
            .getSimpleName();

    /**
     * A shared fixed folder entry with getSize() 0, getName() "/" and isSymbolicLink() false.
     */
    private final static FTPFile ROOT_ENTRY = new FTPFile() {
        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public String getName() {
            return "/";
        }

        @Override
        public boolean isSymbolicLink() {
            return false;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }
    };

    /**
     * Idle client kept for reuse between operations.
     */
    private final AtomicReference<ReconnectingClient> clientRef = new AtomicReference<>();

    public FtpsFileSystem(URI uri, Properties properties) {
        super(uri, properties);
    }

    public FtpsFileSystem(URI uri, Properties properties, String username) {
        super(uri, properties, username);
    }

    /**
     * Login and return a new FTPSClient instance.
     *
     * @param host       host
     * @param userInfo   userInfo
     * @param encryption encryption
     */
    private ReconnectingClient openClient(String host, String userInfo,
                                          String encryption) throws IOException {
        // Only the exact value "implicit" selects implicit mode. Any other value, including
        // "explicit", constructs with false.
        ReconnectingClient localClient = new ReconnectingClient(
                encryption.equals("implicit"));

        try {
            loginSession(localClient, host, encryption);

            if (userInfo != null) {
                int i = userInfo.indexOf(':');
                String pUsername = i < 0 ? userInfo : userInfo.substring(0, i);
                // Splits on the first colon only. "bob:a:b" gives user "bob" and password "a:b". "bob"
                // alone gives user "bob" with this.password.
                String pPassword = i < 0 ? this.password : userInfo
                        .substring(i + 1);
                login(localClient, pUsername, pPassword);
            } else {
                // With no user info in the URI, the login is "anonymous" with this.password.
                login(localClient, "anonymous", this.password);
            }
        } catch (IOException e) {
            if (localClient.isConnected()) {
                try {
                    localClient.disconnect();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
        return localClient;
    }

    /**
     * Only one idle client is kept. The slot is filled only when it is empty. Otherwise the
     * surplus client is disconnected when isConnected() holds and dropped either way. After this call the caller
     * must not use the client again.
     */
    private void releaseSession(ReconnectingClient client) {
        // Set the reference to this connection. If there is already a
        // connection there, then the set fails and the connection is closed.
        if (!this.clientRef.compareAndSet(null, client)) {
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Log into an FTPS session.
     *
     * @param client     client
     * @param host       host
     * @param encryption encryption
     */
    private void loginSession(ReconnectingClient client, String host,
                              String encryption) throws IOException {
        String encoding = this.properties.getProperty("encoding");
        // "Auto-detect" is a reserved value. Any other non-null encoding is passed on unchanged.
        if ("Auto-detect".equals(encoding)) {
            client.setAutodetectUTF8(true);
        } else if (encoding != null) {
            client.setControlEncoding(encoding);
        }

        String portStr = this.properties.getProperty("port");
        // Without a "port" property the URI's port is used. Default ports are 21 for explicit and
        // 990 for implicit. Any other encryption value with no port fails here. A non-numeric port
        // throws NumberFormatException.
        if ((portStr == null) || (portStr.length() == 0)) {
            if (this.uri.getPort() != -1) {
                client.connect(host, this.uri.getPort());
            } else if ("explicit".equals(encryption)) {
                client.connect(host, 21);
            } else if ("implicit".equals(encryption)) {
                client.connect(host, 990);
            } else {
                throw new IOException("Connection failed");
            }
        } else {
            client.connect(host, Integer.parseInt(portStr));
        }

        // After connection attempt, check reply code to verify success.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException(client.getReplyString());
        }
    }

    private void renamePath(URI uri, URI uri2) throws IOException {
        ReconnectingClient localClient = acquireSession();
        try {
            String oldPath = extractPath(uri);
            String newPath = extractPath(uri2);
            if (!localClient.rename(oldPath, newPath)) {
                throw new IOException(localClient.getReplyString());
            }
        } finally {
            releaseSession(localClient);
        }
    }

    /**
     * Returns the idle client if it is still connected, otherwise a new one.
     */
    private ReconnectingClient acquireSession() throws IOException {
        // getAndSet(null) gives the caller exclusive use of the pooled client. A concurrent caller
        // finds the slot empty and opens its own session.
        ReconnectingClient localClient = this.clientRef.getAndSet(null);
        if ((localClient == null) || (!localClient.isConnected())) {
            localClient = createSession();
        }
        return localClient;
    }

    private String extractPath(URI uri) {
        return uri.getPath();
    }

    private void login(ReconnectingClient client, String username,
                       String password) throws IOException {
        // Perform the login with the credentials provided.
        if (!client.login(username, password)) {
            throw new IOException(client.getReplyString());
        }

        // This runs only after a successful login. reconnect repeats the same steps, so changes
        // here should be mirrored there.
        client.execPBSZ(0L);
        client.execPROT("P");
        String connectionMode = this.properties.getProperty("connection",
                "passive");

        // Any connection value other than "passive" skips this call.
        if ("passive".equals(connectionMode)) {
            client.enterLocalPassiveMode();
        }

        client.setFileType(2);
    }

    private ReconnectingClient createSession() throws IOException {
        return openClient(this.uri.getHost(), this.uri.getUserInfo(),
                this.properties.getProperty("encryption", "explicit"));
    }

    private String getFilePath(FtpsFileObject fileObject) throws IOException {
        URI fileUri = fileObject.getUri();
        if (fileObject.isSymlink()) {
            // The link is resolved against the object's own URI. For example, link "../x" on
            // "/a/b/c" gives "/a/x".
            fileUri = fileUri.resolve(fileObject.getLink());
        }
        return extractPath(fileUri);
    }

    public FtpsFileObject createFolder(FtpsFileObject fileObject, String folderPath)
            throws IOException {
        ReconnectingClient client = acquireSession();
        try {
            // The trailing slash makes the resolved URI a folder. For example, "docs" becomes
            // "docs/".
            if (!folderPath.endsWith("/")) {
                folderPath = folderPath + '/';
            }
            URI folderUri = UriHelper.resolveUri(fileObject.getUri(),
                    folderPath);
            FtpsFileObject result = new FtpsFileObject(folderUri);
            if (!client.makeDirectory(result.getPath())) {
                throw new IOException(client.getReplyString());
            }
            FileSystemRegistry.getFileSystem().setFlags(result, 1);
            return result;
        } catch (URISyntaxException e) {
            throw new IOException(e);
        } finally {
            releaseSession(client);
        }
    }

    public InputStream openInputStream(FtpsFileObject paramFileObject, long offset)
            throws IOException {
        ReconnectingClient client = acquireSession();
        try {
            InputStream inputStream = client.retrieveStream(paramFileObject.getPath(),
                    offset);
            if (inputStream == null) {
                throw new IOException(client.getReplyString());
            }
            // On success the client is deliberately not released here. The returned
            // FtpsInputStream owns it and gives it back on close, so a stream that is never closed
            // keeps its client out of the idle slot.
            return new FtpsInputStream(inputStream, client);
        } catch (IOException e) {
            releaseSession(client);
            throw e;
        }
    }

    @Override
    protected String getWorkingDirectory() throws IOException {
        // This uses a fresh session outside the idle slot and always closes it.
        ReconnectingClient client = createSession();
        try {
            return client.printWorkingDirectory();
        } finally {
            client.disconnect();
        }
    }

    public FTPFile findEntry(URI uri) throws IOException {
        String path = extractPath(uri);
        // The root is answered with the fixed ROOT_ENTRY and never needs a server listing.
        if (path.equals("") || path.equals("/")) {
            return ROOT_ENTRY;
        }

        FTPFile result = null;

        ReconnectingClient client = acquireSession();
        try {
            String name = UriUtils.getName(path);
            String parentPath = UriUtils.getParentPath(path);
            // The parent folder is listed and the first entry whose getName() equals the name wins.
            // Null entries are skipped.
            FTPFile[] listing = client.listFiles(parentPath);

            // Look for the file.
            for (FTPFile file : listing) {
                if ((file != null) && (file.getName().equals(name))) {
                    result = file;
                    break;
                }
            }

            // Check if we located the file.
            if (result == null) {
                throw new FileNotFoundException();
            }
        } finally {
            releaseSession(client);
        }
        return result;
    }

    public void deleteFile(FtpsFileObject paramFileObject) throws IOException {
        if (paramFileObject.isFolder()) {
            deleteRecursive(paramFileObject);
        } else {
            deleteEntry(paramFileObject);
        }
    }

    public FileObject findChild(FtpsFileObject paramFileObject, String paramString)
            throws IOException {
        ReconnectingClient client = acquireSession();
        FtpsFileObject result = null;
        try {
            FTPFile[] listing = client.listFiles(paramFileObject.getPath());
            for (FTPFile file : listing) {
                if (file != null && file.getName().equals(paramString)) {
                    try {
                        // A match whose URI cannot be built is skipped. If it was the only match,
                        // the result is FileNotFoundException.
                        URI uri = resolveChildUri(paramFileObject.uri, file);
                        result = new FtpsFileObject(uri, file, this);
                        break;
                    } catch (URISyntaxException e) {
                        // skip entries whose URI cannot be built
                    }
                }
            }
            // Check if we located the file.
            if (result == null) {
                throw new FileNotFoundException();
            }
        } finally {
            releaseSession(client);
        }
        return result;
    }

    public FtpsFileObject[] listFiles(FtpsFileObject fileObject) throws IOException {
        ReconnectingClient client = acquireSession();
        try {
            // Get the file listing.
            FTPFile[] listing = client.listFiles(getFilePath(fileObject));

            // Build a file object for each returned entry. "." and ".." are dropped so that
            // deleteRecursive never walks into the folder itself or its parent.
            List<FtpsFileObject> children = new ArrayList<FtpsFileObject>(listing.length);
            for (FTPFile current : listing) {
                if (current != null && !current.getName().equals(".") && !current.getName().equals("..")) {
                    try {
                        URI uri = resolveChildUri(fileObject.uri, current);
                        children.add(new FtpsFileObject(uri, current, this));
                    } catch (URISyntaxException e) {
                        // skip entries whose URI cannot be built
                    }
                }
            }

            return children.toArray(new FtpsFileObject[children.size()]);
        } finally {
            releaseSession(client);
        }
    }

    public OutputStream openOutputStream(FtpsFileObject fileObject, String path)
            throws IOException {
        ReconnectingClient client = acquireSession();
        try {
            // The two parts are joined with no separator added, so path must carry its own leading
            // "/" if one is needed.
            OutputStream os = client.storeFileStream(fileObject.getPath() + path);
            if (os == null) {
                // Unable to open the upload stream
                throw new IOException(client.getReplyString());
            }
            // Ownership of the client passes to the returned stream, which releases it on close.
            // Only the failure path below releases it directly.
            return new FtpsOutputStream(os, client);
        } catch (IOException e) {
            releaseSession(client);
            throw e;
        }
    }

    /**
     * @param fileObject folder to delete together with its contents
     */
    protected void deleteRecursive(FtpsFileObject fileObject) throws IOException {
        // Children are removed before the folder itself, because deleteEntry removes a folder with
        // removeDirectory() and expects it empty. Each step acquires and releases its own session, and recursion
        // goes as deep as the folder tree.
        FtpsFileObject[] fileObjects = listFiles(fileObject);
        for (FtpsFileObject child : fileObjects) {
            if (child.isFolder()) {
                deleteRecursive(child);
            } else {
                deleteEntry(child);
            }
        }
        deleteEntry(fileObject);
    }

    /**
     * @param fileObject file or empty folder to delete
     */
    protected void deleteEntry(FtpsFileObject fileObject) throws IOException {
        ReconnectingClient client = acquireSession();
        try {
            String filePath = fileObject.getPath();
            if (fileObject.isFolder()) {
                if (!client.removeDirectory(filePath)) {
                    throw new IOException(client.getReplyString());
                }
            } else {
                if (!client.deleteFile(filePath)) {
                    throw new IOException(client.getReplyString());
                }
            }
        } finally {
            releaseSession(client);
        }
        // This sits outside the finally block, so the change is announced only when the delete
        // succeeded.
        FileSystemRegistry.getFileSystem().setFlags(fileObject, 3);
    }

    public void renameTo(FtpsFileObject fileObject, String newName) throws IOException {
        try {
            URI uri = UriHelper.resolvePath(fileObject.getUri(), newName);
            renamePath(fileObject.getUri(), uri);
            // The object is relocated and announced only after the server rename succeeded. A bad
            // target name surfaces as IllegalArgumentException rather than IOException.
            fileObject.relocate(uri, newName);
            FileSystemRegistry.getFileSystem().setFlags(fileObject, 2);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Only the idle client is closed here. Clients still owned by open streams are not
        // reached.
        ReconnectingClient c = this.clientRef.getAndSet(null);
        if ((c != null) && (c.isConnected())) {
            try {
                c.logout();
            } finally {
                c.disconnect();
            }
        }
    }

    /**
     * Input stream that completes the transfer and releases the client on close.
     */
    private class FtpsInputStream extends FilterInputStream {
        private ReconnectingClient client;

        public FtpsInputStream(InputStream in, ReconnectingClient client) {
            super(in);
            this.client = client;
        }

        @Override
        public void close() throws IOException {
            // The wrapped data stream is closed before completePendingCommand() is checked. The
            // client is released even when it fails.
            super.close();
            try {
                if (!client.completePendingCommand()) {
                    throw new IOException(client.getReplyString());
                }
            } finally {
                releaseSession(this.client);
            }
        }
    }


    /**
     * Output stream that completes the transfer and releases the client on close.
     */
    private class FtpsOutputStream extends FilterOutputStream {
        private ReconnectingClient client;

        public FtpsOutputStream(OutputStream out, ReconnectingClient client) {
            super(out);
            this.client = client;
        }

        @Override
        public void close() throws IOException {
            // The upload stream is closed first so the transfer can finish before
            // completePendingCommand() is checked. The client is released whether or not that
            // check passes.
            try {
                super.close();
            } catch (IOException ex) {
                try {
                    this.client.disconnect();
                } catch (IOException ignored) {
                }
                throw ex;
            }
            try {
                if (!this.client.completePendingCommand()) {
                    throw new IOException(this.client.getReplyString());
                }
            } finally {
                releaseSession(this.client);
            }
        }
    }

    /**
     * Extended FTPSClient that reconnects and logins in on connection closed.
     */
    private static class ReconnectingClient extends FTPSClient {
        /**
         * Both fields stay 0 until the matching override runs, then hold 2, which reconnect checks
         * to replay them.
         */
        private int dataProtection = 0;
        private int fileType = 0;
        private String host;
        private int port;
        private String username;
        private String password;
        private SslSessionCache sessionCache;

        /**
         * Construct an ReconnectingClient with an implicit setting.
         *
         * @param implicit
         */
        public ReconnectingClient(boolean implicit) {
            super(implicit);
        }

        /**
         * Reconnects the connection
         */
        private void reconnect() throws IOException {
            // Reconnecting replays the stored connect and login steps. Protection and file type
            // are restored only if they were set to 2 before. It always ends with execPBSZ(0L) and
            // execPROT("P"), as login does.
            if (isConnected()) {
                disconnect();
            }

            setAutodetectUTF8(true);
            // super is called so the host, port and credentials stored by the overrides stay as
            // they were on the first connect.
            super.connect(host, port);
            if (!FTPReply.isPositiveCompletion(getReplyCode())) {
                throw new IOException(getReplyString());
            }
            if (!super.login(username, password)) {
                throw new IOException(getReplyString());
            }
            if (dataProtection == 2) {
                super.enterLocalPassiveMode();
            }
            if (fileType == 2) {
                super.setFileType(2);
            }
            execPBSZ(0L);
            execPROT("P");
        }

        /**
         * @param fileName      remote file to read
         * @param restartOffset offset to start reading from
         */
        public InputStream retrieveStream(String fileName, long restartOffset)
                throws IOException {
            // The restart offset is set before the first attempt and again for the retry after a
            // reconnect.
            super.setRestartOffset(restartOffset);
            InputStream result;
            try {
                result = super.retrieveFileStream(fileName);
            } catch (IOException e) {
                // Each wrapped operation is retried exactly once after a reconnect. A second
                // IOException propagates. A false or null result is returned as is and is not
                // retried.
                reconnect();
                super.setRestartOffset(restartOffset);
                result = super.retrieveFileStream(fileName);
            }
            return result;
        }

        // Remembers the mode so that it is restored after a reconnect.
        @Override
        public void enterLocalPassiveMode() {
            this.dataProtection = 2;
            super.enterLocalPassiveMode();
        }

        @Override
        public void connect(String hostname, int port) throws IOException {
            this.host = hostname;
            this.port = port;
            super.connect(hostname, port);
        }

        /**
         * The cache is built once, from the session of _socket_, which must be an SSLSocket or the
         * cast throws. That session is then stored under the host name and port of each new socket
         * passed in.
         */
        @Override
        protected void _prepareDataSocket_(Socket sock) {
            if (sessionCache == null) {
                sessionCache = new SslSessionCache(
                        ((SSLSocket) this._socket_).getSession());
            }
            sessionCache.cacheSession(sock.getInetAddress().getHostName(), sock.getPort());
        }

        @Override
        public boolean setFileType(int fileType) throws IOException {
            this.fileType = fileType;
            return super.setFileType(fileType);
        }

        @Override
        public boolean deleteFile(String pathname) throws IOException {
            boolean result;
            try {
                result = super.deleteFile(pathname);
            } catch (IOException e) {
                reconnect();
                result = super.deleteFile(pathname);
            }
            return result;
        }

        @Override
        public boolean login(String username, String password)
                throws IOException {
            this.username = username;
            this.password = password;
            return super.login(username, password);
        }

        @Override
        public boolean rename(String from, String to) throws IOException {
            boolean result;
            try {
                result = super.rename(from, to);
            } catch (IOException e) {
                reconnect();
                result = super.rename(from, to);
            }
            return result;
        }

        @Override
        public FTPFile[] listFiles(String pathname) throws IOException {
            FTPFile[] result;
            try {
                result = super.listFiles(pathname);
            } catch (IOException e) {
                reconnect();
                result = super.listFiles(pathname);
            }
            // The reply code is checked even when a listing came back, so a failed command
            // surfaces as an IOException instead of an empty array.
            if (!FTPReply.isPositiveCompletion(getReplyCode())) {
                throw new IOException(getReplyString());
            }
            return result;
        }

        @Override
        public boolean makeDirectory(String pathname) throws IOException {
            boolean result;
            try {
                result = super.makeDirectory(pathname);
            } catch (IOException e) {
                reconnect();
                result = super.makeDirectory(pathname);
            }
            return result;
        }

        @Override
        public boolean removeDirectory(String pathname) throws IOException {
            boolean result;
            try {
                result = super.removeDirectory(pathname);
            } catch (IOException e) {
                reconnect();
                result = super.removeDirectory(pathname);
            }
            return result;
        }

        @Override
        public OutputStream storeFileStream(String pathname) throws IOException {
            OutputStream result;
            try {
                result = super.storeFileStream(pathname);
            } catch (IOException e) {
                reconnect();
                result = super.storeFileStream(pathname);
            }
            return result;
        }

        /**
         * Registers the control connection's SSL session for other host/port pairs.
         */
        private static class SslSessionCache {
            private SSLSession session;
            private Object sessionMap;
            private Constructor hostAndPortCtor;
            private Method putMethod;
            private int state = 0;

            public SslSessionCache(SSLSession session) {
                this.session = session;
            }

            /**
             * Matches on simple name only and throws ClassNotFoundException if none is declared.
             */
            private Class findNestedClass(Class parent, String name)
                    throws ClassNotFoundException {
                for (Class c : parent.getDeclaredClasses()) {
                    if (c.getSimpleName().equals(name)) {
                        return c;
                    }
                }
                throw new ClassNotFoundException();
            }

            private void initReflection() throws ClassNotFoundException,
                    IllegalAccessException, NoSuchFieldException,
                    NoSuchMethodException {
                SSLSessionContext sessionContext = session.getSessionContext();
                Class sessionContextClass = sessionContext.getClass();

                // Get a reference to the HostAndPort class
                Class hostAndPortClass = findNestedClass(sessionContextClass,
                        "HostAndPort");
                hostAndPortCtor = hostAndPortClass.getDeclaredConstructor(
                        String.class, Integer.TYPE);
                hostAndPortCtor.setAccessible(true);

                // This depends on the private field layout of the runtime's session context class.
                // If the field or nested class is absent, initialisation throws and caching stays
                // off.
                Field samField = sessionContextClass
                        .getDeclaredField("sessionsByHostAndPort");
                samField.setAccessible(true);

                sessionMap = samField.get(sessionContext);
                putMethod = sessionMap.getClass().getDeclaredMethod("put",
                        Object.class, Object.class);
                putMethod.setAccessible(true);
            }

            public void cacheSession(String host, int port) {
                try {
                    // The state values are 0 (not yet tried), 2 (initialising, or initialisation
                    // threw) and 3 (ready). A failed initReflection leaves the state at 2, so
                    // reflection is never retried and every later call stores nothing.
                    if (state == 0) {
                        state = 2;
                        // Lazily initialize reflection
                        initReflection();
                        state = 3;
                    }
                    if (state == 3) {
                        // Store the session under the given host and port
                        synchronized (sessionMap) {
                            putMethod.invoke(sessionMap, hostAndPortCtor
                                    .newInstance(host, port), session);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
