/*
 * Runs a file transfer in the background and shows its progress in a dialog that closes through
 * its Cancel button or when the transfer ends. onStart calls startTask, which, once per retained
 * instance, gets a TransferTask from the subclass's createTask and runs it on a TaskRunner under a
 * partial wake lock. The transfer reports through onProgress and onFinished. These push the task's
 * current stats through the runner to onProgressUpdate and dispatchProgress on the UI side.
 * Running updates are throttled to one per 200 ms, while state changes go straight through. A
 * blocked task with failure code 3 opens an ErrorDialog, and the button picked there is sent back
 * to the task with setResult.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.task.BackgroundTask;
import com.brabevo.ubiquity.R;
import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.util.FormatUtils;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.task.TransferTask;

import java.util.Locale;

public abstract class BaseFileTaskDialog extends DialogFragment implements ErrorDialog.DialogResultListener, TransferTask.TransferListener {
	public static final String TAG = BaseFileTaskDialog.class.getSimpleName();

	protected TextView messageText;
	protected ProgressBar progressBar;
	protected TextView speedText;
	protected TextView remainingText;
	protected TextView sizeText;
	protected TextView percentText;
	/**
	 * Sources of the transfer, assigned by a subclass factory such as MoveTaskDialog.newInstance
	 * and read by createTask.
	 */
	protected Uri[] uris;
	/**
	 * Resource ids filled by initStrings before the dialog is built; subclasses override
	 * initStrings to swap them.
	 */
	protected int countPluralRes;
	protected int progressFormatRes;
	protected int titleRes;
	/**
	 * Null until startTask runs in onStart; the Cancel button and the error handling both use it.
	 */
	protected TransferTask operation;
	private TaskRunner taskRunner;
	/**
	 * Time of the last throttled publish in ms; starting at 0 lets the first update through.
	 */
	private long lastPublishTime;

	/**
	 * Maps the pressed button to the value given to the task: positive 1, negative 2, neutral 4.
	 * Any other button value sets nothing.
	 */
	protected void handleAction(int action, int which, boolean keepResult) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				operation.setResult(action, 1, keepResult);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				operation.setResult(action, 2, keepResult);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				operation.setResult(action, 4, keepResult);
				break;
		}
	}

	/**
	 * Falls back to the exception's class name when the message is null. Request code 1 lets
	 * onDialogResult route the answer back here.
	 */
	private void showError(FileObject file, Exception error) {
		String message = error.getMessage();
		if (message == null) {
			message = error.getClass().getSimpleName();
		}
		ErrorDialog dialog = ErrorDialog.newInstance("Error", message);
		dialog.setTargetFragment(this, 1);
		dialog.show(getActivity().getSupportFragmentManager(), null);
	}

	private void updateCount(TransferTask.TransferStats stats) {
		// The file count is both the plural selector and the format argument, so a count of 1
		// picks the singular form and fills in 1.
		String countText = getResources().getQuantityString(countPluralRes, stats.fileCount, stats.fileCount);
		messageText.setText(countText);
	}

	/**
	 * Truncates to one unit. For example, 59 gives "59 secs", 125 gives "2 mins" and 7300 gives "2
	 * hrs".
	 */
	protected String formatDuration(int seconds) {
		String value;
		if (seconds < 60) {
			value = String.format(Locale.getDefault(), "%d secs", seconds);
		} else if (seconds < 3600) {
			value = String.format(Locale.getDefault(), "%d mins", (seconds / 60));
		} else if (seconds < 86400) {
			value = String.format(Locale.getDefault(), "%d hrs", (seconds / 3600));
		} else {
			value = String.format(Locale.getDefault(), "%d days", (seconds / 86400));
		}
		return value;
	}

	/**
	 * Below 1000 bytes/s the raw value is shown. Otherwise it is divided by 1024 or 1024², so 1500
	 * becomes "1.46 kB/s" and 1000 becomes "0.98 kB/s". Values under 10 get two decimals, under
	 * 100 one, and the rest none.
	 */
	protected String formatSpeed(long speed) {
		String unit;
		float value;

		if (speed < 1000) {
			unit = "bytes/s";
			value = speed;
		} else if (speed < 1024000) {
			unit = "kB/s";
			value = speed / 1024f;
		} else {
			unit = "MB/s";
			value = speed / (1024f * 1024f);
		}

		String format = "%.0f";
		if (value < 10) {
			format = "%.2f";
		} else if (value < 100) {
			format = "%.1f";
		}
		return String.format(format, value) + " " + unit;
	}

	@Override
	public void onDialogResult(ErrorDialog sender, int which, boolean dontAskAgain) {
		switch (sender.getTargetRequestCode()) {
			case 1:
				handleAction(3, which, false);
				break;
		}
	}

	/**
	 * Called for the blocked state; only failure code 3 is answered here, by opening the error
	 * dialog.
	 */
	protected void handleResult(TransferTask.TransferStats stats) {
		TransferTask.TaskFailure failure = operation.getFailure();
		switch (failure.code) {
			case 3:
				showError(failure.source, failure.cause);
				break;
		}
	}

	/**
	 * Returns early while no dialog exists. The title and the secondary bar follow file counts, so
	 * 3 of 12 started gives 25. Bytes, percent, speed and remaining time appear only once the
	 * current file's size is known.
	 */
	protected void updateProgress(TransferTask.TransferStats stats) {
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}
		if (stats.currentFile != null) {
			messageText.setText(stats.currentFile);
		}
		if (stats.startedCount != -1 && stats.fileCount != -1) {
			String format = getString(progressFormatRes);
			dialog.setTitle(String.format(Locale.getDefault(),
					format, stats.startedCount, stats.fileCount));
			int progress = Math.round(stats.startedCount * 100 / (float) stats.fileCount);
			progressBar.setSecondaryProgress(progress);
		}
		if (stats.currentFileBytes != -1 && stats.currentFileSize != -1) {
			sizeText.setVisibility(View.VISIBLE);
			percentText.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(false);
			sizeText.setText(String.format(Locale.getDefault(), "%s/%s",
					FormatUtils.formatSize(stats.bytesDone),
					FormatUtils.formatSize(stats.totalBytes)));
			// Skipping a zero total avoids a percentage from dividing by zero; for example, 512 of
			// 2048 bytes gives 25%.
			if (stats.totalBytes != 0) {
				int progress = Math.round(stats.bytesDone * 100 / (float) stats.totalBytes);
				percentText.setText(String.format(Locale.getDefault(), "%d%%", progress));
				progressBar.setProgress(progress);
			}
			// Speed and remaining time are skipped while startTime is still 0.
			if (stats.startTime != 0) {
				speedText.setText(formatSpeed((long) stats.getSpeed()));
				remainingText.setText(formatDuration(stats.getRemainingTime()));
			}
		}
	}

	/**
	 * Runs on the UI side through onProgressUpdate. States not listed here change nothing, and the
	 * runner's onPostExecute closes the dialog when run returns.
	 */
	public void dispatchProgress(TransferTask.TransferStats progress) {
		switch (progress.state) {
			case 1: // preparing
				updateCount(progress);
				break;
			case 2: // prepared
				updateCount(progress);
				break;
			case 3: // started
				updateProgress(progress);
				break;
			case 8: // blocked
				handleResult(progress);
				break;
		}
	}

	/**
	 * Defaults for a copy. This must run before onCreateDialog reads titleRes.
	 */
	protected void initStrings() {
		titleRes = R.string.copy_task_title;
		countPluralRes = R.plurals.found_files;
		progressFormatRes = R.string.copy_task_progress;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		initStrings();
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View root = layoutInflater.inflate(R.layout.file_progress_dialog, null);
		messageText = (TextView) root.findViewById(android.R.id.message);
		sizeText = (TextView) root.findViewById(android.R.id.text1);
		percentText = (TextView) root.findViewById(android.R.id.text2);
		speedText = (TextView) root.findViewById(R.id.text3);
		remainingText = (TextView) root.findViewById(R.id.text4);
		progressBar = (ProgressBar) root.findViewById(android.R.id.progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(titleRes))
				.setView(root)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						operation.cancel();
						taskRunner.cancel(false);
						BaseFileTaskDialog.this.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		// With back presses and outside touches disabled, only Cancel or the runner's end closes
		// the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Runs the transfer off the UI thread and carries stats snapshots back as progress; a retained
	 * fragment keeps a single runner.
	 */
	private class TaskRunner extends BackgroundTask<Void, TransferTask.TransferStats, Void> {
		private TransferTask task;
		private Exception error;

		TaskRunner(TransferTask task) {
			this.task = task;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// A partial wake lock keeps the CPU running while the screen is off; finally releases
			// it even when run throws.
			PowerManager powerManager = (PowerManager) DiagnosticApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wl.acquire();
			try {
				task.run();
			} catch (Exception e) {
				// Kept for onPostExecute, which shows it as a toast.
				error = e;
				e.printStackTrace();
			} finally {
				wl.release();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			Resources res = getResources();
			messageText.setText(res.getText(R.string.find_files));
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (error != null) {
				Toast.makeText(DiagnosticApplication.getAppContext(), error.toString(), Toast.LENGTH_SHORT).show();
			}
			// State loss is allowed because the task can end after the activity has saved its
			// state.
			BaseFileTaskDialog.this.dismissAllowingStateLoss();
		}

		@Override
		protected void onProgressUpdate(TransferTask.TransferStats... values) {
			// Updates that arrive while no dialog exists are dropped with a warning; only the
			// first stats object is used.
			Dialog dialog = BaseFileTaskDialog.this.getDialog();
			if (dialog == null) {
				Log.w(TAG, "onProgressUpdate called when getDialog is null");
			} else {
				BaseFileTaskDialog.this.dispatchProgress(values[0]);
			}
		}

		public void publishCurrent() {
			publishProgress(task.getStats());
		}
	}

	/**
	 * Hook run from startTask on every onStart, including when an existing task is reused.
	 */
	protected void onTaskStart() {

	}

	protected void onTaskStop() {

	}

	protected abstract TransferTask createTask();

	/**
	 * The null check means a retained instance reuses its running task when onStart comes again,
	 * for example after rotation; only onTaskStart runs again.
	 */
	protected void startTask() {
		if (taskRunner == null) {
			operation = createTask();
			taskRunner = new TaskRunner(operation);
			taskRunner.execute(new Void[]{});
		}
		onTaskStart();
	}

	/**
	 * Publishes only if more than 200 ms have passed since the last publish. For example, after a
	 * publish, calls at 150 ms and 250 ms send only the one at 250.
	 */
	private void publishRateLimited() {
		long time = System.currentTimeMillis();
		long diff = time - lastPublishTime;
		Log.d(TAG, "publishRateLimitedProgress() " + diff + " " + time + " " + lastPublishTime);
		if (diff > 200) {
			taskRunner.publishCurrent();
			lastPublishTime = time;
		}
	}

	@Override
	public void onProgress() {
		// Preparing, started and unknown states are throttled. Prepared, completed, error and
		// blocked publish at once, so these transitions are not lost to the limit.
		switch (operation.getStats().state) {
			case 1:
				Log.d(TAG, "PREPARING");
				publishRateLimited();
				break;
			case 2:
				Log.d(TAG, "PREPARED");
				notifyFinished();
				break;
			case 3:
				Log.d(TAG, "STARTED");
				publishRateLimited();
				break;
			case 4:
				Log.d(TAG, "COMPLETED");
				notifyFinished();
				break;
			case 6:
				Log.d(TAG, "ERROR");
				notifyFinished();
				break;
			case 8:
				Log.d(TAG, "BLOCKED");
				notifyFinished();
				break;
			default:
				Log.w(TAG, "WARNING");
				publishRateLimited();
		}
	}

	private void notifyFinished() {
		taskRunner.publishCurrent();
	}

	@Override
	public void onFinished() {
		taskRunner.publishCurrent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps operation and taskRunner across configuration changes,
		// which startTask relies on.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the teardown of the retained dialog's view from
		// dismissing the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		startTask();
	}

	@Override
	public void onStop() {
		super.onStop();
		onTaskStop();
	}
}
