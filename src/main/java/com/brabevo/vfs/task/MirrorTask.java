package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.IOException;
import java.net.URI;

/**
 * Syncs each source into the target and then deletes the source, so a finished run moves the tree.
 * A source with a name clash answered by skip, or with a child that failed to copy, stays where it
 * is.
 */
public class MirrorTask extends SyncTask {

	public MirrorTask(URI[] sources, URI target) {
		super(sources, target);
	}

	protected void copyTree(FileObject file, FileObject target2, FileObject[] children) throws IOException {
		skipped = false;
		super.syncEntry(file, target2, children);
		if (!isCancelled() && !skipped) {
			file.delete();
		}
	}

	@Override
	protected void transferSources() {
		FileObject destination = FileSystemRegistry.getFileSystem().resolve(target);

		for (URI source : this.sources) {
			FileObject file = FileSystemRegistry.getFileSystem().resolve(source);

			try {
				FileObject[] dstChildren = destination.getChildren();
					
				copyTree(file, destination, dstChildren);
			} catch (IOException e) {
				// If handleError returns false, the whole task is cancelled; otherwise the next
				// source is tried.
				if (!handleError(file, e)) {
					cancel();
				}
			}
			if (isCancelled()) {
				break;
			}
		}
		// One notification covers all sources, and it is sent even after a cancel.
		FileSystemRegistry.getFileSystem().setFlags(destination, 2);
	}

}
