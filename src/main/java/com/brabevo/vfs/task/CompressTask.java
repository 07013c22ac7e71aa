/*
 * Replaces each file under the sources with a gzip copy in the same folder and deletes the
 * original once the copy is complete. TransferTask does the walk, and transferFile handles each
 * file. The copy goes through copyStream, which reports progress and stops early on cancel. If the
 * task was cancelled, the partial archive is deleted and the source is kept. Folders are walked
 * first and then renamed with the same suffix.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.GZIPOutputStream;

public class CompressTask extends TransferTask {

	public CompressTask(URI[] sources) {
		this(sources, false);
	}

	public CompressTask(URI[] sources, boolean preserve) {
		super(sources, preserve);
	}

	private FileObject compressFile(FileObject source, FileObject parent) throws IOException {
		InputStream in = source.openInputStream();
		try {
			return writeGzip(in, source, parent);
		} finally {
			closeQuietly(in);
		}
	}

	private FileObject writeGzip(InputStream in, FileObject source, FileObject parent) throws IOException {
		// Written under a .part name, then given the final name.
		String target = source.getName() + ".gz";
		String targetPart = target + ".part";

		OutputStream out;
		if (preserve) {
			// With preserve set, the .part file is created with the source's created and modified
			// times.
			out = parent.openOutputStreamAt(targetPart, source.getCreatedTime(), source.getLastModified());
		} else {
			out = parent.openOutputStream(targetPart);
		}

		// The buffer sits under the gzip stream, so compressed output reaches the target in larger
		// writes.
		GZIPOutputStream gzipOut = new GZIPOutputStream(new BufferedOutputStream(out));
		try {
			copyStream(in, gzipOut);
			// Closing inside the try lets an error raised while finishing the gzip data reach the
			// caller. The finally block only matters on the failure path.
			gzipOut.close();
		} finally {
			closeQuietly(gzipOut);
		}

		FileObject targetFile;
		// When the provider exposes it, the written file is taken from the stream. Otherwise it is
		// looked up by its .part name.
		if (out instanceof FileObjectOutputStream) {
			targetFile = ((FileObjectOutputStream) out).getFileObject();
		} else {
			targetFile = parent.getChild(targetPart);
		}

		targetFile.rename(source.getName() + ".gz");
		return targetFile;
	}

	// Compresses the file into its own folder.
	private void compressEntry(FileObject source) throws IOException {
		URI parentUri = UriHelper.parentUri(source.getUri());
		FileObject parent = FileSystemRegistry.getFileSystem().resolve(parentUri);

		FileObject targetFile = compressFile(source, parent);
		// A cancel during copyStream leaves a truncated archive behind, which is removed here.
		if (isCancelled() && targetFile != null) {
			targetFile.delete();
		}
	}

	@Override
	protected void transferFile(FileObject source) throws IOException {
		beginFile(source);
		compressEntry(source);
		if (!isCancelled()) {
			source.delete();
		}
	}

	@Override
	protected void transferDirectory(FileObject directory) throws IOException {
		super.transferDirectory(directory);
		directory.rename(directory.getName() + ".gz");
	}
}
