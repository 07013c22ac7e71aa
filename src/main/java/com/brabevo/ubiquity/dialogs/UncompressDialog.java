package com.brabevo.ubiquity.dialogs;

import android.net.Uri;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.GunzipTask;
import com.brabevo.vfs.task.TransferTask;

import java.net.URI;

/**
 * Shows uncompress task progress to the user.
 */
public class UncompressDialog extends BaseFileTaskDialog
{
	/**
	 * Creates and returns a new UncompressDialog.
	 * @param uris The URIs of files to uncompress.
	 * @return UncompressDialog.
	 */
	public static UncompressDialog newInstance(Uri[] uris)
	{
		UncompressDialog dialog = new UncompressDialog();
		// The URIs are held only in this field and are not put into the arguments bundle.
		dialog.uris = uris;
		return dialog;
	}

	/**
	 * Initializes variables for this dialog.
	 */
	@Override
	protected void initStrings()
	{
		titleRes = R.string.uncompress_task_title;
		progressFormatRes = R.string.uncompress_task_progress;
		countPluralRes = R.plurals.uncompress_task_count;
	}

	/**
	 * Creates a new TransferTask and returns it
	 * @return TransferTask
	 */
	@Override
	protected TransferTask createTask()
	{
		return notifyFinished();
	}

	/**
	 * Prepares to perform the requested file operation.
	 */
	protected GunzipTask notifyFinished()
	{
		// Each Android Uri is converted through its string form; a malformed one makes URI.create
		// throw IllegalArgumentException. The dialog then registers as the task's listener.
		URI[] temp = new URI[uris.length];
		for(int i = 0; i < uris.length; i++ )
			temp[i] = URI.create(uris[i].toString());
		GunzipTask operation = new GunzipTask(temp);
		operation.setListener(this);
		return operation;
	}
}
