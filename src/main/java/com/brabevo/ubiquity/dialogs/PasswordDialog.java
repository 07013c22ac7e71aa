/*
 * Builds an AlertDialog around R.layout.dialog_password with OK and Cancel. OK hands the typed
 * characters to the target fragment's onPasswordEntered, and Cancel calls its onDialogCancelled.
 * The checkbox switches the text field between masked and visible input. A target fragment must be
 * set before the dialog is shown, as EncryptDialog does.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brabevo.ubiquity.R;

/**
 * Asks for a password and hands it to the target fragment, which must implement
 * PasswordDialogListener.
 */
public class PasswordDialog extends DialogFragment {

    public interface PasswordDialogListener {
        void onDialogCancelled(DialogFragment dialog);

        void onPasswordEntered(PasswordDialog dialog, char[] password);
    }

    public static PasswordDialog newInstance() {
        return new PasswordDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        final EditText password = (EditText) view.findViewById(android.R.id.text1);
        ((CheckBox) view.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                // Checked shows the typed characters, unchecked masks them; TYPE_CLASS_TEXT stays
                // set so the field keeps plain text input.
                password.setInputType(InputType.TYPE_CLASS_TEXT | (on ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enter_password)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Editable text = password.getText();
                        // The text is copied into a char array of exactly its length, so the
                        // listener gets the characters as an array rather than a String. An empty
                        // field gives an empty array, not null.
                        char[] chars = new char[text.length()];
                        text.getChars(0, text.length(), chars, 0);
                        ((PasswordDialogListener) getTargetFragment()).onPasswordEntered(PasswordDialog.this, chars);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PasswordDialogListener) getTargetFragment()).onDialogCancelled(PasswordDialog.this);
                    }
                })
                .create();
    }
}
