/*
 * Lets an FtpFileObject be built from an Android Uri or a java.net.URI.
 */
package com.brabevo.vfs.provider.ftp;

import android.net.Uri;

import java.net.URI;

public class FtpFileObject2 extends FtpFileObject {
    public FtpFileObject2(Uri uri) {
        super(URI.create(uri.toString()));
    }

    public FtpFileObject2(URI uri) {
        super(uri);
    }
}
