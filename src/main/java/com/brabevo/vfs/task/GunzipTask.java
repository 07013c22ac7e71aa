/*
 * Decompresses each gzip source into a sibling file named by the inherited stripExtension, writing
 * through a ".part" file that is renamed once complete. The source is then deleted, unless the
 * task was cancelled, in which case the new file is deleted instead. With preserve set, the output
 * is opened with the source's creation and modification times. Folders are walked by the inherited
 * traversal before a trailing ".gz" is dropped from the folder's own name.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

public class GunzipTask extends TransferTask {

	public GunzipTask(URI[] sources) {
		this(sources, false);
	}

	public GunzipTask(URI[] sources, boolean preserve) {
		super(sources, preserve);
	}

	private FileObject writeDecompressed(InputStream in, FileObject child,
			FileObject folder) throws IOException {
		String unGzipFileName = stripExtension(child.getName());
		String partfileName = unGzipFileName + ".part";

		OutputStream out; 
		if (preserve) {
			out = folder.openOutputStreamAt(partfileName, child.getCreatedTime(),
					child.getLastModified());
		} else {
			out = folder.openOutputStream(partfileName);
		}
		try {
			copyStream(in, out);
			out.close();
		} finally {
			closeQuietly(out);
		}
		FileObject nf;
		if (out instanceof FileObjectOutputStream) {
			nf = ((FileObjectOutputStream) out).getFileObject();
		} else {
			nf = folder.getChild(partfileName);
		}
		
		nf.rename(unGzipFileName);
		return nf;
	}

	private FileObject decompressInto(FileObject child, FileObject folder)
			throws IOException {
		InputStream in = child.openInputStream();
		GZIPInputStream gzipIn;
		try {
			// The GZIPInputStream constructor reads the gzip header at once, so a file that is not
			// gzip fails here. The raw stream is closed by hand because nothing wraps it yet.
			gzipIn = new GZIPInputStream(new BufferedInputStream(in));
		} catch (IOException e) {
			closeQuietly(in);
			throw e;
		}
		
		try {
			return writeDecompressed(gzipIn, child, folder);
		} finally {
			// Closing the gzip stream also closes the buffered and raw streams beneath it.
			closeQuietly(gzipIn);
		}
	}

	private void dispatchEntry(FileObject child) throws IOException {
		FileObject folder = FileSystemRegistry.getFileSystem().resolve(
				UriHelper.parentUri(child.getUri()));
		FileObject nf = decompressInto(child, folder);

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
		if (folderName.endsWith(".gz")) {
			// For example "logs.gz" becomes "logs"; names without the suffix are left as they are.
			folderName = folderName.substring(0, folderName.length() - 3);
			folder.rename(folderName);
		}
	}

}
