/*
 * Represents one Drive item by a URI whose last segment is the item id, with "root" when there is
 * none. Metadata is fetched once through DriveProvider.fetchMetadata and then served from meta for
 * name, size, MIME type and times. Every other operation borrows a DriveProvider through
 * getService, delegates to it, and hands it to releaseService in a finally block. Instances from
 * the package constructor carry their provider and metadata, while those from a bare URI open a
 * handle through FileSystemRegistry on each call.
 */
package com.brabevo.vfs.provider.drive;

import android.net.Uri;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * File object for a Drive item. The URI path is a chain of item ids; the metadata is fetched on
 * first need and cached in meta.
 */
public class DriveFile extends AbstractFileObject {

	/**
	 * Null for instances from the public constructor; getService then opens a handle every time.
	 */
	private DriveProvider service;

	private JSONObject meta;

	public DriveFile(URI uri) {
		super(uri);
	}

	DriveFile(URI uri, DriveProvider service, JSONObject meta) {
		super(uri);
		this.service = service;
		this.meta = meta;
	}

	/**
	 * The last segment of the URI is the item id; the account root has none and is "root".
	 */
	public String getFileId() {
		String id = UriHelper.getName(uri);
		return id == null ? "root" : id;
	}

	public JSONObject getMetadata() throws IOException {
		// Once meta is set it is reused, so later changes on the server are not seen by this
		// object.
		if (meta == null) {
			DriveProvider service = getService();
			try {
				meta = service.fetchMetadata(this);
			} finally {
				releaseService(service);
			}
		}
		return meta;
	}

	public String getMimeType() throws IOException {
		return getMetadata().optString("mimeType");
	}

	DriveProvider getService() {
		if (service != null)
			return service;
		// The cast assumes the registry maps this URI to a DriveProvider.
		return (DriveProvider) FileSystemRegistry.getFileSystem().openHandle(uri);
	}

	/**
	 * Counterpart to getService, called once per borrowed provider in each finally. It has no
	 * body, so no provider is closed here.
	 */
	void releaseService(DriveProvider service) {
	}

	public Uri getNameUri() throws IOException {
		DriveProvider service = getService();
		try {
			return service.getViewUri(this);
		} finally {
			releaseService(service);
		}
	}

	private long parseTime(String key) throws IOException {
		try {
			// a format of its own: DATE_FORMAT is shared by every thread and SimpleDateFormat is not thread-safe
			SimpleDateFormat format = new SimpleDateFormat(((SimpleDateFormat) DriveProvider.DATE_FORMAT).toPattern(), Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A missing key gives optString's empty string, which parse rejects; the
			// ParseException then leaves as an IOException.
			return format.parse(getMetadata().optString(key)).getTime();
		} catch (ParseException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public FileObject[] getChildren() throws IOException {
		DriveProvider service = getService();
		try {
			return service.listChildren(this);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public FileObject resolveChild(String name) throws IOException {
		DriveProvider service = getService();
		try {
			return service.createFolder(this, name);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public FileObject resolveChildRange(String name, long created, long modified) throws IOException {
		DriveProvider service = getService();
		try {
			return service.createFolder(this, name, created, modified);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// Reading the whole file is the same as reading from offset 0.
		return openInputStreamAt(0);
	}

	@Override
	public InputStream openInputStreamAt(long offset) throws IOException {
		DriveProvider service = getService();
		try {
			return service.openInputStream(this, offset);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public OutputStream openOutputStream(String name) throws IOException {
		// A length of -1 passes no known length.
		return createOutputStream(name, -1);
	}

	@Override
	public OutputStream createOutputStream(String name, long length) {
		DriveProvider service = getService();
		try {
			return service.createOutputStream(this, name);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public OutputStream openOutputStreamAt(String name, long created, long modified) throws IOException {
		DriveProvider service = getService();
		try {
			return service.openOutputStream(this, name, created, modified);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public void rename(String newName) throws IOException {
		DriveProvider service = getService();
		try {
			service.rename(this, newName);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public void delete() throws IOException {
		DriveProvider service = getService();
		try {
			service.deleteFile(this);
		} finally {
			releaseService(service);
		}
	}

	@Override
	public long getSize() throws IOException {
		DriveProvider service = getService();
		try {
			return service.getFreeSpace();
		} finally {
			releaseService(service);
		}
	}

	@Override
	public long getFileSize() throws IOException {
		DriveProvider service = getService();
		try {
			return service.getStorageLimit();
		} finally {
			releaseService(service);
		}
	}

	@Override
	public String getName() throws IOException {
		return getMetadata().optString("name");
	}

	@Override
	public long getLength() throws IOException {
		// optLong yields 0 when the metadata has no size.
		return getMetadata().optLong("size");
	}

	@Override
	public long getLastModified() throws IOException {
		return parseTime("modifiedTime");
	}

	@Override
	public long getCreatedTime() throws IOException {
		return parseTime("createdTime");
	}

	@Override
	public boolean isFolder() throws IOException {
		// Only Drive's folder MIME type counts as a folder; a missing mimeType is "" and gives
		// false.
		return getMimeType().equals("application/vnd.google-apps.folder");
	}
}
