/*
 * Base supplier: getUri here always returns null, and subclasses may override it.
 */
package com.brabevo.vfs;

import android.net.Uri;

import java.io.IOException;

public class UriSupplier {

    public Uri getUri() throws IOException {
        return null;
    }
}
