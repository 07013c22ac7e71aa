package com.brabevo.ubiquity.dialogs;

import android.net.Uri;

import com.brabevo.vfs.task.SyncTask;
import com.brabevo.vfs.task.TransferTask;

import java.net.URI;

/**
 * Copies files into a folder and shows the progress.
 */
public class ConflictDialog extends BaseFileTaskDialog {
	private Uri target;

	public static ConflictDialog newInstance(Uri[] uris, Uri target) {
		ConflictDialog dialog = new ConflictDialog();
		dialog.uris = uris;
		dialog.target = target;
		return dialog;
	}

	@Override
	protected TransferTask createTask() {
		URI[] sources = new URI[uris.length];
		for (int i = 0; i < uris.length; i++) {
			sources[i] = URI.create(uris[i].toString());
		}
		TransferTask task = new SyncTask(sources, URI.create(target.toString()));
		task.setListener(this);
		return task;
	}
}
