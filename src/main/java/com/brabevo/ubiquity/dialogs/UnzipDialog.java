package com.brabevo.ubiquity.dialogs;

import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.TransferTask;
import com.brabevo.vfs.task.UnzipTask;

import java.net.URI;

/**
 * A dialog that shows unzip task progress to the user.
 */
public class UnzipDialog extends BaseFileTaskDialog implements PasswordDialog.PasswordDialogListener
{
	static public final String TAG = UnzipDialog.class.getSimpleName();
	private ProgressUpdater progressUpdater;
	private boolean passwordAsked;

	/**
	 * Creates and returns a new UnzipDialog.
	 * @param uri The URI of the file to unzip.
	 * @return UnzipDialog
	 */
	public static UnzipDialog newInstance(Uri uri)
	{
		UnzipDialog dialog = new UnzipDialog();
		// Retained across configuration changes, so the uris field and progressUpdater live
		// through recreation even though they are not in the arguments.
		dialog.setRetainInstance(true);
		dialog.uris = new Uri[] { uri };
		return dialog;
	}

	@Override
	public void onDialogCancelled(DialogFragment dialog)
	{
		operation.cancel();
	}

	/**
	 * Event raised when a password is ready for the operation to continue.
	 *
	 * @param dialog A reference to the calling dialog.
	 * @param password The password as a char array.
	 */
	@Override
	public void onPasswordEntered(PasswordDialog dialog, char[] password)
	{
		((UnzipTask) operation).setPassword(password);
	}

	/**
	 * The task pauses only to wait for the archive's password, which is asked for once.
	 */
	@Override
	protected void handleResult(TransferTask.TransferStats stats)
	{
		if (!passwordAsked)
		{
			passwordAsked = true;
			PasswordDialog dialog = PasswordDialog.newInstance();
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), null);
		}
	}

	/**
	 * Initializes variables for this dialog.
	 */
	@Override
	protected void initStrings()
	{
		titleRes = R.string.unzip_task_title;
		progressFormatRes = R.string.unzip_task_progress;
		countPluralRes = R.plurals.unzip_task_count;
	}

	/**
	 * Performs actions at task start.
	 */
	@Override
	protected void onTaskStart()
	{
		if(progressUpdater == null)
			progressUpdater = new ProgressUpdater();
		progressUpdater.run();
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
	 * Performs actions at task stop.
	 */
	@Override
	protected void onTaskStop()
	{
		// Assumes onTaskStart ran first; otherwise progressUpdater is still null here.
		progressUpdater.cancel();
	}

	/**
	 * Prepares to perform the requested file operation.
	 */
	protected UnzipTask notifyFinished()
	{
		URI[] uriArray = new URI[uris.length];
		for(int i = 0; i < uris.length; i++ )
			uriArray[i] = URI.create(uris[i].toString());
		return new UnzipTask(uriArray, null);
	}

	/**
	 * Reports the operation's progress every 100 milliseconds until cancelled.
	 */
	private class ProgressUpdater implements Runnable
	{
		/**
		 * A Handler built with no arguments binds to the constructing thread's Looper. run() and
		 * every repeat run on that thread.
		 */
		private Handler handler = new Handler();

		ProgressUpdater()
		{

		}

		void cancel()
		{
			// Removes pending posts of the outer progressUpdater, which is this same instance.
			handler.removeCallbacks(progressUpdater);
		}

		public void run()
		{
			// Reports the current progress, then schedules the next report 100 ms later. The loop
			// repeats until cancel() removes the pending post.
			dispatchProgress(operation.getStats());
			handler.postDelayed(progressUpdater, 100);
		}
	}
}
