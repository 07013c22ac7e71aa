/*
 * Shows the progress of a file copy that runs on a background task, and passes the task's
 * questions to the user. The nested abstract task serves as both the copier's callback and its
 * filter. On the worker thread it publishes tagged progress records. When a resume, conflict or
 * error case needs an answer, it blocks on its own monitor until a dialog click or cancel stores a
 * choice and wakes it. Progress records are applied to the fragment's views on the UI thread, and
 * the fragment forwards dialog clicks to the current task.
 */
package com.brabevo.ubiquity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.dialogs.ConflictDialog;
import com.brabevo.ubiquity.dialogs.MoveTaskDialog;

import java.io.IOException;

public class ViewFileProgressFragment extends android.support.v4.app.Fragment implements DialogInterface.OnClickListener {
	private static final String logTag = ViewFileProgressFragment.class.getSimpleName();
	com.brabevo.task.LifecycleTracker state;

	private View rootView;
	private TextView fileNameView;
	private TextView lengthView;
	private TextView progressView;
	private ProgressBar progressBar;
	/**
	 * The running copy. It is set back to null when the task finishes or is cancelled, so the
	 * close button and forwarded dialog clicks only reach a task that is still live.
	 */
	private FileCopyTask task;

	private void showMergeTitle(String titleText) {
		Activity owner = getActivity();
		if (owner != null) {
			String title = getString(R.string.dialog_title_merge_directory);
		}
	}

	private void showError(String fileName, Exception e) {
		Activity owner = getActivity();
		if (owner != null) {
			String errorTitle = e.getClass().getSimpleName();
			String errorText = e.getMessage();
		}
	}
	private void showConflictTitle(String titleText) {
		Activity owner = getActivity();
		if (owner != null) {
			String title = getString(R.string.file_conflict_title);
		}
	}
	private void showResumeConflictTitle(String titleText) {
		Activity owner = getActivity();
		if (owner != null) {
			String title = getString(R.string.dialog_title_file_resume_conflict);
		}
	}


	public void showCopyDialog(Uri[] fileUri, Uri targetUri) {
		ConflictDialog
			.newInstance(fileUri, targetUri)
			.show(getFragmentManager(), null);
	}

