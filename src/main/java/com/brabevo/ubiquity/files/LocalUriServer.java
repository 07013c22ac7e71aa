/*
 * Serves a filesystem URI to other apps over a local http URL on port 8080, using one shared
 * FileServer created on first use. If the server can't be obtained, the URI is returned as a
 * content URI instead.
 */
package com.brabevo.ubiquity.files;

import android.net.Uri;

import com.brabevo.content.FileProvider;
import com.brabevo.service.FileServer;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

public class LocalUriServer {
	private static FileServer server;

	public static Uri toLocalUri(Uri uri, String contentType) {
		// Without the server (port 8080 taken), the file is handed on as a content URI instead.
		if (getServer() == null)
			return FileProvider.toContentUri(uri);
		// The name UUID is derived from the full URI, so one URI maps to the same path each time,
		// and the last segment keeps the file name visible.
		String filename = "/" + UUID.nameUUIDFromBytes(uri.toString().getBytes()).toString() + "/" + uri.getLastPathSegment();
		Uri localUri = new Uri.Builder().scheme("http").encodedAuthority("localhost:8080").path(filename).build();

		getServer().setFile(filename, FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString())), contentType);

		return localUri;
	}

	private static FileServer getServer() {
		if (server == null)
			try {
				server = FileServer.getInstance(8080);
			} catch (IOException e) {
				e.printStackTrace();
			}
		return server;
	}
}
