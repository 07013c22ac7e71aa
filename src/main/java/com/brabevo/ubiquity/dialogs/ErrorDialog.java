package com.brabevo.ubiquity.dialogs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.brabevo.ubiquity.R;

/**
 * Shows an error or a question of a running task and hands the answer (continue, cancel or skip,
 * and whether to ask again) to the target fragment.
 */
public class ErrorDialog extends MessageDialog {

	public interface DialogResultListener {
		void onDialogResult(ErrorDialog sender, int which, boolean dontAskAgain);
	}

	private CheckBox dontAskAgain;

	public static ErrorDialog newInstance(String title, String message) {
		return withText(new ErrorDialog(), title, message);
	}

	@Override
	protected AlertDialog.Builder createBuilder() {
		dontAskAgain = new CheckBox(getActivity());
		dontAskAgain.setText(R.string.dont_ask_again);
		return super.createBuilder()
				.setView(dontAskAgain)
				.setPositiveButton(R.string.error_continue, this)
				.setNegativeButton(android.R.string.cancel, this)
				.setNeutralButton(R.string.error_skip, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((DialogResultListener) getTargetFragment()).onDialogResult(this, which, dontAskAgain.isChecked());
	}
}
