/*
 * Keeps EncryptDialog's password prompt and deferred start, and changes only the strings and the
 * task built once the password is known.
 */
package com.brabevo.ubiquity.dialogs;

import android.net.Uri;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.DecryptTask;
import com.brabevo.vfs.task.TransferTask;

/**
 * Asks for a password, then decrypts files and shows the progress.
 */
public class DecryptDialog extends EncryptDialog {

	public static DecryptDialog newInstance(Uri[] uris) {
		DecryptDialog dialog = new DecryptDialog();
		dialog.uris = uris;
		return dialog;
	}

	@Override
	protected void initStrings() {
		titleRes = R.string.decrypt_task_title;
		progressFormatRes = R.string.decrypt_task_progress;
		countPluralRes = R.plurals.found_files;
	}

	@Override
	protected TransferTask createTask() {
		// password is already set here, because EncryptDialog.startTask reaches createTask only
		// after onPasswordEntered.
		TransferTask task = new DecryptTask(sources(), password);
		task.setListener(this);
		return task;
	}
}
