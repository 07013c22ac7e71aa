/*
 * Base for dialogs built from a "title" and a "message" argument. createBuilder is the hook
 * subclasses extend with views and buttons, and onClick forwards the pressed button to the target
 * fragment.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows a title and a message; the button pressed goes to the target fragment.
 */
public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public interface MessageDialogListener {
		void onPopupItemSelected(MessageDialog dialog, int which);
	}

	public static MessageDialog newInstance(String title, String message) {
		return withText(new MessageDialog(), title, message);
	}

	/**
	 * Generic so that a subclass such as ErrorDialog gets its own type back. Storing the texts in
	 * the arguments Bundle lets them survive recreation of the fragment.
	 */
	protected static <T extends MessageDialog> T withText(T dialog, String title, String message) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Only an OK button here; subclasses call this and add further buttons to the same builder.
	 */
	protected AlertDialog.Builder createBuilder() {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createBuilder().create();
	}

	/**
	 * The target fragment must be set and implement MessageDialogListener, or the cast throws
	 * ClassCastException. ErrorDialog overrides this method, so its target needs
	 * DialogResultListener instead.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((MessageDialogListener) getTargetFragment()).onPopupItemSelected(this, which);
	}
}
