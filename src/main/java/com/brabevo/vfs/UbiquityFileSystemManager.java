/*
 * Extends FileSystemManager with layers chosen from the URI's query string and with further
 * schemes. resolveFile looks at the w or fs parameter for encryption or compression wrappers, a
 * uri or u parameter for a union view, then app-specific schemes, and otherwise defers to the base
 * createFileObject. Encrypted objects receive a static key set through setKey, with a fallback
 * when none is set. Provider creation adds file, drive and dlna backends ahead of the base
 * schemes.
 */
package com.brabevo.vfs;

import android.content.Context;
import android.net.Uri;

import com.brabevo.vfs.provider.cache.CacheFileProvider;
import com.brabevo.vfs.provider.crypt.EncryptedFileObject;
import com.brabevo.vfs.provider.dlna.DlnaFile;
import com.brabevo.vfs.provider.dlna.DlnaProvider;
import com.brabevo.vfs.provider.drive.DriveAuthenticator;
import com.brabevo.vfs.provider.drive.DriveProvider;
import com.brabevo.vfs.provider.gzip.GzipFileObject;
import com.brabevo.vfs.provider.media.MediaStoreProvider;
import com.brabevo.vfs.provider.bluetooth.ObexConnection2;
import com.brabevo.vfs.provider.union.UnionFile;
import com.brabevo.vfs.util.UriHelper;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class UbiquityFileSystemManager extends FileSystemManager {


    /**
     * Shared by all instances; setKey stores the caller's array reference, so later changes to
     * that array show here.
     */
    private static char[] key;
    private static final char[] DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER".toCharArray();

    public UbiquityFileSystemManager(Context context) {
        super(context);
    }

    public static void setKey(char[] keyIn) {
        key = keyIn;
    }

    /**
     * When both w and fs are present, w wins, and only the first value of a repeated parameter is
     * read. With check false the w, fs and uri parameters are ignored, but u still selects
     * UnionFile. The resolved-file cache is reached only in the default branch.
     */
    public FileObject resolveFile(URI uri, boolean check) {
        FileObject file = null;
            {
                String cipher = null;
                Map<String, List<String>> query = UriHelper.parseQuery(uri);
                if (query.containsKey("w")) {
                    cipher = query.get("w").get(0);
                } else if (query.containsKey("fs")) {
                    cipher = query.get("fs").get(0);
                }

                // c and crypt both choose encryption and s chooses compression; other values fall
                // through to the union and scheme checks.
                if (check && cipher != null && (cipher.equals("c") || cipher.equals("crypt"))) {
                    file = new EncryptedFileObject(uri);
                } else if (check && cipher != null && cipher.equals("s")) {
                    file = new GzipFileObject(uri);
                } else if (( (check && query.containsKey("uri")) || query.containsKey("u"))) {
                    file = new UnionFile(uri);
                } else {
                    // A URI without a scheme makes this switch throw NullPointerException.
                    switch (uri.getScheme()) {
                        case "obex":
                            file = new ObexConnection2(uri);
                            break;
                        // root and android share one handler.
                        case "root":
                        case "android":
                            file = new com.brabevo.ubiquity.e.a.roots.StandardRoots(Uri.parse(uri.toString()));
                            break;
                        case "dlna":
                            file = new DlnaFile(Uri.parse(uri.toString()));
                            break;
                        case "bookmarks":
                            file = new com.brabevo.ubiquity.e.a.bookmarks.BookmarksDirectory(uri);
                            break;
                        case "recent":
                            file = new com.brabevo.ubiquity.e.a.recent.RecentFilesDirectory(uri);
                            break;
                        default:
                            file = super.createFileObject(uri);
                    }
                }
                // A null or empty key is replaced by the fallback, which is written back to the
                // static field, so later calls reuse it until setKey runs again.
                if (file instanceof EncryptedFileObject) {
                    if (key == null || key.length == 0) {
                        key = DEFAULT_KEY;
                    }
                    ((EncryptedFileObject) file).setPassword(key);
                }
            }

        return file;
    }

    /**
     * Resolution here always enables the query-based layers; resolveDirectory is not overridden
     * and still goes straight to the base createFileObject.
     */
    @Override
    public FileObject resolve(URI uri) {
        return resolveFile(uri, true);
    }

    /**
     * file URIs get a MediaStoreProvider instead of the base null, drive is built as in the base,
     * and other schemes defer to the base switch.
     */
    @Override
    protected Object createProvider(URI uri) {
        Object impl = null;
        switch (uri.getScheme()) {
            case "file":
                impl = new MediaStoreProvider(context);
                break;
            case "drive":
                impl = new DriveProvider(new DriveAuthenticator(uri.getAuthority()));
                break;
            case "dlna":
                impl = new DlnaProvider(uri);
                break;
            default:
                impl = super.createProvider(uri);
                break;
        }
        return impl;
    }

    /**
     * A new CacheFileProvider is built on each call and kept out of providerCache.
     */
    public CacheFileProvider getCacheProvider(URI uri) {
        CacheFileProvider props;
        props = new CacheFileProvider(context, uri.getScheme(),uri.getAuthority());
        return props;
    }
}
