/*
 * Screen that asks for a password and hands it back to the caller as the activity result. onCreate
 * shows a PasswordDialogFragment, which reads the text as a char array when the keyboard's Done
 * action or the OK button is used, and calls finishWithPassword on its host. Cancel calls cancel,
 * which returns RESULT_CANCELED. The fragment relies on onAttach having stored the host, and it
 * must be hosted by this activity.
 */
package com.brabevo.vfs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class BasicAuthActivity extends android.support.v7.app.AppCompatActivity {

    public static class PasswordDialogFragment extends android.support.v4.app.DialogFragment {

        private BasicAuthActivity activity;

        private void bindViews(View view) {
            final EditText password = (EditText) view.findViewById(android.R.id.text1);

            // Pressing the keyboard's Done action submits the password directly, just like the OK
            // button.
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int actionId,
                        KeyEvent event) {

                    if (actionId == EditorInfo.IME_ACTION_DONE)
                        submitPassword();

                    // Returning false lets the default editor handling continue after the submit.
                    return false;
                }
            });

            CheckBox showPassword = (CheckBox) view.findViewById(R.id.checkBox);

            showPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button,
                        boolean on) {
                    setPasswordVisible(password, on);
                }
            });

            // Applies the checkbox's current state once at bind time, so the field matches it
            // before the user first toggles it.
            setPasswordVisible(password, showPassword.isChecked());
        }

        private void applyInputType(EditText password, int inputType) {
            // The selection is saved and restored because changing the input type can move the
            // cursor. This keeps it where the user left it after a show/hide toggle.
            int select1 = password.getSelectionStart();
            int select2 = password.getSelectionEnd();
            password.setInputType(inputType);
            password.setSelection(select1, select2);
        }

        private void setPasswordVisible(EditText password, boolean visible) {
            // The text class is combined with either the visible-password or the masked-password
            // variation, so only the masking changes between the two states.
            int inputType = InputType.TYPE_CLASS_TEXT;

            if (visible)
                inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            else
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;

            applyInputType(password, inputType);
        }

        private void submitPassword() {
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) getDialog();
            EditText password = (EditText) dialog.findViewById(android.R.id.text1);
            Editable chars = password.getText();

            // Copies the characters into a char array instead of creating a String, and passes
            // that array to the host as is.
            char[] array = new char[chars.length()];
            chars.getChars(0, chars.length(), array, 0);

            activity.finishWithPassword(this, array);
        }

        @Override
        public Dialog onCreateDialog(Bundle icicle) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_password, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Enter password")
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitPassword();
                        }})
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.cancel(PasswordDialogFragment.this);
                        }
                    });

            bindViews(view);

            return builder.create();
        }

        @Override
        public void onAttach(Activity host) {
            super.onAttach(host);
            // The host is cast to BasicAuthActivity, so attaching this fragment to any other
            // activity throws ClassCastException.
            activity = (BasicAuthActivity) host;
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }
    }

    public void finishWithPassword(PasswordDialogFragment fragment, char[] password) {
        Intent intent = getIntent();
        // The password is added to the launching intent, which is then returned as the result
        // data, so the caller's original extras come back with it.
        intent.putExtra("password", password);
        setResult(RESULT_OK, intent);

        finish();
    }

    public void cancel(android.support.v4.app.DialogFragment fragment) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.authenticator_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the dialog only on first creation. After recreation, the fragment manager restores
        // the dialog that is already shown, so a second one is never added.
        if (icicle == null) {
            PasswordDialogFragment password = new PasswordDialogFragment();
            password.show(getSupportFragmentManager(), null);
        }
    }
}
