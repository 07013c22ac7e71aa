/*
 * Represents a file or folder by its URI and forwards reading, writing, listing, renaming,
 * deleting and child lookup to the StorageOps returned by getProvider. The base getProvider throws
 * UnsupportedOperationException, so every delegating method fails until a subclass supplies a
 * provider. Several metadata queries, such as isFolder, exists and getLength, throw
 * unconditionally. Name, path and content type come from the URI alone, without touching storage.
 */
package com.brabevo.vfs.util;

import android.net.Uri;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.task.TransferTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class BaseFile extends AbstractFileObject {
	public static final String TAG11 = BaseFile.class.getSimpleName();

	/**
	 * Held as given; getPath, getName, toUri and getContentType are all derived from it.
	 */
	protected URI uri;

	public BaseFile(URI uri) {
		this.uri = uri;
	}

	@Override
	public OutputStream createOutputStream(String name, long length) {
		return null;
	}

	@Override
	public InputStream openInputStreamAt(long p) {
		// FileCopier.writeContent calls this with the destination's length, so that only the tail
		// is copied when appending.
		return getProvider().openInputStreamAt(this, p);
	}

	@Override
	public long getFileSize() {
		return getProvider().getFreeSpace();
	}

	@Override
	public OutputStream openOutputStreamAt(String partfileName, long time, long time1) {
		OutputStream o = getProvider().openOutputStream(this, partfileName);
		return o;
	}

	@Override
	public void truncate(long index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFolder() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Subclasses must override this. The delegating methods call it on every use and keep no
	 * reference to the result.
	 */
	protected StorageOps getProvider() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getLength() {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream openInputStream() {
		return getProvider().openInputStream(this);
	}

	@Override
	public void refresh() {
	}

	@Override
	public long getSize() {
		return getProvider().getTotalSpace();
	}

	// HELPERS

	@Override
	public void rename(String filename) {
		getProvider().rename(this, filename);
	}
	
	@Override
	public OutputStream openOutputStream(String filename) {
		return getProvider().openOutputStream(this, filename);
	}

	public BaseFile createFile(String path, long time, long time1) {
		BaseFile child = getProvider().createFile(this, path, -1, -1);
		return child;
	}

	@Override
	public FileObject[] getChildren() throws IOException {
		return getProvider().list(this);
	}
	
	@Override
	public FileObject getChild(String name) {
		// Same lookup as getChildByName and resolveChild: the provider resolves the name against
		// this folder.
		FileObject file = resolvePath(name);
		return file;
	}

	public BaseFile getChildByName(String name) {
		BaseFile file = getProvider().resolveChild(this, name);
		return file;
	}

	public BaseFile resolvePath(String path) {
		BaseFile file2 = getProvider().resolveChild(this, path);
		return file2;
	}

	@Override
	public long getLastModified() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canExecute() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isWritable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getPath() {
		return this.uri.getPath();
	}

	@Override
	public boolean isHidden() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean exists() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getCreatedTime() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete() {
		getProvider().delete(this);
	}

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public boolean isSymlink() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLink() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri toUri() {
		// Converts the java.net.URI to Android's Uri through its string form, so the encoding
		// already in the URI is kept.
		return Uri.parse(uri.toString());
	}

	@Override
	public String getContentType() {
		// The MIME type comes from the name's extension only; for example, "Photo.JPG" looks up
		// "jpg". A name without a dot gives an empty string.
		return UriUtils.getMimeType(this.getName());
	}

	@Override
	public FileObject resolveRelative(FileObject file) {
		return null;
	}

	@Override
	public FileObject resolveChild(String name) {
		return getChildByName(name);
	}

	@Override
	public FileObject resolveChildRange(String path, long p, long length) {
		return createFile(path, p, length);
	}

	@Override
	public byte[] getHash() {
		return null;
	}

	@Override
	public String getName() {
		// Uses the last path segment and ignores one trailing slash, so "/a/b/" gives "b".
		return UriUtils.getName(uri.getPath());
	}

	@Override
	public void copyFrom(FileObject file, TransferTask tProcessable) {
	}

	@Override
	public OutputStream openWritableStream(boolean lockShared) {
		return null;
	}

}
