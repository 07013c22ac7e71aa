/*
 * Supplies a thumbnail URI for a OneDrive item by reading "thumbnails"[0].small.url from the
 * item's JSON. An item without a "thumbnails" field gives null, and a malformed structure becomes
 * an IOException.
 */
package com.brabevo.vfs.provider.onedrive;

import android.net.Uri;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.UriSupplier;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveThumbnail extends UriSupplier {
    private OneDriveFile item;

    /**
     * The cast requires an OneDriveFile; any other FileObject throws ClassCastException here.
     */
    public OneDriveThumbnail(FileObject item) {
        this.item= (OneDriveFile)item;
    }

    @Override
    public Uri getUri() throws IOException {
        Uri uri= null;
        JSONObject object= item.getItemJson();
        if(object.has("thumbnails")) {
            try {
                uri= Uri.parse(object.getJSONArray("thumbnails").getJSONObject(0).getJSONObject("small").getString("url"));
            }
            catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
        return uri;
    }

}
