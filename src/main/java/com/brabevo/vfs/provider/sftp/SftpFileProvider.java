/*
 * Maps file operations on SftpFileObject instances (list, child lookup, read, write, create
 * folder, rename, delete, stat, read link) to JSch SFTP calls against the host named in the URI.
 * One Session is created lazily and shared by all operations. At most one spare ChannelSftp is
 * kept in the channel field: openChannel takes that spare or opens a new channel, and release puts
 * a connected channel back, disconnecting the spare it replaces. Methods that return streams hand
 * their channel to a wrapper that releases it on close; the other methods release it in finally.
 * SftpException is rethrown as IOException carrying only its message, and create, rename and
 * delete report a numeric flag to the file system registry.
 */
package com.brabevo.vfs.provider.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public class SftpFileProvider implements FileHandle {

    private static final String TAG = SftpFileProvider.class.getSimpleName();

    /**
     * Base URI whose host, port and user info build the session; the paths used by each operation
     * come from each file's own URI.
     */
    private URI uri;
    private Session session;
    /**
     * Idle channel kept for reuse; openChannel clears the field when it takes the channel, and
     * release refills it.
     */
    private ChannelSftp channel;
    private Properties properties;
    /**
     * Password used when the URI user info has no colon; the first constructor reads it from the
     * "password" property, which may be absent and leave it null.
     */
    protected String password;

    public SftpFileProvider(URI uri, Properties properties) {
        this.uri = uri;
        this.properties = properties;
        this.password = properties.getProperty("password", null);
    }

    public SftpFileProvider(URI uri, Properties properties, String password) {
        this.uri = uri;
        this.properties = properties;
        this.password = password;
    }

    /**
     * URI.getPath returns the decoded path, so a URI path of /a%20b reaches the server as "/a b".
     */
    private String toPath(URI uri) {
        return uri.getPath();
    }

    /**
     * Directory entries get a trailing "/" before UriHelper resolves them against rootUri, so a
     * directory "docs" is resolved as "docs/" while a file "a.txt" is resolved as it is.
     */
    private URI entryUri(URI rootUri, ChannelSftp.LsEntry entry) throws URISyntaxException {
        final String filename = entry.getFilename();
        final String path = filename
                + (entry.getAttrs().isDir() ? "/" : "");

        return UriHelper.resolveUri(rootUri, path);
    }

    /**
     * Keeps the given channel as the spare only if it is still connected and open, disconnecting
     * any spare already held; a channel that is closed or disconnected is dropped here without a
     * disconnect call.
     */
    private synchronized void release(ChannelSftp channel) {
        if (channel.isConnected() && !channel.isClosed()) {
            if (this.channel != null)
                this.channel.disconnect();
            this.channel = channel;
        }
    }

    private void rename(URI src, URI dst) throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            channel.rename(toPath(src), toPath(dst));
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }
    }

    /**
     * Creates the session on first use and connects it if it is not connected. It then takes the
     * spare channel, clearing the field so no other caller gets it, or opens a new "sftp" channel,
     * and connects it if needed. The caller owns the returned channel until it passes it to
     * release. A JSchException becomes an IOException with the same message.
     */
    private synchronized ChannelSftp openChannel() throws IOException {
        try {
            if (session == null) {
                session = createSession();
            }

            if (!session.isConnected())
                session.connect();

            ChannelSftp channel;
            if (this.channel != null) {
                channel = this.channel;
                this.channel = null;
            } else {
                channel = (ChannelSftp) session.openChannel("sftp");
            }

            if (!channel.isConnected())
                channel.connect();
            return channel;
        } catch (JSchException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    private Session createSession() throws JSchException, IOException {
        final String host = uri.getHost();
        if (host == null)
            throw new IOException("No host");

        int port = uri.getPort();

        if (port == -1) {
            String strport = properties.getProperty("port");
            if (strport == null || strport.length() == 0) {
                port = 22;
            } else {
                port = Integer.parseInt(strport);
            }
        }

        String username = null;
        String password = null;

        // User info "bob:pw" gives user bob and password pw, while "bob" alone takes the password
        // field. Without user info both stay null and the check below throws.
        final String userinfo = uri.getUserInfo();
        if (userinfo != null) {
            final int colon = userinfo.indexOf(':');

            if (colon < 0) {
                username = userinfo;
            } else {
                username = userinfo.substring(0, colon);
            }

            if (colon < 0) {
                password = this.password;
            } else {
                password = userinfo.substring(colon + 1);
            }
        }

        if (username == null || password == null) {
            throw new IOException("username or password cannot be null");
        }

        // The session is only configured here; openChannel connects it.
        final Session session = new JSch().getSession(username, host, port);
        // disable StrictHostKeyChecking to avoid UnknownHostKey exception
        session.setConfig("StrictHostKeyChecking", "no");
        session.setPassword(password);
        return session;
    }

    /**
     * For a symlink, the link target is resolved against the link's own URI, so a relative target
     * is read relative to the link's directory and listings follow the link.
     */
    private String resolvePath(SftpFileObject file)
            throws IOException {
        URI uri = file.getUri();
        if (file.isSymlink())
            uri = uri.resolve(file.getLink());

        return toPath(uri);
    }

    public FileObject createFolder(SftpFileObject file, String name)
            throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            // The name gets a trailing slash so the resolved URI denotes a folder. mkdir then
            // receives that path with its last character, the slash, cut off.
            final String fixedName = (name.endsWith("/")) ? name : name + "/";
            final URI uri = UriHelper.resolveUri(file.getUri(), fixedName);
            // The returned object is built from the URI alone, without attributes read from the
            // server.
            file = new SftpFileObject(uri);
            channel.mkdir(toPath(uri).substring(0, toPath(uri).length() - 1));

            // Registry flag 1 is reported for a created folder; renameTo reports 2 and deleteFile
            // reports 3.
            FileSystemRegistry.getFileSystem().setFlags(file, 1);
            return file;
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }
    }

    /**
     * The channel stays with the returned stream and goes back to the pool when that stream is
     * closed; on failure it is released at once. startPos is passed to JSch get as the number of
     * bytes to skip.
     */
    public InputStream openInputStreamAt(SftpFileObject file, long startPos)
            throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            final InputStream in = channel.get(file.getPath(), null, startPos);
            return new SftpInputStream(in, channel);
        } catch (SftpException ex) {
            release(channel);
            throw new IOException(ex.getMessage());
        }
    }

    protected String getWorkingDirectory() throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            return channel.pwd();
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }
    }

    /**
     * Folders go through deleteTree, which empties them first.
     */
    public void delete(SftpFileObject file) throws IOException {
        if (file.isFolder())
            deleteTree(file);
        else
            deleteFile(file);
    }

    /**
     * Lists the resolved directory and matches the name exactly. Returns null when no entry
     * matches, or when the matching entry's URI cannot be built.
     */
    public SftpFileObject getChild(SftpFileObject file, String name) throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            final Vector<ChannelSftp.LsEntry> entries = channel.ls(resolvePath(file));
            for (ChannelSftp.LsEntry e : entries) {
                if (name.equals(e.getFilename())) {
                    try {
                        URI uri = entryUri(file.uri, e);
                        return new SftpFileObject(uri, e, this);
                    } catch (URISyntaxException ignore) {
                    }
                    break;
                }
            }
            return null;
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }
    }

    public SftpFileObject[] listFiles(SftpFileObject file) throws IOException {
        final ArrayList<SftpFileObject> files = new ArrayList<SftpFileObject>();
        final ChannelSftp channel = openChannel();
        try {
            final Vector<ChannelSftp.LsEntry> entries = channel.ls(resolvePath(file));
            for (ChannelSftp.LsEntry e : entries) {
                String name = e.getFilename();
                // Skips the self and parent entries that the server includes in the listing.
                if (name.equals(".") || name.equals(".."))
                    continue;

                try {
                    URI uri = entryUri(file.uri, e);
                    files.add(new SftpFileObject(uri, e, this));
                } catch (URISyntaxException ignore) {
                }
            }
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }

        return files.toArray(new SftpFileObject[files.size()]);
    }

    public InputStream openInputStream(SftpFileObject file) throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            final InputStream in = channel.get(file.getPath());
            return new SftpInputStream(in, channel);
        } catch (SftpException ex) {
            release(channel);
            throw new IOException(ex.getMessage());
        }
    }

    public OutputStream openOutputStream(SftpFileObject file, String name) throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            // The name is appended directly to the file's path, so that path must end with "/" for
            // the name to become a child, as in "/home/" + "a.txt".
            final OutputStream out = channel.put(file.getPath() + name);
            return new SftpOutputStream(out, channel);
        } catch (SftpException ex) {
            release(channel);
            throw new IOException(ex.getMessage());
        }
    }

    SftpATTRS getAttributes(SftpFileObject file)
            throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            return channel.stat(file.getPath());
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }
    }

    /**
     * The file's URI is updated only after the server rename succeeds. A URISyntaxException
     * surfaces as an IllegalArgumentException rather than an IOException.
     */
    public void renameTo(SftpFileObject file, String name) throws IOException {
        try {
            final URI uri = UriHelper.resolvePath(file.getUri(), name);
            rename(file.getUri(), uri);
            file.setUri(uri);

            FileSystemRegistry.getFileSystem().setFlags(file, 2);
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    String readLink(SftpFileObject file) throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            return channel.readlink(file.getPath());
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }
    }

    /**
     * Depth first: children are removed before the folder itself, because rmdir needs an empty
     * directory. Each removal opens and releases its own channel.
     */
    protected void deleteTree(SftpFileObject file) throws IOException {
        final SftpFileObject[] files = listFiles(file);
        for (SftpFileObject f : files) {
            if (f.isFolder())
                deleteTree(f);
            else
                deleteFile(f);
        }

        deleteFile(file);
    }

    /**
     * Uses rmdir for folders and rm for other files. Flag 3 is reported only when the removal did
     * not throw.
     */
    protected void deleteFile(SftpFileObject file) throws IOException {
        final ChannelSftp channel = openChannel();
        try {
            final String path = file.getPath();
            if (file.isFolder()) {
                channel.rmdir(path);
            } else {
                channel.rm(path);
            }
        } catch (SftpException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            release(channel);
        }

        FileSystemRegistry.getFileSystem().setFlags(file, 3);
    }

    /**
     * Ties a borrowed channel to the stream's lifetime: close closes the underlying stream first
     * and then releases the channel. If super.close throws, release is not reached.
     */
    private class SftpInputStream extends FilterInputStream {

        private ChannelSftp channel;

        public SftpInputStream(InputStream inputStream, ChannelSftp channel) {
            super(inputStream);
            this.channel = channel;
        }

        @Override
        public void close() throws IOException {
            super.close();
            release(channel);
        }

    }

    /**
     * Same pattern as SftpInputStream; FilterOutputStream.close flushes before closing, and only
     * then is the channel released.
     */
    private class SftpOutputStream extends FilterOutputStream {

        private ChannelSftp channel;

        public SftpOutputStream(OutputStream out, ChannelSftp channel) {
            super(out);
            this.channel = channel;
        }

        @Override
        public void close() throws IOException {
            super.close();
            release(channel);
        }
    }
}
