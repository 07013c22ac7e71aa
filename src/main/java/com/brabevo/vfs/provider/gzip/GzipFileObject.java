/*
 * Gives a gzip-compressed view of another file object. Data written is compressed and stored under
 * the name plus ".gz", data read is decompressed, and names read back drop that suffix. Wrapping a
 * file object marks the URI with "w=s". An instance built from a URI alone resolves its delegate
 * lazily by removing "w=s" and "fs=s" from the query and resolving the rest through the registry.
 * Each method resolves the delegate first when it is missing, then forwards to it.
 */
package com.brabevo.vfs.provider.gzip;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipFileObject extends AbstractFileObject {

	private FileObject delegate;
	/**
	 * Controls whether openOutputStream, resolveChild and rename add ".gz" to the name.
	 */
	private boolean useGzip = true;

	public GzipFileObject(FileObject file) {
		super (URI.create(file.getUri() + "?w=s"));
		delegate = file;
	}

	public GzipFileObject(URI uri) {
		super(uri);
	}


	private FileObject resolveStripped(URI uri) {
		try {
			String queryString = uri.getQuery();
			StringBuilder params = new StringBuilder();
			// Example: the query "w=s&x=1&fs=s" becomes "x=1", with '&' inserted only between kept
			// parameters.
			for (String s : queryString.split("&")) {
				if (s.equals("w=s") || s.equals("fs=s")) continue;
				if (params.length() != 0) params.append('&');
				params.append(s);
			}
			queryString = params.toString();

			// Rebuilds the URI with the reduced query and no fragment.
			uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), queryString, null);
			return FileSystemRegistry.getFileSystem().resolve(uri);
		} catch (URISyntaxException e) {
			// The URISyntaxException is wrapped in an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public OutputStream openOutputStream(String itemName) throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		// Stored names carry ".gz"; getName strips it again when reading back.
		itemName = useGzip ? itemName + ".gz" : itemName;
		OutputStream fileOut = delegate.openOutputStream(itemName);
		return new GZIPOutputStream(fileOut);
	}

	@Override
	public FileObject[] getChildren() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		FileObject[] children = delegate.getChildren();
		FileObject[] gzip = new GzipFileObject[children.length];
		for (int i = 0; i <children.length; i++) {
			gzip[i] = new GzipFileObject(children[i]);
		}
		return gzip;
	}

	@Override
	public FileObject getChild(String name) throws IOException {
		FileObject child = null;
		// Lists the delegate again on every call and compares against names with the suffix
		// stripped, so a stored "log.gz" matches "log". It throws FileNotFoundException when
		// nothing matches.
		for (FileObject test : getChildren()) {
			if (test.getName().equals(name)) {
				child = test;
				break;
			}
		}
		if (child == null) throw new FileNotFoundException();
		return child;
	}

	@Override
	public String getName() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		String name = delegate.getName();
		return name.endsWith(".gz") ? name.substring(0, name.length() - ".gz".length()) : name;
	}

	@Override
	public boolean isFolder() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		return delegate.isFolder();
	}

	@Override
	public long getLastModified() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		return delegate.getLastModified();
	}

	@Override
	public void delete() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		delegate.delete();
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		InputStream fileInput = delegate.openInputStream();
		// The GZIPInputStream constructor reads the gzip header and throws IOException if the data
		// is not gzip. The raw stream is closed first so it is not left open.
		try {
			return new GZIPInputStream(fileInput);
		} catch (IOException e) {
			fileInput.close();
			throw e;
		}
	}

	@Override
	public long getSize() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		return delegate.getSize();
	}

	@Override
	public long getFileSize() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		return delegate.getFileSize();
	}

	@Override
	public FileObject resolveChild(String childName) throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		// The suffix is added so the delegate finds the stored name, and wrapping the child makes
		// its getName strip it again.
		childName = useGzip ? childName + ".gz" : childName;
		FileObject child = delegate.resolveChild(childName);
		return new GzipFileObject(child);
	}

	@Override
	public long getLength() throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		// Reports the length of the stored, compressed file, not the decompressed data.
		return delegate.getLength();
	}

	@Override
	public void rename(String childName) throws IOException {
		if (delegate == null) {
			delegate = resolveStripped(uri);
		}
		// The new name gets ".gz" so that it keeps the suffix that getName strips.
		childName = useGzip ? childName + ".gz" : childName;
		delegate.rename(childName);
	}

}
