/*
 * Moves the selected URIs into a destination through the inherited progress dialog, picking the
 * move implementation from the destination's URI scheme.
 */
package com.brabevo.ubiquity.dialogs;

import android.net.Uri;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.provider.drive.DriveMover;
import com.brabevo.vfs.provider.ftp.FtpRenameOperation;
import com.brabevo.vfs.task.MirrorTask;
import com.brabevo.vfs.task.TransferTask;

import java.net.URI;

public class MoveTaskDialog extends ConflictDialog {
	private Uri destination;

	public static MoveTaskDialog newInstance(Uri[] uris, Uri destination) {
		MoveTaskDialog dialog = new MoveTaskDialog();
		dialog.uris = uris;
		dialog.destination = destination;
		return dialog;
	}

	@Override
	protected void initStrings() {
		titleRes = R.string.move_task_title;
		progressFormatRes = R.string.move_task_progress;
		countPluralRes = R.plurals.move_task_count;
	}

	@Override
	protected TransferTask createTask() {
		URI[] sources = new URI[uris.length];
		for (int i = 0; i < uris.length; i++) {
			sources[i] = URI.create(uris[i].toString());
		}
		URI destinationUri = URI.create(destination.toString());

		TransferTask task;
		switch (destinationUri.getScheme()) {
			case "drive":
				task = new DriveMover(sources, destinationUri);
				break;
			case "ftp":
			case "ftps":
			case "sftp":
			case "smb":
				task = new FtpRenameOperation(sources, destinationUri);
				break;
			default:
				task = new MirrorTask(sources, destinationUri);
				break;
		}
		task.setListener(this);
		return task;
	}
}
