/*
 * Gives BaseFileTaskDialog its compress strings and a CompressTask over the given Uris. The base
 * class runs the task and reports its progress back through this dialog, set as the listener.
 */
package com.brabevo.ubiquity.dialogs;

import android.net.Uri;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.CompressTask;
import com.brabevo.vfs.task.TransferTask;

import java.net.URI;

/**
 * Gzips files and shows the progress.
 */
public class CompressDialog extends BaseFileTaskDialog {

	public static CompressDialog newInstance(Uri[] uris) {
		CompressDialog dialog = new CompressDialog();
		dialog.uris = uris;
		return dialog;
	}

	@Override
	protected void initStrings() {
		titleRes = R.string.compress_task_title;
		progressFormatRes = R.string.compress_task_progress;
		countPluralRes = R.plurals.found_files;
	}

	@Override
	protected TransferTask createTask() {
		// Android Uris become java.net.URIs through their strings; URI.create throws
		// IllegalArgumentException on a string that is not a valid URI.
		URI[] sources = new URI[uris.length];
		for (int i = 0; i < uris.length; i++) {
			sources[i] = URI.create(uris[i].toString());
		}
		TransferTask task = new CompressTask(sources);
		task.setListener(this);
		return task;
	}
}
