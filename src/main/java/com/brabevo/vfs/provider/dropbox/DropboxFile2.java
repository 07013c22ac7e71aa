/*
 * Dropbox file whose metadata call returns a shared link for the file.
 */
package com.brabevo.vfs.provider.dropbox;

import android.net.Uri;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

public class DropboxFile2 extends DropboxFile {
	public DropboxFile2(Uri uri) {
		super(uri);
	}

	DropboxFile2(Uri uri, JSONObject info) {
		super(uri, info);
	}

	DropboxFile2(URI uri, JSONObject info) {
		super(uri, info);
	}

	public Uri fetchMetadata() throws IOException {
		DropboxClient tokenProvider = getClient();
		// The client is released in finally, even when getSharedLink throws.
		try {
			return tokenProvider.getSharedLink(this);
		} finally {
			releaseClient(tokenProvider);
		}
	}
}
