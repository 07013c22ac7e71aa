/*
 * Streams each source file into a ".part" child of an EncryptedFileObject view of the source's own
 * folder, built with the task's password, renames that part to the source's name, and deletes the
 * source unless the task was cancelled. If it was cancelled, the new file is deleted instead.
 * Folders go through the inherited traversal first; the folder itself is then wrapped the same way
 * and renamed to its own name. Cancellation is checked only after a file's copy and rename have
 * finished.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.crypt.EncryptedFileObject;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.SecureRandom;

public class EncryptTask extends TransferTask {
	private char[] password;
	private SecureRandom random;
	private static final byte[] HEADER = { 0x53, 0x34, 0x30, 0x45, 0x46, 0x46, 0x31, 00 }; // S40EFF1

	public EncryptTask(URI[] sources, char[] password) {
		this(sources, password, false);
	}

	public EncryptTask(URI[] sources, char[] password, boolean preserve) {
		super(sources, preserve);
		this.password = password;
		this.random = new SecureRandom();
	}

	private FileObject writeToPart(InputStream in, FileObject child,
			FileObject folder) throws IOException {
		String filename = child.getName();
		String partfileName = filename + ".part";

		// The final name is taken only after the copy finishes and the stream is closed.
		OutputStream out = folder.openOutputStream(partfileName);
		try {
			copyStream(in, out);
			// Closed here so that an error raised while flushing on close reaches the caller; the
			// close in finally only covers the failure path.
			out.close();
		} finally {
			closeQuietly(out);
		}
		FileObject nf;
		// A stream that knows its file hands it back directly; otherwise the part file is looked
		// up by name in the same folder.
		if (out instanceof FileObjectOutputStream) {
			nf = ((FileObjectOutputStream) out).getFileObject();
		} else {
			nf = folder.getChild(partfileName);
		}

		// This moves the part file to the source's name.
		nf.rename(filename);
		return nf;
	}

	private FileObject encryptInto(FileObject child, FileObject folder)
			throws IOException {
		InputStream in = child.openInputStream();
		try {
			return writeToPart(in, child, folder);
		} finally {
			closeQuietly(in);
		}
	}

	private void dispatchEntry(FileObject child) throws IOException {
		FileObject folder = FileSystemRegistry.getFileSystem().resolve(UriHelper.parentUri(child.getUri()));
		FileObject encryptedFolder = new EncryptedFileObject(folder, password, true);
		FileObject nf = encryptInto(child, encryptedFolder);

		// We should delete newly created file if task was aborted
		if (isCancelled()) {
			if (nf != null) {
				nf.delete();
			}
		}
	}

	@Override
	protected void transferFile(FileObject child) throws IOException {
		beginFile(child);
		dispatchEntry(child);

		if (!isCancelled()) {
			child.delete();
		}
	}

	@Override
	protected void transferDirectory(FileObject folder) throws IOException {
		super.transferDirectory(folder);
		
		String folderName = folder.getName();
		FileObject parent = folder;
		FileObject encryptedFolder = new EncryptedFileObject(parent, password, true);
		encryptedFolder.rename(folderName);
	}

}