	public void showOverwriteDialog(Uri[] fileUri, Uri targetUri) {
		MoveTaskDialog
			.newInstance(fileUri, targetUri)
			.show(getFragmentManager(), null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Relies on task being set while a dialog is open: the task's onClick stores the answer
		// and wakes the blocked worker.
		task.onClick(dialog, which);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it task and state, across activity recreation; only the
		// views are rebuilt in onCreateView.
		this.setRetainInstance(true);
		this.state = new com.brabevo.task.LifecycleTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.view_file_progress, container, false);
		fileNameView = (TextView) rootView.findViewById(R.id.file);
		lengthView = (TextView) rootView.findViewById(R.id.length);
		progressView = (TextView) rootView.findViewById(R.id.progress);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does not interrupt the worker. The copy stops at the next shouldVisit or
				// shouldContinue call, because both return !isCancelled(). With no task running
				// there is nothing to stop.
				if (task != null) {
					task.cancel(false);
				}
			}
		});


		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Decision fields hold 1 to mean "ask the user". A dialog answer of 2 (positive), 5 (neutral)
	 * or 6 (negative or cancelled) lands in userChoice. If the dialog's checkbox was ticked, the
	 * mapped answer replaces the field, so later cases reuse it without asking.
	 */
	private abstract class FileCopyTask extends com.brabevo.task.BackgroundTask<Void, Object, Void> implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, com.brabevo.vfs.util.FileCopier.CopyCallback, com.brabevo.vfs.util.FileCopier.CopyFilter {
		protected int actionTextId;
		protected Exception error;

		ViewFileProgressFragment owner;

		public String logTag;

		private int conflictState;
		private int mergeState;
		private int resumeState;
		private int errorState;
		// Answer from the last dialog; the worker thread waits on this object until it is set.
		private int userChoice;
		private boolean rememberChoice;


		private long totalSize;
		long startTime;
		long lastProgressTime;

		long lastReportTime;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the work starts, so owner must already point at a
			// fragment whose views have been created.
			owner.rootView.setVisibility(View.VISIBLE);
			TextView actionText = (TextView) owner.rootView.findViewById(R.id.action);
			actionText.setText(actionTextId);

			owner.fileNameView.setText(null);
			owner.progressBar.setProgress(0);
		}

		@Override
		protected void onPostExecute(Void result) {
			owner.rootView.setVisibility(View.GONE);
			if (error != null) {
				Toast.makeText(owner.rootView.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}

			owner.task = null;
		}

		@Override
		public boolean shouldCopy(com.brabevo.vfs.FileObject fileInfo) {
			// Example: with resumeState 2 the file is copied without a dialog. With 1 the worker
			// waits, and a positive answer (2) returns true; any other answer returns false.
			int state = resumeState;
			if (state == 1) {
				String titleText;
				try {
					titleText = fileInfo.getName();
				} catch (IOException e) {
					titleText = fileInfo.toUri().getLastPathSegment();
					e.printStackTrace();
				}
				owner.showMergeTitle(titleText);

				// wait() needs this monitor held. The worker sleeps here until onClick or onCancel
				// calls notifyAll on the same task.
				synchronized (this) {
					try {
						this.wait();
						state = userChoice;
						if (rememberChoice) resumeState = state;
					} catch (InterruptedException e) {
						Log.w(logTag, e.toString());
						state = 6;
					}
				}
			}

			return state == 2;

		}

		private int awaitConflictDecision(String fileName) {
			int state = conflictState;
			if (state == 1) {
				owner.showConflictTitle(fileName);

				synchronized (this) {
					try {
						this.wait();
						// A positive answer is stored as 4 here. With rememberChoice set, later
						// conflicts return 4 straight away.
						state = userChoice == 2 ? 4 : userChoice;
						if (rememberChoice) conflictState = state;
					} catch (InterruptedException e) {
						Log.w(logTag, e.toString());
						state = 6;
					}
				}
			}
			return state;
		}

		private int awaitResumeDecision(String fileName) {
			int state = mergeState;
			if (state == 1) {
				owner.showResumeConflictTitle(fileName);

				synchronized (this) {
					try {
						this.wait();
						// Here a positive answer becomes 3, which lets the caller tell a resume
						// decision apart from a conflict decision.
						state = userChoice == 2 ? 3 : userChoice;
						if (rememberChoice) mergeState = state;
					} catch (InterruptedException e) {
						Log.w(logTag, e.toString());
						state = 6;
					}
				}
			}

			return state;
		}

		@Override
		protected void onProgressUpdate(Object... values) {

			// values[0] is the tag. "pre_execute" carries name and length, "copying" carries name,
			// copied bytes and length, and "exception" carries three strings.
			String op = (String) values[0];

			switch (op) {
				case "pre_execute":
					handlePreExecute(values);
					break;

				case "copying":
					handleCopying(values);
					break;

				case "post_execute":
					handlePostExecute(values);
				case "exception":
					handleException(values);
					break;
			}

		}

		private void handlePreExecute(Object... values) {
			// A length of -1 means it could not be read; the bar then turns indeterminate and the
			// percent label is hidden.
			totalSize = (Long) values[2];
			owner.fileNameView.setText((String) values[1]);
			if (totalSize == -1) {
				owner.progressView.setVisibility(View.GONE);
				owner.progressBar.setIndeterminate(true);
			} else {
				owner.lengthView.setText(com.brabevo.util.FormatUtils.formatSize(totalSize));
				owner.progressView.setText("0%");
				owner.progressBar.setProgress(0);
			}

			this.startTime = System.currentTimeMillis();
		}

		private void handleCopying(Object... values) {
			// Applies updates at most once a second on the UI thread, on top of the 100 ms
			// throttle in shouldContinue.
			if (System.currentTimeMillis() - lastProgressTime < 1000)
				return;
			lastProgressTime = System.currentTimeMillis();
			long copied = (Long) values[2];
			long total = (Long) values[3];
			long remaining = total - copied;
			// Checked before the division, so an unknown or zero length never reaches it.
			if (total == -1 || total == 0) return;
			// Multiplying before dividing keeps small fractions: copied 250 of total 1000 gives
			// 100*250/1000 = 25.
			int percent = (int) (100 * copied / total);
			owner.progressView.setVisibility(View.VISIBLE);
			// Width 2 pads single digits, so 5 shows as " 5%".
			owner.progressView.setText(String.format("%1$2d%%", percent));
			owner.progressBar.setIndeterminate(false);
			owner.progressBar.setProgress(percent);
			owner.lengthView.setText(com.brabevo.util.FormatUtils.formatSize(copied));
		}

		private void handlePostExecute(Object... values) {
			owner.progressView.setText("100%");
			owner.progressBar.setProgress(100);
		}

		private void handleException(Object... values) {
			String message = (String) values[1];
			String fileName = (String) values[2];
			String error = (String) values[3];
		}

		/**
		 * Falls back from the file name to the URI's last path segment, then to the whole URI
		 * string, so the result is not null when the URI converts to a string.
		 */
		protected String getDisplayName(com.brabevo.vfs.FileObject src) {
			String displayName;
			try {
				displayName = src.getName();
			} catch (IOException e) {
				displayName = src.toUri().getLastPathSegment();
				if (displayName == null) displayName = src.toUri().toString();
			}
			return displayName;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// A dismissed dialog counts as answer 6, so the waiting worker wakes with a
			// non-positive choice.
			userChoice = 6;
			synchronized (this) {
				this.notifyAll();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					userChoice = 2;
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					userChoice = 5;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					userChoice = 6;
					cancel(false);
					break;
			}

			// Requires the dialog to be an AlertDialog containing a CheckBox with id checkBox;
			// otherwise the cast or the lookup fails before the worker is woken.
			rememberChoice = ((CheckBox) ((AlertDialog) dialog).findViewById(R.id.checkBox)).isChecked();
			// Calling notifyAll inside the monitor is required. Taking that same monitor also lets
			// the woken worker see the userChoice and rememberChoice written just above.
			synchronized (this) {
				this.notifyAll();
			}
		}

		@Override
		public boolean shouldVisit(com.brabevo.vfs.FileObject fileInfo) {
			Log.d(logTag, "onPreExecuteProgress(" + fileInfo + ")");
			String name;
			try {
				name = fileInfo.getName();
			} catch (IOException e) {
				name = fileInfo.toUri().getLastPathSegment();
			}
			// Stays -1 if the length cannot be read; handlePreExecute shows that case as an
			// indeterminate bar.
			long length = -1;
			try {
				length = fileInfo.getLength();
			} catch (IOException e) {
			}
			publishProgress("pre_execute", name, length);

			// Returning false once cancel has been called tells the copier to skip this file,
			// which is how the close button stops a copy.
			return !isCancelled();
		}

		@Override
		public void afterVisit(com.brabevo.vfs.FileObject fileInfo) {
			Log.d(logTag, "onPostExecuteProgress(" + fileInfo + ")");

		}


		@Override
		public boolean shouldContinue(com.brabevo.vfs.FileObject fileInfo, long copiedLength) {
			long t = System.currentTimeMillis();
			// lastReportTime starts at 0, so the first call always reports; after that at most one
			// report goes out every 100 ms.
			if (t - lastReportTime > 100) {
				Log.d(logTag, "onExecuteProgress(" + fileInfo + "," + copiedLength + ")");
				String name;
				try {
					name = fileInfo.getName();
				} catch (IOException e) {
					name = fileInfo.toUri().getLastPathSegment();
				}
				long length = -1;
				try {
					length = fileInfo.getLength();
				} catch (IOException e) {
				}
				publishProgress("copying", name, copiedLength, length);

				lastReportTime = t;
			}
			return !isCancelled();

		}

		@Override
		public int resolveConflict(com.brabevo.vfs.FileObject src, com.brabevo.vfs.FileObject dest) {
			String fileName = getDisplayName(src);
			long srcLength;
			try {
				srcLength = src.getLength();
			} catch (IOException e) {
				Log.e(logTag, e.toString());
				srcLength = -1;
			}
			long destLength;
			try {
				destLength = dest.getLength();
			} catch (IOException e) {
				Log.e(logTag, e.toString());
				destLength = -1;
			}

			final int result;
			// Example: source 500 bytes over a 200-byte target goes to the resume decision. Source
			// 200 over 500, or any unreadable length, goes to the conflict decision.
			if (srcLength == -1 || destLength == -1 || srcLength <= destLength) {
				result = awaitConflictDecision(fileName);
			} else {
				result = awaitResumeDecision(fileName);
			};

			return result;
		}

		@Override
		public boolean onError(com.brabevo.vfs.FileObject fileInfo, Exception error) {
			// Uses the same ask-and-wait pattern as the conflict decision, with a positive answer
			// also mapped to 4.
			int mode = errorState;
			if (mode == 1) {
				owner.showError(getDisplayName(fileInfo), error);

				synchronized (this) {
					try {
						this.wait();
						mode = userChoice == 2 ? 4 : userChoice;
						if (rememberChoice) errorState = mode;
					} catch (InterruptedException e) {
						Log.w(logTag, e.toString());
						mode = 6;
					}
				}
			}

			error.printStackTrace();
			// Returns true only for state 4, meaning a positive answer now or a remembered one. A
			// thread interrupt yields 6 and so false.
			return mode == 4;
		}

		@Override
		protected void onCancelled() {
			// Hides the panel and clears task, as onPostExecute does, but shows no error toast.
			owner.rootView.setVisibility(View.GONE);
			owner.task = null;
		}

	}
}
