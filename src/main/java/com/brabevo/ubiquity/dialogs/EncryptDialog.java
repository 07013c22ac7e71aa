/*
 * Holds off the base dialog's start until a password is entered. startTask shows a PasswordDialog
 * targeting this fragment, and onPasswordEntered stores the password and calls startTask again,
 * which then runs the task. DecryptDialog reuses this flow.
 */
package com.brabevo.ubiquity.dialogs;

import android.net.Uri;
import android.support.v4.app.DialogFragment;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.EncryptTask;
import com.brabevo.vfs.task.TransferTask;

import java.net.URI;

/**
 * Asks for a password, then encrypts files and shows the progress.
 */
public class EncryptDialog extends BaseFileTaskDialog implements PasswordDialog.PasswordDialogListener {
	/**
	 * Null until PasswordDialog answers; startTask uses this null to tell a first start from the
	 * one after entry.
	 */
	protected char[] password;

	public static EncryptDialog newInstance(Uri[] uris) {
		EncryptDialog dialog = new EncryptDialog();
		dialog.uris = uris;
		return dialog;
	}

	@Override
	protected void initStrings() {
		titleRes = R.string.encrypt_task_title;
		progressFormatRes = R.string.encrypt_task_progress;
		countPluralRes = R.plurals.found_files;
	}

	/**
	 * Shared with DecryptDialog, which builds its task from the same converted sources.
	 */
	protected URI[] sources() {
		URI[] sources = new URI[uris.length];
		for (int i = 0; i < uris.length; i++) {
			sources[i] = URI.create(uris[i].toString());
		}
		return sources;
	}

	@Override
	protected TransferTask createTask() {
		TransferTask task = new EncryptTask(sources(), password);
		task.setListener(this);
		return task;
	}

	@Override
	protected void startTask() {
		// The task starts once the password is known.
		if (password != null) {
			super.startTask();
		} else {
			// Request code 0 and this fragment as target, because PasswordDialog casts its target
			// to PasswordDialogListener.
			PasswordDialog dialog = PasswordDialog.newInstance();
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), null);
		}
	}

	@Override
	public void onDialogCancelled(DialogFragment dialog) {
		// Cancelling the password prompt closes this dialog too, so the task never starts.
		dismiss();
	}

	@Override
	public void onPasswordEntered(PasswordDialog dialog, char[] password) {
		this.password = password;
		startTask();
	}
}
