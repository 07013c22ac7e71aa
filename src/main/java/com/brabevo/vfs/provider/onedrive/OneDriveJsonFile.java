/*
 * Makes OneDriveFile's JSON-taking constructor public, so code outside this package can build an
 * item from metadata already in hand; getContentUri keeps the parent's view-link call.
 */
package com.brabevo.vfs.provider.onedrive;

import android.net.Uri;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

public class OneDriveJsonFile extends OneDriveFile {
    public OneDriveJsonFile(URI uri, JSONObject jsonObj) {
        super(uri, jsonObj);
    }

    @Override
    public Uri getContentUri() throws IOException {
        OneDriveProvider service = getApi();
        try {
            return service.createViewLink(this);
        } finally {
            release(service);
        }
    }
}
