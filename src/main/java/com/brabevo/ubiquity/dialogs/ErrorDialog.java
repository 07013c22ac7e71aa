package com.brabevo.ubiquity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.brabevo.ubiquity.R;

/**
 * Shows an error of a running task and hands the answer (continue, cancel or skip, and whether
 * to ask again) to the target fragment.
 */
public class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface DialogResultListener {
        void onDialogResult(ErrorDialog sender, int which, boolean dontAskAgain);
    }

    private CheckBox dontAskAgain;

    public static ErrorDialog newInstance(String title, String message) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dontAskAgain = new CheckBox(getActivity());
        dontAskAgain.setText(R.string.dont_ask_again);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setView(dontAskAgain)
                .setPositiveButton(R.string.error_continue, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setNeutralButton(R.string.error_skip, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((DialogResultListener) getTargetFragment()).onDialogResult(this, which, dontAskAgain.isChecked());
    }
}
