/*
 * Carries out provider operations for local files (listing, creating folders, opening streams,
 * renaming and deleting) by casting each FileObject to LocalFileObject and acting on its
 * java.io.File. Changes are reported to the registry through setFlags, which receives 1 after a
 * folder is created, 2 after a rename and 3 after each deleted file or folder. scanFile hands
 * audio, image and video files to the Android media scanner.
 */
package com.brabevo.vfs.provider.local;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.brabevo.vfs.AbstractFileProvider;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;
import com.brabevo.vfs.util.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class LocalFileSystem extends AbstractFileProvider {
	private final static String tag = LocalFileSystem.class.getSimpleName();
	/**
	 * When set, deleteFile2 logs each deletion.
	 */
	public static boolean debug = false;
	
	/**
	 * Adds the file to the media store.
	 */
	private void scanMedia(String path, String type) {
		MediaScannerConnection.scanFile(((FileSystemManager)FileSystemRegistry.getFileSystem()).getContext(),
				new String[] { path }, new String[] { type }, null);
	}

	/**
	 * Returns true only when the part of the mime string before the first slash is video, image or
	 * audio: image/png gives true, while text/plain or a string with no slash gives false.
	 */
	private boolean isMediaType(String mime) {
		int i = mime.indexOf('/');
		if (i != -1) {
			switch (mime.substring(0, i)) {
			case "video":
			case "image":
			case "audio":
				return true;
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Works depth-first, deleting every child before the folder itself, since File.delete cannot
	 * remove a non-empty directory.
	 */
	private void deleteRecursive(FileObject entry)
			throws IOException {
		for (FileObject child : listChildren(entry)) {
			if (child.isFolder()) {
				deleteRecursive(child);
			} else {
				deleteFile2(child);
			}
		}
		deleteFile2(entry);
	}

	@Override
	public long getFreeSpace(FileObject src) {
		return ((LocalFileObject) src).file.getFreeSpace();
	}

	@Override
	public InputStream openInputStream(FileObject entry, long offset)
			throws IOException {
		File file = ((LocalFileObject) entry).file;
		FileInputStream is = new FileInputStream(file);
		try {
			if (offset != 0) {
				// A skip shorter than offset throws, and the catch closes the stream before
				// rethrowing.
				if (is.skip(offset) != offset) {
					throw new IOException("Unable to skip " + offset + " bytes");
				}
			}
		} catch (IOException e) {
			is.close();
			throw e;
		}
		return is;
	}

	public void scanFile(String fileName) {
		// Names with no known mime type, or with a non-media type, are ignored.
		String mime = UriUtils.getMimeType(fileName);
		if (mime != null) {
			if (isMediaType(mime)) {
				scanMedia(fileName, mime);
			}
		}
	}

	@Override
	public long getTotalSpace(FileObject fo) {
		return ((LocalFileObject) fo).file.getTotalSpace();
	}

	@Override
	public FileObject createFolder(FileObject src, String name)
			throws IOException {
		File directory = new File(((LocalFileObject) src).file, name);
		// mkdir creates only the last path element and fails if it already exists or its parent is
		// missing; both cases throw.
		if (!directory.mkdir()) {
			throw new IOException("Unable to create directory");
		}
		// The slash is appended after mkdir, so the directory on disk is created from the name as
		// given.
		if(!name.endsWith("/")) {
			name += '/';
		}
		LocalFileObject child = new LocalFileObject(this,
				(LocalFileObject) src, name, directory);

		FileSystemRegistry.getFileSystem().setFlags(child, 1);
		return child;
	}

	@Override
	public FileObject lookupChild(FileObject parent, String name)
			throws IOException {
		File child = new File(((LocalFileObject) parent).file, name);
		// A missing name is not an error here: it is created as a folder, and createFolder throws
		// if that fails.
		if (child.exists()) {
			return new LocalFileObject(child.toURI());
		}
		return createFolder(parent, name);
	}

	@Override
	public void deleteFile(FileObject entry) throws IOException {
		if (entry.isFolder()) {
			deleteRecursive(entry);
		} else {
			deleteFile2(entry);
		}
	}

	@Override
	public void rename(FileObject entry, String newName) throws IOException {
		try {
			// newName is resolved against the entry's own URI; if renameTo fails, the object keeps
			// its old location.
			URI newUri = UriHelper.resolvePath(entry.getUri(), newName);
			File newFile = new File(newUri.getPath());
			if (!((LocalFileObject) entry).file.renameTo(newFile)) {
				throw new IOException("Unable to rename file");
			}
			((LocalFileObject) entry).relocate(newUri, newFile);
			FileSystemRegistry.getFileSystem().setFlags(entry, 2);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public OutputStream openOutputStream(FileObject lp, String name) {
		return new LocalFileOutputStream((LocalFileObject) lp, name);
	}
	
	@Override
	public FileObject[] listChildren(FileObject src) throws IOException {
		File file = ((LocalFileObject) src).file;
		if (!file.isDirectory()) {
			throw new IOException("File is not a directory");
		}
		if(!file.canRead()) {
			throw new IOException("Access denied");
		}
		File[] files = file.listFiles();
		FileObject[] list = null;
		if (files != null) {
			list = new FileObject[files.length];
			for (int i = 0; i < list.length; i++) {
				list[i] = new LocalFileObject(files[i].toURI());
			}
		}
		// listFiles returns null on an I/O error, and that case becomes IOException after the
		// directory and read checks have passed.
		if (files == null) {
			throw new IOException("Unable to listFiles files");
		}
		return list;
	}

	/**
	 * Deletes one file or empty folder and reports it; a failed delete throws before setFlags is
	 * called.
	 */
	protected void deleteFile2(FileObject entry) throws IOException  {
		if(debug) Log.d(tag,"delete("+entry.toUri()+")");
		if(!((LocalFileObject)entry).file.delete()) {
			throw new IOException("Unable to delete file");
		}
		FileSystemRegistry.getFileSystem().setFlags(entry, 3);
	}
}
