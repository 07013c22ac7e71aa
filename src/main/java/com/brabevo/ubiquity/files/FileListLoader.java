/*
 * Loads the children of the directory named by the "data" argument on a background thread and
 * hands them to the loader framework as FileEntry lists. The last list is cached in entries and
 * delivered again on restart, and a new load runs only when nothing is cached or a content change
 * is pending. While started, the loader listens for filesystem events on the URI. Each event sets
 * refreshRequested, so the next load refreshes the directory before listing it. Failures are kept
 * in loadError rather than thrown, and the returned list may then be empty.
 */
package com.brabevo.ubiquity.files;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.brabevo.events.ProgressCallbacks.ChangeListener;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.UbiquityFileSystemManager;
import com.brabevo.vfs.provider.crypt.EncryptedFileObject;
import com.brabevo.vfs.provider.cache.CacheFileObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class FileListLoader extends AsyncTaskLoader implements ChangeListener {
	public static final String TAG = FileListLoader.class.getSimpleName();
	private Uri uri;
	private String mimeType;
	private List<FileEntry> entries = null;
	private Exception loadError;
	private boolean refreshRequested;
	private ChangeListener changeListener;

	public FileListLoader(Context context, Bundle args) {
		super(context);
		uri = args.getParcelable("data");
		mimeType =  args.getString("type");
		refreshRequested = args.getBoolean("refresh", false);
	}

	/**
	 * 
	 * @param f A file contained within the list.
	 * @param type an intent mime type used for filtering, or null
	 * @return false only for a directory filter that the file does not match
	 */
	private boolean matchesFilter(FileObject f, String type) {

		if (type != null && !type.equals("*/*")) {
			if (type.equals("vnd.smart40.file/directory")) {

				try {
					return f.isFolder();
				}
				catch (IOException ex) {
					return false;
				}
				
			}
		}

		return true;
	}

	public Exception getError() {
		return loadError;
	}

	@Override
	public void onChange(final Object source, int eventType, final Object payload) {
		onContentChanged();
	}

	public void publishEntries(List<FileEntry> entries) {
		if (isReset())
			return;

		this.entries = entries;

		if (isStarted())
			super.deliverResult(entries);
	}

	public List<FileEntry> loadEntries() {
		List<FileEntry> list = new ArrayList<FileEntry>();
		try {
			FileObject ubiquityFile =
				((UbiquityFileSystemManager) FileSystemRegistry.getFileSystem()).resolve(URI.create(uri.toString()));
			if (!(ubiquityFile instanceof EncryptedFileObject))
				ubiquityFile = new CacheFileObject(ubiquityFile);
			
			// A failed refresh is recorded, but listing goes on with whatever the object returns.
			// The flag is cleared either way, so later loads skip the refresh until the next
			// change.
			if (refreshRequested) {
				try{
					ubiquityFile.refresh();
				}
				catch(Exception ex){
	
					ex.printStackTrace();
					this.loadError = ex;
				}
				refreshRequested = false;
			}

			FileObject[] files = ubiquityFile.getChildren();
			if (files == null)
				throw new IOException("listFiles returned no data");

			for (FileObject f : files) {
				// A child whose check or conversion throws IOException is skipped, so one bad
				// child does not fail the whole list.
				try {
					if (matchesFilter(f, mimeType))
						list.add(FileEntry.fromFile(f));
				} catch (IOException ex) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.loadError = ex;
		}
		return list;
	}

	@Override
	public void deliverResult(Object data) {
		publishEntries((List<FileEntry>) data);
	}

	@Override
	public List<FileEntry> loadInBackground() {
		return loadEntries();
	}

	@Override
	public void onContentChanged() {
		// The flag is set before super, so the load that super starts while the loader is started
		// already sees it.
		refreshRequested = true;
		super.onContentChanged();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		this.entries = null;
		if (changeListener != null) {
			((FileSystemManager) FileSystemRegistry.getFileSystem()).unregisterEventListener(changeListener);
			changeListener = null;
		}

	}

	@Override
	protected void onStartLoading() {
		loadError = null;
		if (entries != null) {
			publishEntries(entries);
		}

		// takeContentChanged also clears the pending-change flag, so a change that arrived while
		// the loader was stopped causes a reload here.
		if (takeContentChanged() || entries == null) {
			forceLoad();
		}
		
		if (changeListener == null){
			changeListener = this;
			((FileSystemManager) FileSystemRegistry.getFileSystem()).registerEventListener(uri, false, changeListener);

		}

	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

}
