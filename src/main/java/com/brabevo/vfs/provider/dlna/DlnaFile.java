/*
 * Represents a DLNA container (a folder) or item (a file) in the virtual file system. An instance
 * is made either from a URI alone, which leaves the DIDL object null, or by a browse together with
 * its object. The name, the length and the folder test fetch a missing object through the
 * provider's refreshItem. When no provider was given, it is found through the file system registry
 * by URI, and listing and reading go through it.
 */
package com.brabevo.vfs.provider.dlna;

import android.net.Uri;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class DlnaFile extends AbstractFileObject {
	public static final String TAG20 = DlnaFile.class.toString();
	
	private DlnaProvider provider2;
	/**
	 * Null until it is given by the browse constructor, or by refreshItem through setItem.
	 */
	private DIDLObject item;

	public DlnaFile(Uri uri) {
		super(uri);
		this.uri = URI.create(uri.toString());
	}
	
	DlnaFile(Uri baseUri, DlnaProvider provider, DIDLObject item) {
		
		this.provider2 = provider;
		this.item = item;

		if (item instanceof Container) {
			fileUri = Uri.withAppendedPath(baseUri, item.getId() + "/");
		} else {
			fileUri = Uri.withAppendedPath(baseUri, item.getId());
		}
		
		uri = URI.create(fileUri.toString());
	}
	
	/**
	 * Looks the provider up once and caches it; the cast requires the registry to return a
	 * DlnaProvider for this URI.
	 */
	private DlnaProvider resolveProvider() {
		if (provider2 == null) {
			provider2 = (DlnaProvider) FileSystemRegistry.getFileSystem().openHandle(uri);
		}
		return provider2;
	}
	
	@Override
	public InputStream openInputStreamAt(long position) throws IOException {
		DlnaProvider provider = resolveProvider();
		return provider.openStream(this, position);
	}
	void setItem(DIDLObject item) {
		this.item = item;
	}
	
	@Override
	public boolean exists() {
		return false;
	}
	@Override
	public long getLength() throws IOException {
		// The size comes from the first resource. An object without a resource or a size has no length.
		if (item == null) {
			DlnaProvider provider = resolveProvider();
			provider.refreshItem(this);
		}
		Res res = item.getFirstResource();
		if (res != null && res.getSize() != null) {
			return res.getSize();
		} else {
			throw new UnsupportedOperationException("DlnaFile::length");
		}
	}
	@Override
	public FileObject[] getChildren() throws IOException {
		DlnaProvider provider = resolveProvider();
		FileObject[] a = provider.listChildren(this);
		return a;
	}
	@Override
	public FileObject getChild(String name) {
		return null;
	}

	@Override
	public String getName() throws IOException {
		if (item == null) {
			DlnaProvider provider = resolveProvider();
			provider.refreshItem(this);
		}
		String v = item.getTitle();
		if (item instanceof Item) {
			// Append the file extension of the resource to the title.
			String ext = item.getFirstResource().getValue();
			// The extension is taken from the last '.' after the last '/' of the resource value. For example,
			// ".../track.mp3" turns title "Track" into "Track.mp3".
			if (ext.lastIndexOf('.') > ext.lastIndexOf('/')) {
				v += ext.substring(ext.lastIndexOf('.'));
			}
		}
		return v;
	}

	@Override
	public boolean isFolder() throws IOException {
		if (item == null) {
			DlnaProvider provider = resolveProvider();
			provider.refreshItem(this);
		}
		return item instanceof Container;
	}

	@Override
	public boolean canExecute() {
		return false;
	}
	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public InputStream openInputStream() throws IOException {
		DlnaProvider provider = resolveProvider();
		return provider.openStream(this);
	}
	
	/**
	 * May return null until the object has been fetched; the provider's methods call refreshItem
	 * first.
	 */
	DIDLObject getItem() {
		return item;
	}
}
