/*
 * Moves entries into a destination folder. When source and destination both use the drive scheme
 * under the same authority, the move is one PATCH that swaps the file's parent, so no content is
 * transferred. Every other combination runs the inherited transfer and then deletes the source.
 * After a server-side move, the old and new objects are marked through the file system registry.
 */
package com.brabevo.vfs.provider.drive;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveMover extends DriveFileTransfer {

	public DriveMover(URI[] files, URI dstFile) {
		super(files, dstFile);
	}

	private void createCopy(DriveFile file, DriveFile destParentFile)
			throws IOException {
		DriveAuthenticator connection = (DriveAuthenticator) file.getService()
				.getConnection();
		String urlStr = "https://www.googleapis.com/drive/v3/files/"
				+ file.getFileId() + "?removeParents=" + getParentId(file)
				+ "&addParents=" + destParentFile.getFileId();
		try {
			JSONObject json;
			json = connection.patchJson(urlStr, "");

			URI newUri = UriHelper.resolveUri(destParentFile.getUri(),
					json.getString("id"));
			DriveFile2 newFile = new DriveFile2(newUri, json);
			FileSystemRegistry.getFileSystem().setFlags(file, 3);
			FileSystemRegistry.getFileSystem().setFlags(newFile, 1);
		} catch (JSONException e2) {
			throw new IOException(e2);
		} catch (URISyntaxException e2) {
			throw new IOException(e2);
		}
	}

	private String getParentId(DriveFile file) {
		// Falls back to the Drive alias "root" when UriHelper finds no name for the parent URI.
		String parentId = UriHelper.getName(UriHelper.parentUri(file.getUri()));
		if (parentId == null)
			parentId = "root";
		return parentId;
	}

	@Override
	protected void syncEntry(FileObject fileObject, FileObject dstParent2,
			FileObject[] dstParent) throws IOException {
		URI trg = fileObject.getUri();
		URI dst = dstParent2.getUri();

		if (dst.getScheme().equals("drive")) {
			if (trg.getScheme().equals("drive")) {
				// file is on drive
				if (trg.getAuthority().equals(dst.getAuthority())) {
					// same account
					beginFile(fileObject);
					createCopy((DriveFile) fileObject, (DriveFile) dstParent2);
				} else {
					// The source is deleted only if super.syncEntry returns normally, so a failed
					// transfer leaves the original in place.
					super.syncEntry(fileObject, dstParent2, dstParent);
					fileObject.delete();
				}
			} else {
				super.syncEntry(fileObject, dstParent2, dstParent);
				fileObject.delete();
			}

		} else {
			super.syncEntry(fileObject, dstParent2, dstParent);
			fileObject.delete();
		}
	}
}
