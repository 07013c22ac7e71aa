/*
 * A DriveFile whose display URI is the Drive web view link, fetched through the provider on each
 * call, with the provider released even if the fetch fails.
 */
package com.brabevo.vfs.provider.drive;

import android.net.Uri;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

public class DriveFile2 extends DriveFile {

	public DriveFile2(URI uri) {
		super(uri);
	}

	DriveFile2(URI uri, JSONObject meta) {
		super(uri, null, meta);
	}

	@Override
	public Uri getNameUri() throws IOException {
		DriveProvider service = getService();
		try {
			return service.getViewUri(this);
		} finally {
			releaseService(service);
		}
	}
	
	private int level = 1;
}
