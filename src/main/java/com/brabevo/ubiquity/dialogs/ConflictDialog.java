package com.brabevo.ubiquity.dialogs;

import android.net.Uri;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.SyncTask;
import com.brabevo.vfs.task.TransferTask;

import java.net.URI;

/**
 * Copies files into a folder and shows the progress. SyncTask pauses with code 1 before
 * overwriting a file and code 2 before merging into a folder of the same name; the answer goes
 * back under the same code.
 */
public class ConflictDialog extends BaseFileTaskDialog {
	private Uri target;

	public static ConflictDialog newInstance(Uri[] uris, Uri target) {
		ConflictDialog dialog = new ConflictDialog();
		dialog.uris = uris;
		dialog.target = target;
		return dialog;
	}

	/**
	 * Request codes 2 and 3 (the task's code + 1) keep these prompts apart from the error prompt
	 * (request code 1).
	 */
	@Override
	protected void handleResult(TransferTask.TransferStats stats) {
		TransferTask.TaskFailure failure = operation.getFailure();
		if (failure.code == TransferTask.RESULT_ERROR) {
			super.handleResult(stats);
			return;
		}
		int title = failure.code == TransferTask.OVERWRITE ? R.string.file_conflict_title : R.string.dialog_title_merge_directory;
		ErrorDialog dialog = ErrorDialog.newInstance(getString(title), failure.source.getUri().getPath());
		dialog.setTargetFragment(this, failure.code + 1);
		dialog.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Continue answers OVERWRITE (overwrite or merge), cancel OVERWRITE_CANCEL and skip 4, as for
	 * errors; "don't ask again" keeps the answer for the later conflicts of the same kind.
	 */
	@Override
	public void onDialogResult(ErrorDialog sender, int which, boolean dontAskAgain) {
		if (sender.getTargetRequestCode() == 1) {
			super.onDialogResult(sender, which, dontAskAgain);
		} else {
			handleAction(sender.getTargetRequestCode() - 1, which, dontAskAgain);
		}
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
