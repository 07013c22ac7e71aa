/*
 * Represents either a zip archive in local storage or one entry inside it, as chosen by the URI
 * fragment. With no fragment it is the archive itself, handled mostly by the LocalFileObject
 * superclass; a fragment names an entry path that is read through zip4j. Entry headers are loaded
 * lazily from the archive when a call needs them, unless the object came from a listing, which
 * hands the header over. Listing turns the archive's flat header list into the direct children of
 * this path, adding placeholder folders for paths only implied by deeper entries.
 */
package com.brabevo.vfs.provider.zip;

import android.content.Intent;
import android.net.Uri;

import com.brabevo.vfs.BasicAuthActivity;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.provider.local.LocalFileObject;
import com.brabevo.vfs.task.TransferTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public class ZipEntryFile extends LocalFileObject {
	
	public static final String TAG28 = ZipEntryFile.class.getSimpleName();
	
	private String entryPath;
	private FileHeader entryHeader;
	private ZipFile archive;

	public ZipEntryFile(Uri uri) {
		
		super(URI.create(uri.toString()));
		// The path of fileUri names the archive file and is reused for every ZipFile opened later.
		this.fileUri = uri;
		entryPath = uri.getFragment();
	}

	private ZipEntryFile(Uri uri, FileHeader entryHeader) {
		// The fragment is set to the entry's full name, so entryPath equals the header's file name
		// and no archive read is needed later.
		this(uri.buildUpon().fragment(entryHeader.getFileName()).build());
		this.entryHeader = entryHeader;
	}

	private ZipEntryFile[] buildChildren(List<FileHeader> archiveFiles) {

		List<ZipEntryFile> localChilds = new ArrayList<ZipEntryFile>(archiveFiles.size());

		final int prefixLen;
		
		if (entryPath != null) {
			prefixLen = entryPath.length();
		} else {
			prefixLen = 0;			
		}
		
		Set<String> dirOnlies = new HashSet<String>();
		Set<String> dirs = new HashSet<String>();
		
		for (FileHeader archiveFile : archiveFiles) {
			String path = archiveFile.getFileName();
			
			// The length check excludes the entry for this folder itself.
			if (entryPath == null || path.length() > prefixLen && path.startsWith(entryPath)) {
				// Example with entryPath a/: a/x.txt has no '/' after the prefix and becomes a
				// file child. a/b/ ends at its '/' and becomes a folder child. a/c/d.txt only
				// records c/ as an implied folder.
				int pos = path.indexOf(47, prefixLen);
				if (pos == -1) {
					localChilds.add(new ZipEntryFile(fileUri, archiveFile));

				} else if (pos == path.length() - 1) {
					localChilds.add(new ZipEntryFile(fileUri, archiveFile));
					dirs.add(path.substring(prefixLen));

				} else {
					dirOnlies.add(path.substring(prefixLen, pos + 1));

				}
			}
		}

		// A folder with its own entry is listed once, with that entry.
		dirOnlies.removeAll(dirs);
		for (String path : dirOnlies) {
			// Placeholder headers have zero size and a zero DOS time field, so getLength and
			// getLastModified answer from them without opening the archive.
			FileHeader dummy = new FileHeader();
			if (entryPath == null) {
				dummy.setFileName(path);
			} else {
				dummy.setFileName(entryPath + path);
			}
			dummy.setLastModFileTime(0);
			dummy.setUncompressedSize(0L);
			localChilds.add(new ZipEntryFile(fileUri, dummy));
			
		}

		return localChilds.toArray(new ZipEntryFile[localChilds.size()]);
	}

	private long dosTimeToMillis(long dosTime) {
		Calendar cal = Calendar.getInstance();
		
		// The DOS time packs the year since 1980 in bits 25 to 31, month in 21 to 24, day in 16 to
		// 20, hour in 11 to 15, minute in 5 to 10, and seconds divided by two in 0 to 4.
		int year  = ((int) (dosTime >> 25) & 0x7F) + 1980;
		// Calendar months count from zero, hence the minus one.
		int month = ((int) (dosTime >> 21) & 0x0F) - 1;
		int day   = ((int) (dosTime >> 16) & 0x1F);
		
		int hour   = ((int) (dosTime >> 11) & 0x1F);
		int minute = ((int) (dosTime >>  5) & 0x3F);
		// Doubled because the field counts two-second steps: a stored 15 gives 30 seconds.
		int second = ((int) (dosTime      ) & 0x1F) << 1;
		
		cal.set(year, month, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, 0);
						
		return cal.getTimeInMillis();
	}

	private void openArchive() throws IOException {
		try {
			archive = new ZipFile(fileUri.getPath());
			// Sets both archive and entryHeader. An entry name the archive lacks raises
			// FileNotFoundException.
			entryHeader = archive.getFileHeader(entryPath);
			if (entryHeader == null) {
				throw new FileNotFoundException(entryPath);
			}

		} catch (net.lingala.zip4j.exception.ZipException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	@Override
	public FileObject resolveChild(String name) {

		return mkdir(name);
	}

	@Override
	public InputStream openInputStreamAt(long offset) throws IOException {
		
		InputStream  is;
		
		if (entryPath == null) {
			is = super.openInputStreamAt(offset);
			
		} else {
			if (entryHeader == null) {
				openArchive(); // open entryHeader !=null
			}

			// An encrypted entry with no password set raises IntentIOException carrying an intent
			// for BasicAuthActivity. setPassword supplies the password on the header before the
			// next attempt.
			if (entryHeader.isEncrypted() && entryHeader.getPassword() == null) {


				Intent intent = new Intent(((FileSystemManager) FileSystemRegistry.getFileSystem()).getContext(),	BasicAuthActivity.class);

				throw new IntentIOException("Access denied: Encrypted file", intent);

			}

			try {
				// Each stream opens its own ZipFile rather than using the archive field.
				ZipFile zipFile = new ZipFile(fileUri.getPath());
				ZipInputStream inputStream = zipFile.getInputStream(entryHeader);
								
				if (offset != 0) {
					inputStream.skip(offset);
				}
				
				is = inputStream;
				
			} catch (net.lingala.zip4j.exception.ZipException ex) {
				throw new IOException(ex.getMessage());				
			}
		}

		return is;		
	}

	
	/**
	 * Copies this entry's own bytes into the folder file.
	 */
	@Override
	public void copyFrom(FileObject file, TransferTask tt) throws IOException {
		copyFileTo(this, file, tt);
	}

	@Override
	public OutputStream createOutputStream(String name, long size) {
		throw new UnsupportedOperationException("ZipFile::openOutputStream");
	}
	
	@Override
	public OutputStream openWritableStream(boolean append)  {
		throw new UnsupportedOperationException("ZipFile::openOutputStream");
	}

	@Override
	public boolean exists() {
		return false;
	}
	 
	public void setPassword(char[] password) {
		// Requires entryHeader to be loaded already, for example by a listing or an earlier read.
		entryHeader.setPassword(password);
	}
	
	@Override
	public long getLength() throws IOException {
		if (entryPath != null && entryHeader == null) {
			openArchive();
		}

		return (entryHeader == null) ? super.getLength() : entryHeader.getUncompressedSize();
	}

		

	@Override
	public void rename(String newName) throws IOException {
		if (entryPath != null) {
			throw new UnsupportedOperationException("ZipFile::rename");
		}

		super.rename(newName);
	}
	
	@Override
	public OutputStream openOutputStream(String name) {
		throw new UnsupportedOperationException("ZipFile::openOutputStream");
	}
	
	@Override
	public FileObject[] getChildren() throws IOException {

		return listEntries();
		
	}

	@Override
	public String getName() {
		// Gives the last path component, so a/b/ gives b.
		return (entryPath == null) ? super.getName() : new File(entryPath).getName();
	}


	public LocalFileObject mkdir(String name) {

		throw new UnsupportedOperationException("ZipFile::mkdir");
	}

	@Override
	public boolean isFolder() {
		// Only entries whose path ends in '/' are folders; the archive itself reports false here.
		return (entryPath!= null) && entryPath.endsWith("/");
	}

	@Override
	public long getLastModified() throws IOException {
		if (entryPath != null && entryHeader == null) {
			openArchive();
		}

		return  (entryHeader == null) ? super.getLastModified() : dosTimeToMillis(entryHeader.getLastModFileTime());
	}


	@Override
	public void delete() throws IOException {
		if (entryPath == null) {
			super.delete();
			
		} else {			
			if (archive == null) {
				// The check is on archive, not on the header, so an entry from a listing still
				// opens the archive, which also reloads its header.
				openArchive(); // open entryHeader !=null
			}

			try {
				archive.removeFile(entryHeader);
				FileSystemRegistry.getFileSystem().setFlags(this, 3);
				
			} catch (net.lingala.zip4j.exception.ZipException ex) {
				throw new IOException(ex.getMessage());
			}

		}
	}
	
	@Override
	public InputStream openInputStream() throws IOException {

		return (entryPath == null) ? super.openInputStream() : openInputStreamAt(0);
	}

	public ZipEntryFile[] listEntries() throws IOException {

		ZipEntryFile[] files = null;


		// Entries ending in .zip are not listed as nested archives.
		if (entryPath != null && entryPath.endsWith(".zip")) {
			throw new UnsupportedOperationException("ZipFile::listFiles");
		}

		try {
			// Every call rereads all headers of the archive and filters them in buildChildren.
			files = buildChildren(new ZipFile(fileUri.getPath()).getFileHeaders());

		} catch (net.lingala.zip4j.exception.ZipException ex) {
			throw new IOException(ex.getMessage());
		} catch (Throwable ignored) {
		}

		return files;		
	}
	
}
