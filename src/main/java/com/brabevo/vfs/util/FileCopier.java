/*
 * Copies a file or folder tree into a destination folder. visit2 sends folders to visitDirectory2
 * and files to visitFile, and copyFolder recurses through visit2 for each child. Sources meet
 * existing destination entries by exact name, checked against a listing taken once per folder. The
 * CopyCallback settles clashes and errors. The optional CopyFilter can skip entries and stop a
 * byte loop early, and it is told after each entry, visited or not.
 */
package com.brabevo.vfs.util;

import android.util.Log;

import com.brabevo.vfs.FileObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

	public static final String TAG = FileCopier.class.getSimpleName();

	private CopyCallback errorHandler;
	private CopyFilter filter;
	private boolean cancelled = false;

	public interface CopyCallback {
		boolean onError(FileObject src, Exception e);
		boolean shouldCopy(FileObject file);
		int resolveConflict(FileObject file, FileObject src);
	}

	public interface CopyFilter {
		void afterVisit(FileObject file);
		boolean shouldVisit(FileObject file);
		boolean shouldContinue(FileObject src, long bytesWritten);
	}

	public FileCopier(CopyCallback errorHandler, CopyFilter filter) {
		this.errorHandler = errorHandler;
		this.filter = filter;
	}

	private FileObject findMatch(FileObject[] children, FileObject target) throws IOException {
		String name = target.getName();
		for (FileObject child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	private void copyFile(FileObject src, FileObject dstFolder, FileObject dstChild, long p) throws IOException {
		OutputStream dstStream;
		// Three cases. With no destination file, a new one is written. With offset 0, the old file
		// is deleted and a fresh one is written. Any other offset opens the existing file for
		// writing, so content is appended after its current end.
		if (dstChild == null) {
			dstStream = dstFolder.createOutputStream(src.getName(), src.getLength());
		} else if (p == 0) {
			dstChild.delete();
			dstStream = dstFolder.createOutputStream(src.getName(), src.getLength());
		} else {
			dstStream = dstChild.openWritableStream(true);
		}
		try {
			writeContent(src, dstStream, p);
			
			if (cancelled) {
				src.delete();
			}
		} finally {
			dstStream.close();
		}
	}

	private void visit2(FileObject child, FileObject dstFolder, FileObject[] dstChildren) throws IOException {
		Log.d(TAG, "visit(" + child.toUri() + "," + dstFolder.toUri() + ")");
		if (child.isFolder()) {
			visitDirectory2(child, dstFolder, dstChildren);
		} else {
			visitFile(child, dstFolder, dstChildren);
		}
	}

	private void transferLoop(FileObject src, InputStream inputStream, OutputStream outputStream, long p) throws IOException {
		// Default buffer size for a BufferedInputStream, but you can choose
		// what you want
		byte[] buffer = new byte[8192];
		// p counts bytes written including the starting offset, so shouldContinue sees the running
		// position. For example, appending to a 1000-byte file reports 9192 after the first full
		// buffer.
		for (int c; (c = inputStream.read(buffer)) != -1;) {
			outputStream.write(buffer, 0, c);
			p += c;
			if (filter != null && !filter.shouldContinue(src, p)) {
				break;
			}
		}
	}

	private void writeContent(FileObject src, OutputStream out, long p) throws IOException {
		InputStream in = src.openInputStreamAt(p);
		try {
			// Reading starts at p in the source too, so an append copies only the bytes past the
			// destination's current length.
			transferLoop(src, in, out, p);
		} finally {
			in.close();
		}
	}

	private void copyFolder(FileObject src, FileObject dst) throws IOException {
		Log.d(TAG, "copyFileOrFolder(" + src.toUri() + "," + dst.toUri() + ")");
		FileObject[] children = src.getChildren();
		FileObject[] dstChildren = dst.getChildren();
		for (FileObject child : children) {
			try {
				visit2(child, dst, dstChildren);
			} catch (IOException e) {
				if (errorHandler != null) {
					// If onError returns false, the remaining siblings are skipped. With no
					// callback, the error is dropped and the loop goes on.
					if (!errorHandler.onError(child, e)) {
						break;
					}
				}
			}
		}
		if (cancelled) {
			src.delete();
		}
	}

	private void visitDirectory2(FileObject dir, FileObject dstFolder, FileObject[] dstChildren) throws IOException {
		Log.d(TAG, "visitDirectory(" + dir.toUri() + "," + dstFolder.toUri() + ")");
		boolean visit = filter != null ? filter.shouldVisit(dir) : true;
		if (visit) {
			FileObject dstChild = findMatch(dstChildren, dir);
			if (dstChild == null) {
				dstChild = dstFolder.resolveChild(dir.getName());
				copyFolder(dir, dstChild);
			} else {
				// An existing folder is merged only when the callback agrees; without a callback
				// it is skipped.
				boolean copy = errorHandler != null ? errorHandler.shouldCopy(dstChild) : false;
				if (copy) {
					copyFolder(dir, dstChild);
				}
			}
		}
		if (filter != null) {
			filter.afterVisit(dir);
		}
	}

	private void visitFile(FileObject file, FileObject dstFolder, FileObject[] dstChildren) throws IOException {
		boolean visit = filter != null ? filter.shouldVisit(file) : true;
		if (visit) {
			FileObject dstChild = findMatch(dstChildren, file);
			if (dstChild == null) {
				copyFile(file, dstFolder, null, 0L);
			} else {
				// Codes as handled below: 3 appends from the destination's length and 4
				// overwrites. 0, 1, 2 or any other value leave the destination untouched, and 4 is
				// the default when there is no callback.
				int r = errorHandler != null ? errorHandler.resolveConflict(file, dstChild) : 4;
				switch (r) {
				// Append to file
				case 3:
					copyFile(file, dstFolder, dstChild, dstChild.getLength());
					break;
				// Overwrite
				case 4:
					copyFile(file, dstFolder, dstChild, 0);
					break;
				case 2:
					break;
				case 1:
					break;
				case 0:
				default:
				}
			}
		}
		if (filter != null) {
			filter.afterVisit(file);
		}
	}

	public void copy(FileObject source, FileObject target) throws IOException {
		cancelled = false;
		visit2(source, target, target.getChildren());
	}

}
