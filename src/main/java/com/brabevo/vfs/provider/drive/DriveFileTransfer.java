/*
 * Overrides only SyncTask's per-file copy. When sameServer holds for the source and the target
 * folder, both are cast to DriveFile, and the provider's connection copies the item by id into the
 * folder under the source's name. The id in the response becomes the last segment of the copy's
 * URI, and the response JSON becomes the copy's data.
 */
package com.brabevo.vfs.provider.drive;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.task.SyncTask;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncTask that copies entries into Drive. A file on the same Drive account is copied server-side;
 * everything else is streamed by the superclass.
 */
public class DriveFileTransfer extends SyncTask {

	public DriveFileTransfer(URI[] sources, URI target) {
		super(sources, target);
	}

	@Override
	protected FileObject copyFile(FileObject source, FileObject parent) throws IOException {
		if (!sameServer(source, parent)) {
			return super.copyFile(source, parent);
		}
		DriveFile file = (DriveFile) source;
		DriveFile folder = (DriveFile) parent;
		DriveProvider service = folder.getService();
		try {
			JSONObject json = ((DriveAuthenticator) service.getConnection()).copyFile(file.getFileId(), folder.getFileId(), file.getName());
			DriveFile2 copy = new DriveFile2(UriHelper.resolveUri(folder.getUri(), json.getString("id")), json);
			FileSystemRegistry.getFileSystem().setFlags(copy, 1);
			return copy;
		} catch (JSONException | URISyntaxException e) {
			// JSON and URI errors reach the caller as IOException, the only checked error copyFile
			// declares.
			throw new IOException(e);
		} finally {
			folder.releaseService(service);
		}
	}
}
