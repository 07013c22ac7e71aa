/*
 * Copies the sources into the target folder. It merges into folders that already exist there and
 * asks before overwriting files with the same name. transferSources walks each source tree through
 * syncEntry, listing the target's children at each step to detect clashes. On a clash the task
 * sets a TaskFailure and pauses in STATE_PAUSED until another thread answers through setResult. An
 * answer is either kept for later clashes or cleared after one use.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class SyncTask extends TransferTask {

	/**
	 * RESULT_NONE means ask. The persist flags decide whether an answer is reused for later
	 * clashes.
	 */
	private int fileAction = RESULT_NONE;
	private boolean persistFileAction = true;
	private int dirAction = RESULT_NONE;
	private boolean persistDirAction = true;
	/**
	 * Set when a name clash is answered with skip, or a child fails to copy, so that a move keeps
	 * that source.
	 */
	protected boolean skipped;

	public SyncTask(URI[] sources, URI target) {
		this(sources, target, false);
	}

	public SyncTask(URI[] sources, URI target, boolean preserve) {
		super(sources);
		this.target = target;
		this.preserve = preserve;
	}

	protected void syncEntry(FileObject source, FileObject parent, FileObject[] targets) throws IOException {
		if (source.isFolder()) {
			syncDirectory(source, parent, targets);
		} else {
			syncFile(source, parent, targets);
		}
	}

	private boolean confirmDirectoryMerge(FileObject source) {
		boolean result = false;
		if (dirAction == RESULT_NONE) {
			// The failure code 2 is the same action value setResult uses to store a folder answer.
			savedState = state;
			failure = new TaskFailure(source, 2);
			setState(STATE_PAUSED);
			waitWhilePaused();
		}
		state = savedState;

		int code = dirAction;
		// A one-time answer is cleared here, so the next clash pauses again.
		if (!persistDirAction) {
			dirAction = RESULT_NONE;
		}
		// OVERWRITE merges and OVERWRITE_CANCEL cancels the whole task. Any other answer leaves
		// result false, and the caller skips the folder.
		if (code == OVERWRITE) {
			result = true;
		} else if (code == OVERWRITE_CANCEL) {
			cancel();
		}
		return result;
	}

	protected void syncDirectory(FileObject source, FileObject parent, FileObject[] targets) throws IOException {
		if (!hasSameNameIn(source, targets)) {
			FileObject dir;
			if (preserve) {
				// With preserve, the new folder is resolved with the source's created and modified
				// times.
				dir = parent.resolveChildRange(source.getName(), source.getCreatedTime(), source.getLastModified());
			} else {
				dir = parent.resolveChild(source.getName());
			}
			syncChildren(source, dir);
		} else {
			if (confirmDirectoryMerge(source)) {
				// On a merge, the existing folder of that name is resolved and the source's
				// children are synced into it.
				syncChildren(source, parent.resolveChild(source.getName()));
			} else {
				skipped = true;
			}
		}
	}

	protected void syncFile(FileObject source, FileObject parent, FileObject[] targets) throws IOException {
		beginFile(source);
		// Confirmation is asked only on a name clash; a new name is copied at once.
		if (hasSameNameIn(source, targets) && !confirmFileOverwrite(source)) {
			skipped = true;
			return;
		}
		FileObject targetFile = copyFile(source, parent);
		// A cancel during copyStream leaves a partial file behind, which is removed here.
		if (isCancelled() && targetFile != null) {
			targetFile.delete();
		}
	}

	private boolean confirmFileOverwrite(FileObject source) {
		boolean result = false;
		if (fileAction == RESULT_NONE) {
			savedState = state;
			failure = new TaskFailure(source, OVERWRITE);
			setState(STATE_PAUSED);
			waitWhilePaused();
		}
		state = savedState;

		int code = fileAction;
		if (!persistFileAction) {
			fileAction = RESULT_NONE;
		}
		if (code == OVERWRITE) {
			result = true;
		} else if (code == OVERWRITE_CANCEL) {
			cancel();
		}
		return result;
	}

	private void syncChildren(FileObject source, FileObject target) throws IOException {
		FileObject[] children = source.getChildren();
		for (FileObject child : children) {
			try {
				// Target children are listed anew for every entry.
				syncEntry(child, target, target.getChildren());
			} catch (IOException ex) {
				// The error is reported against the folder being synced, not the child. The loop
				// goes on only if handleError says to continue.
				skipped = true;
				if (!handleError(source, ex)) {
					cancel();
				}
			}
			if (isCancelled()) {
				break;
			}
		}
	}

	protected FileObject copyFile(FileObject source, FileObject parent) throws IOException {
		InputStream in = source.openInputStream();
		try {
			return writeStream(in, parent, source);
		} finally {
			closeQuietly(in);
		}
	}

	private FileObject writeStream(InputStream in, FileObject parent, FileObject source) throws IOException {
		OutputStream out;
		if (preserve) {
			out = parent.openOutputStreamAt(source.getName(), source.getCreatedTime(), source.getLastModified());
		} else {
			out = parent.openOutputStream(source.getName());
		}
		try {
			copyStream(in, out);
		} finally {
			closeQuietly(out);
		}
		// When the provider exposes it, the written file comes from the stream. Otherwise it is
		// looked up by name.
		if (out instanceof FileObjectOutputStream) {
			return ((FileObjectOutputStream) out).getFileObject();
		}
		return parent.getChild(source.getName());
	}

	/* Transfers to the same target tree. */
	@Override
	protected void transferSources() {
		FileObject parent = FileSystemRegistry.getFileSystem().resolve(target);
		for (URI uri : sources) {
			FileObject source = FileSystemRegistry.getFileSystem().resolve(uri);
			try {
				syncEntry(source, parent, parent.getChildren());
			} catch (IOException ex) {
				if (!handleError(source, ex)) {
					cancel();
				}
			}
			if (isCancelled()) {
				break;
			}
		}
		// Runs once after the loop, including after a cancel or an error.
		FileSystemRegistry.getFileSystem().setFlags(parent, 2);
	}

	@Override
	public void setResult(int action, int result, boolean keepResult) {
		// Action 1 stores the file answer, 2 the folder answer and RESULT_ERROR the error answer.
		// A paused task then resumes by restoring savedState and waking waitWhilePaused.
		switch (action) {
			case 1:
				fileAction = result;
				this.persistFileAction = keepResult;
				break;
			case 2:
				dirAction = result;
				this.persistDirAction = keepResult;
				break;
			case RESULT_ERROR:
				this.result = result;
				this.keepResult = keepResult;
				break;
		}
		if (state == STATE_PAUSED) {
			synchronized (stateLock) {
				state = savedState;
				stateLock.notifyAll();
			}
		}
	}
}
