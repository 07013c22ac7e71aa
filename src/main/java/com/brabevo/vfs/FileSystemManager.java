/*
 * Turns URIs into FileObject instances and backend provider objects chosen by URI scheme, and
 * routes file change events to listeners registered against a URI. createFileObject first checks
 * an optional cache of resolved files, then builds a scheme-specific object, opening .zip and .jar
 * paths as archives. Providers are shared per scheme-and-authority root through weak references,
 * so a collected provider is rebuilt on the next request; settings for ftp, sftp and ftps come
 * from the stored account password and user data. setFlags offers each event to every registered
 * entry, which compares scheme, authority and path before calling its listener.
 */
package com.brabevo.vfs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.provider.drive.DriveAuthenticator;
import com.brabevo.vfs.provider.drive.DriveFile2;
import com.brabevo.vfs.provider.drive.DriveProvider;
import com.brabevo.vfs.provider.dropbox.DropboxClient;
import com.brabevo.vfs.provider.dropbox.DropboxFile2;
import com.brabevo.vfs.provider.dropbox.DropboxTokenProvider;
import com.brabevo.vfs.provider.ftp.FtpFileObject2;
import com.brabevo.vfs.provider.ftp.FtpFileProvider;
import com.brabevo.vfs.provider.ftps.FtpsFileObject;
import com.brabevo.vfs.provider.ftps.FtpsFileSystem;
import com.brabevo.vfs.provider.local.LocalFileObject;
import com.brabevo.vfs.provider.onedrive.OneDriveFile;
import com.brabevo.vfs.provider.onedrive.OneDriveProvider;
import com.brabevo.vfs.provider.onedrive.OneDriveTokenProvider;
import com.brabevo.vfs.provider.sftp.SftpFileObject;
import com.brabevo.vfs.provider.sftp.SftpFileProvider;
import com.brabevo.vfs.provider.smb.SmbFileObject;
import com.brabevo.vfs.provider.zip.ZipEntryFile;
import com.brabevo.vfs.util.UriUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FileSystemManager implements FileSystem {
    private static final String TAG = FileSystemManager.class.getSimpleName();
    /**
     * When true, matching and resolution log under TAG; public and mutable, so it can be switched
     * at runtime.
     */
    public static boolean DEBUG = false;

    protected Context context;
    /**
     * Created lazily by cacheFile and null until then; createFileObject checks for null before
     * using it.
     */
    private Map<URI, FileObject> resolvedFiles;

    private List<FileListenerEntry> listeners;
    /**
     * Weak references let a provider be collected once nothing else holds it; keys are the root
     * URIs built in getCachedProvider.
     */
    private Map<URI, WeakReference<Object>> providerCache = new HashMap<>();
    /**
     * Governs whether file paths ending in .zip or .jar open as archives; nothing here changes it.
     */
    private static boolean archiveSupport = true;

    public FileSystemManager(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Registration record pairing a listener with the scheme, authority and path of the URI it
     * watches.
     */
    private class FileListenerEntry {
        private String scheme;
        private String authority, path;

        private List<String> pathSegments;
        private com.brabevo.events.ProgressCallbacks.ChangeListener listener;
        private boolean recursive;

        public FileListenerEntry(Uri uri, boolean recursive, com.brabevo.events.ProgressCallbacks.ChangeListener l) {
            this.scheme = uri.getScheme();
            this.authority = uri.getAuthority();
            this.path = uri.getPath();
            this.pathSegments = uri.getPathSegments();
            this.recursive = recursive;
            this.listener = l;
        }

        /**
         * True only when UriUtils.getParentPath of the child's path equals the watched path
         * exactly, so it compares against a single parent rather than walking every ancestor.
         */
        private boolean isDescendant(URI child) {
            if (DEBUG) {
                Log.d(TAG, "isChild(" + child + ")");
            }
            String name = child.getPath();
            String parent = UriUtils.getParentPath(name);
            return parent.equals(this.path);
        }

        /**
         * Checks run in order: a scheme mismatch rejects; events 8 or 9 match outright for an
         * entry with no authority and path "/"; then authorities must agree, a null entry
         * authority accepting only files with a null or empty one; last, the path must equal the
         * watched path or have it as parent. The listener is called only on a match.
         */
        void notifyIfMatches2(FileObject fileObject, Object sender, int event) {
            boolean match = false;
            if (DEBUG)
                Log.d(TAG, "notifyIfMatches(" + fileObject.toUri() + "," + sender + "," + event + ")");
            URI uriUtil = fileObject.getUri();
            if (!scheme.equals(uriUtil.getScheme())) {
                if (DEBUG) {
                    Log.d(TAG, "scheme does not match");
                }
                return;
            } else if ((event == 8 || event == 9) && (authority == null || authority.length() == 0) && this.path.equals("/") ) {
                match = true;
            } else if (authority == null && (uriUtil.getAuthority() != null && uriUtil.getAuthority().length() != 0)) {
                if (DEBUG) {
                    Log.d(TAG, "authority does not match");
                }
                return;
            } else if (authority != null && (!authority.equals(uriUtil.getAuthority()))) {
                if (DEBUG) {
                    Log.d(TAG, "authority does not match");
                }
                return;
            } else if (this.path.equals(uriUtil.getPath())) {
                if (DEBUG) {
                    Log.d(TAG, "path matches");
                }
                match = true;
            } else if (isDescendant(uriUtil)) {
                if (DEBUG) {
                    Log.d(TAG, "parent matches");
                }
                match = true;
            } else {
                if (DEBUG) {
                    Log.d(TAG, "no match");
                }
            }
            if (match) {
                listener.onChange(sender, event, fileObject);
            }
        }
    }

    /**
     * No duplicate check is made, so registering one listener twice delivers each matching event
     * twice.
     */
    public void registerEventListener(Uri uri, boolean recursive, com.brabevo.events.ProgressCallbacks.ChangeListener l) {
        if (DEBUG) Log.d(TAG, "registerEventListener " + this + " " + listeners);
        listeners.add(new FileListenerEntry(uri, recursive, l));
    }

    /**
     * Removes only the first entry holding this same instance; breaking right after remove stops
     * the for-each before it would throw ConcurrentModificationException.
     */
    public void unregisterEventListener(com.brabevo.events.ProgressCallbacks.ChangeListener l) {
        if (DEBUG) Log.d(TAG, "unregisterEventListener " + this + " " + listeners);
        for (FileListenerEntry e : listeners) {
            if (e.listener == l) {
                listeners.remove(e);
                break;
            }
        }
    }

    /**
     * Later createFileObject calls with an equal URI return this same instance; nothing here
     * removes entries.
     */
    public void cacheFile(FileObject fileObject) {
        if (resolvedFiles == null) {
            resolvedFiles = new HashMap<>();
        }
        resolvedFiles.put(fileObject.getUri(), fileObject);
    }

    /**
     * Every entry sees the event in registration order, with this manager as sender.
     */
    @Override
    public void setFlags(FileObject fileObject, int events) {
        for (FileListenerEntry entry : listeners) {
            entry.notifyIfMatches2(fileObject, this, events);
        }
    }

    @Override
    public FileObject resolve(URI uri) {
        if (DEBUG) {
            Log.d(TAG, "resolveFile " + uri);
        }
        return createFileObject(uri);
    }

    /**
     * Identical to the base resolve; subclasses that override resolve but not this method bypass
     * their extra handling here.
     */
    @Override
    public FileObject resolveDirectory(URI uri) {
        FileObject fileObject = createFileObject(uri);
        return fileObject;
    }

    /**
     * On an IOException from getCachedProvider the trace is printed and null returned; schemes
     * createProvider does not know also give null.
     */
    @Override
    public FileHandle openHandle(URI uri) {
        FileHandle provider = null;
        Object impl = null;
        try {
            impl = getCachedProvider(uri);
            provider = (FileHandle) impl;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return provider;
    }

    /**
     * Schemes not listed, including file and smb, give null.
     */
    protected Object createProvider(URI uri) {
        Object impl = null;
        switch (uri.getScheme()) {
            case "ftp":
                impl = new FtpFileProvider(uri, buildConnectionProperties(uri));
                break;
            case "sftp":
                impl = new SftpFileProvider(uri, buildConnectionProperties(uri));
                break;
            case "ftps":
                impl = new FtpsFileSystem(uri, buildConnectionProperties(uri));
                break;
            case "drive":
                impl = new DriveProvider(new DriveAuthenticator(uri.getAuthority()));
                break;
            case "onedrive":
                impl = new OneDriveProvider(new OneDriveTokenProvider(uri.getAuthority()));
                break;
            case "dropbox":
                impl = new DropboxClient(new DropboxTokenProvider(uri.getAuthority()));
                break;
        }
        return impl;
    }

    public Object getCachedProvider(URI uri) throws IOException {
        try {
            URI rootUri = new URI(uri.getScheme(), uri.getAuthority(), "/", null, null);
            Object impl = null;
            if (providerCache.containsKey(rootUri)) {
                impl = providerCache.get(rootUri).get();
            }
            if (impl == null) {
                impl = createProvider(uri);
                providerCache.put(rootUri, new WeakReference<>(impl));
            }
            return impl;
        } catch (URISyntaxException e) {
            // Only the message survives; the URISyntaxException is not attached as cause.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The account is looked up by the raw, still-escaped authority and the scheme. The password
     * goes in first, then every user-data entry is copied under its own key, so a user-data key
     * named password replaces the stored one.
     */
    private Properties buildConnectionProperties(URI uri) {
        Properties props = new Properties();
        Account2 confirmedAccount = new Account2(uri.getRawAuthority(), uri.getScheme());
        AccountDb manager = AccountDb.getInstance(context);
        String password = manager.getPassword(confirmedAccount);
        if (password != null) {
            props.put("password", password);
        }
        Bundle userData = manager.getUserData(confirmedAccount);
        if (userData != null) {
            for (String key : userData.keySet()) {
                props.put(key, userData.get(key));
            }
        }
        return props;
    }

    /**
     * The android Uri is parsed from the same string for backends that take that form.
     */
    public FileObject createFileObject(URI uri) {
        FileObject fileObject = null;
        Uri fileUri = Uri.parse(uri.toString());
        // A cache hit skips all scheme handling.
        if (resolvedFiles != null && resolvedFiles.containsKey(uri)) {
            fileObject = resolvedFiles.get(uri);
        } else {
            // Unknown schemes leave the switch with null, and a URI without a scheme makes the
            // switch throw NullPointerException.
            switch (uri.getScheme()) {
                case "file":
                    // The suffix test is case-sensitive, and break leaves the switch so the
                    // LocalFileObject line is skipped; NAME.ZIP opens as a plain local file.
                    if (archiveSupport) {
                        String name = fileUri.getLastPathSegment();
                        if (name != null) {
                            if (name.endsWith(".jar")) {
                                fileObject = new ZipEntryFile(fileUri);
                                break;
                            } else if (name.endsWith(".zip")) {
                                fileObject = new ZipEntryFile(fileUri);
                                break;
                            }
                        }
                    }
                    fileObject = new LocalFileObject(uri);
                    break;
                case "smb":
                    fileObject = new SmbFileObject(fileUri);
                    break;
                case "ftp":
                    fileObject = new FtpFileObject2(fileUri);
                    break;
                case "ftps":
                    fileObject = new FtpsFileObject(uri);
                    break;
                case "sftp":
                    fileObject = new SftpFileObject(uri);
                    break;
                case "drive":
                    fileObject = new DriveFile2(uri);
                    break;
                case "dropbox":
                    fileObject = new DropboxFile2(fileUri);
                    break;
                case "onedrive":
                    fileObject = new OneDriveFile(uri);
                    break;
            }
        }
        return fileObject;
    }


}
