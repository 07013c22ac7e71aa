/*
 * Writes a new local file under a parent directory and opens the underlying FileOutputStream only
 * on the first write, flush or close. On close it sets the file's modification time when one was
 * given, then reports the written entry to the registry through setFlags. Closing without any
 * write still creates an empty file.
 */
package com.brabevo.vfs.provider.local;

import android.util.Log;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LocalFileOutputStream extends FileObjectOutputStream {
	private final static String tag = LocalFileOutputStream.class
			.getSimpleName();

	/**
	 * The value -1 means keep whatever time the file system sets.
	 */
	private long modifiedTime;
	private OutputStream stream;
	private LocalFileObject parent;
	private String name;
	/**
	 * Null until the file is opened; getFileObject returns it.
	 */
	protected LocalFileObject entry;

	public LocalFileOutputStream(LocalFileObject parent, String name) {
		this(parent, name, -1, -1);
	}

	public LocalFileOutputStream(LocalFileObject parent,
			String name, long offset, long modificationTime) {
		this.name = name;
		this.parent = parent;
		this.modifiedTime = modificationTime;
	}

	@Override
	public FileObject getFileObject() {
		return entry;
	}

	private OutputStream openFileStream() throws FileNotFoundException {
		// FileOutputStream replaces any existing file with this name, and entry points at the new
		// path from here on.
		File file = new File(parent.file, name);
		entry = new LocalFileObject(file.toURI());
		return new FileOutputStream(file);
	}

	@Override
	public void close() throws IOException {
		if (stream == null) {
			stream = openFileStream();

		}
		if(stream!=null)stream.close();
		if (entry != null) {
			if (modifiedTime != -1) {
				try {
					// A failure to set the time is only logged; the file has already been written
					// and closed.
					entry.truncate(modifiedTime);
				} catch (IOException e) {
					Log.w(tag, "setLastModified failed (android issue 18624?)");
				}
			}
			FileSystemRegistry.getFileSystem().setFlags(entry, 1);
		}
	}

	@Override
	public void flush() throws IOException {
		if (stream == null) {
			stream = openFileStream();

		}
		stream.flush();
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (stream == null) {
			stream = openFileStream();

		}
		stream.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if (stream == null) {
			stream = openFileStream();

		}
		stream.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (stream == null) {
			stream = openFileStream();

		}
		stream.write(buffer, offset, count);
	}
}
