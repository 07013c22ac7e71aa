/*
 * Gives BaseFileTaskDialog its delete strings and a SimpleTransferTask over the given Uris. The
 * base class runs the task and feeds its progress back to this dialog as the listener.
 */
package com.brabevo.ubiquity.dialogs;

import android.net.Uri;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.SimpleTransferTask;
import com.brabevo.vfs.task.TransferTask;

import java.net.URI;

/**
 * Deletes files and folders and shows the progress.
 */
public class DeleteDialog extends BaseFileTaskDialog {

	public static DeleteDialog newInstance(Uri[] uris) {
		DeleteDialog dialog = new DeleteDialog();
		dialog.uris = uris;
		return dialog;
	}

	@Override
	protected void initStrings() {
		titleRes = R.string.delete_task_title;
		progressFormatRes = R.string.delete_task_progress;
		countPluralRes = R.plurals.found_files;
	}

	@Override
	protected TransferTask createTask() {
		// The same Uri-to-URI conversion as in the other task dialogs; an unparsable Uri string
		// throws IllegalArgumentException here.
		URI[] sources = new URI[uris.length];
		for (int i = 0; i < uris.length; i++) {
			sources[i] = URI.create(uris[i].toString());
		}
		TransferTask task = new SimpleTransferTask(sources);
		task.setListener(this);
		return task;
	}
}
