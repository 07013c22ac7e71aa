/*
 * Represents one path on the local disk: it answers attribute queries directly from a java.io.File
 * and hands child lookup to its LocalFileSystem provider. LocalFileSystem.rename moves it to a new
 * location through relocate, and LocalFileOutputStream creates instances for the files it writes.
 */
package com.brabevo.vfs.provider.local;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.task.TransferTask;
import com.brabevo.vfs.util.UriHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class LocalFileObject extends AbstractFileObject {
	public File file;
	private String displayName;
	private boolean hidden;

	/**
	 * Builds the URI by resolving name against the parent's URI and binds the object to the given
	 * provider; a bad URI becomes IllegalArgumentException.
	 */
	LocalFileObject(LocalFileSystem fs, LocalFileObject parent, String name,
			File file) {
		super();
		try {
			uri = UriHelper.resolveUri(parent.getUri(), name);
			this.file = file;
			this.provider = fs;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A non-null decoded replaces the file name returned by getName, and hidden is ORed with the
	 * file's own hidden flag.
	 */
	public LocalFileObject(File file, String decoded, boolean hidden) {
		this(file.toURI());
		this.file = file;
		this.displayName = decoded;
		this.hidden = hidden;
	}

	/**
	 * Each object built this way gets its own new LocalFileSystem, and its File path comes from
	 * the URI's decoded path.
	 */
	public LocalFileObject(java.net.URI uri) {
		super();
		this.uri = uri;
		provider = new LocalFileSystem();
		file = new File(this.uri.getPath());
	}

	@Override
	@Deprecated
	public void copyFrom(FileObject file, TransferTask tt)
			throws IOException {
		file.resolveRelative(this);
	}

	/**
	 * Points this object at its new location after a rename.
	 */
	void relocate(URI uri, File file) {
		// LocalFileSystem.rename calls this after renameTo succeeds, keeping uri and file in step.
		this.uri = uri;
		this.file = file;
	}

	@Override
	public long getLength() throws IOException {
		return file.length();
	}

	@Override
	public OutputStream openOutputStreamAt(String name, long offset, long modificationTime) {
		return new LocalFileOutputStream(this, name, offset, modificationTime);
	}
	
	@Override
	public void truncate(long modificationTime) throws IOException {
		// Only sets the last-modified time and leaves the length alone; a false return from the
		// platform becomes IOException.
		if (!file.setLastModified(modificationTime)) {
			throw new IOException();
		}
	}

	@Override
	public FileObject getChild(String name) throws IOException {
		// The provider's lookupChild creates a folder when no entry with this name exists.
		return provider.lookupChild(this, name);
	}

	@Override
	public String getName() {
		return displayName != null ? displayName : file.getName();
	}

	@Override
	public boolean isFolder() {
		return file.isDirectory();
	}

	@Override
	public long getLastModified() throws IOException {
		return file.lastModified();
	}

	@Override
	public boolean canExecute() {
		return file.canExecute();
	}

	@Override
	public boolean isWritable() {
		// A file that does not exist reports as not writable.
		return file.exists() ? file.canWrite() : false;
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public boolean isHidden() {
		return hidden || file.isHidden();
	}

	@Override
	public long getCreatedTime() {
		return file.lastModified();
	}
}
