/*
 * Captures a snapshot of one FileObject's name, URI, type, size, times and flags as plain public
 * fields for list display. fromFile reads each optional attribute in its own try, so a filesystem
 * that throws UnsupportedOperationException for one attribute still yields an entry with a default
 * for it: -1 for size and time, false for the flags, null for the link. Entries compare and hash
 * by uriString alone.
 */
package com.brabevo.ubiquity.files;

import android.net.Uri;

import com.brabevo.vfs.FileObject;

import java.io.IOException;

public class FileEntry {
	public String name;
    public String uriString;
	public boolean directory;
	public long size;
	public long lastModified;
	public String mimeType;
	public String link;
	public boolean executable;
	public boolean hidden;
	public FileObject file;
	
	private FileEntry() {
	}

	public FileEntry(String name, boolean directory, String uriString) {
		this.name = name;
		this.directory = directory;
        this.uriString = uriString;
	}
	
	public static FileEntry fromFile(FileObject f) throws IOException{
		FileEntry e = new FileEntry();
		e.name = f.getName();
		e.mimeType = f.getContentType();
		try {
			e.size = f.getLength();
		} catch (UnsupportedOperationException ex) {
			e.size = -1;
		}

		try {
			e.lastModified = f.getLastModified();
		} catch (UnsupportedOperationException ex) {
			e.lastModified = -1;
		}

		try {
			e.directory = f.isFolder();
		} catch (UnsupportedOperationException ex) {
			e.directory = false;
		}

		try {
			e.executable = f.canExecute();
		} catch (UnsupportedOperationException ex) {
			e.executable = false;
		}

		try {
			e.hidden = f.isHidden();
		} catch (UnsupportedOperationException ex) {
			e.hidden = false;
		}

		try {
			if (f.isSymlink())
				e.link = f.getLink();
		} catch (UnsupportedOperationException ex) {

			e.link = null;
		}

		if (!e.directory)
			e.mimeType = f.getContentType();
		e.uriString = f.getUri().toString();
		e.file = f;
		
		return e;
		
		
	}
	
	public String getName() {
		return name;
	}

	public Uri getUri() {
		return Uri.parse(uriString);
	}


	@Override
	public boolean equals(Object o) {
		// uriString must be non-null here and in hashCode; two entries with the same URI are equal
		// even when their other fields differ.
		return (o instanceof FileEntry && uriString.equals(((FileEntry) o).uriString));
	}
	
	@Override
	public int hashCode() {
		return uriString.hashCode();
	}

}
