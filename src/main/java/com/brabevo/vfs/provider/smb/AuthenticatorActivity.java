/*
 * Shows a login dialog for the SMB URI in the launching intent and checks the typed credentials by
 * listing that URI with jcifs on a background thread. The dialog fragment reads the URI from its
 * arguments and disables its fields while LoginTask runs. When the task ends, the fragment either
 * calls the activity's finishWithCredentials or shows the access-denied view and re-enables input.
 * finishWithCredentials puts the encoded username into the URI authority, saves the password as an
 * "smb" account keyed by that authority, and finishes with RESULT_OK. The Cancel button finishes
 * with RESULT_CANCELED.
 */
package com.brabevo.vfs.provider.smb;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.R;

public class AuthenticatorActivity extends AppCompatActivity {

    public static final String TAG = AuthenticatorActivity.class.getSimpleName();
    /**
     * Account store set in onCreate; finishWithCredentials needs it through saveCredentials.
     */
    private AccountDb manager;

    /**
     * Looks up an "smb" account whose name equals the key, which is the encoded authority such as
     * user@host or user@host:445. Updates the password of the first match, or adds a new account
     * when none matches.
     */
    private void saveCredentials(String host, String password) {
        Account2[] accounts = manager.getAccounts("smb");
        Account2 account = null;
        for (Account2 a : accounts) {
            if (a.name.equals(host)) {
                account = a;
                break;
            }
        }

        if (account == null) {
            account = new Account2(host, "smb");
            manager.addAccount(account, password, null);
        } else {
            manager.setPassword(account, password);
        }
    }

    public void finishWithCredentials(Uri uri, CharSequence username, CharSequence password) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Uri.encode(username.toString()))
                .append('@')
                .append(uri.getHost());

        // getPort returns -1 when the URI has no port, so no ":port" is appended then.
        if (uri.getPort() != -1) {
            sb.append(':')
                    .append(uri.getPort());
        }

        final Uri.Builder builder = new Uri.Builder();

        Uri newuri = builder.scheme(uri.getScheme())
                .encodedAuthority(sb.toString())
                .encodedPath(uri.getEncodedPath())
                .query(uri.getQuery())
                .encodedFragment(uri.getEncodedFragment())
                .build();


        saveCredentials(newuri.getEncodedAuthority(), password.toString());

        // The launching intent is reused as the result, so its extras go back with the new data
        // URI.
        final Intent intent = getIntent();
        intent.setData(newuri);

        setResult(RESULT_OK, intent);
        finish();
    }

    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        manager = AccountDb.getInstance(this);
        setContentView(R.layout.authenticator_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on first creation: after a configuration change the fragment manager restores the
        // existing dialog, and adding another would show a second one.
        if (bundle == null) {
            AuthDialogFragment.newInstance(getIntent().getData())
                    .show(getSupportFragmentManager(), null);
        }
    }


    public static class AuthDialogFragment extends DialogFragment {

        private Uri uri;
        private AuthenticatorActivity activity;

        /**
         * The URI travels in the fragment arguments under "data", so it survives re-creation;
         * onCreate reads it back.
         */
        public static AuthDialogFragment newInstance(Uri data) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("data", data);

            AuthDialogFragment fragment = new AuthDialogFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Hides any earlier error, shows progress and disables the fields and OK button, so input
         * cannot be used while LoginTask runs; showError re-enables them.
         */
        private void startLogin(Uri uri, CharSequence username, CharSequence password) {
            final AlertDialog dialogfragment = (AlertDialog) getDialog();
            final View accessDenied = dialogfragment.findViewById(R.id.access_denied);

            if (accessDenied != null)
                accessDenied.setVisibility(View.GONE);

            final View progress = dialogfragment.findViewById(R.id.progressBar);
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }

            setFieldsEnabled(dialogfragment, false);

            new LoginTask(uri, username, password).execute();
        }

        private void setFieldsEnabled(AlertDialog dialog, boolean flag) {
            final View username = dialog.findViewById(R.id.username);
            if (username != null) {
                username.setEnabled(flag);
            }

            final View passwordd = dialog.findViewById(R.id.password);
            if (passwordd != null) {
                passwordd.setEnabled(flag);
            }

            final View checkBox = dialog.findViewById(R.id.checkBox);
            if (checkBox != null) {
                checkBox.setEnabled(flag);
            }

            // -1 is the value of DialogInterface.BUTTON_POSITIVE, the OK button.
            final View okButton = dialog.getButton(-1);
            if (okButton != null) {
                okButton.setEnabled(flag);
            }
        }

        /**
         * The keyboard's Done action on the password field submits just as OK does, and returning
         * false lets default handling continue. The checkbox toggles password visibility, and the
         * final call applies its current state once at setup.
         */
        private void initViews(View view) {
            final EditText password = (EditText) view.findViewById(R.id.password);
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit();
                    }
                    return false;
                }
            });

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    setPasswordVisible(password, checked);
                }
            });
            setPasswordVisible(password, checkBox.isChecked());
        }

        /**
         * Changing the input type resets the cursor, so the selection is saved and restored. For
         * example, a cursor after "secret" stays at 6.
         */
        private void setInputTypeKeepSelection(EditText editText, int type) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            editText.setInputType(type);
            editText.setSelection(start, end);
        }

        /**
         * Combines TYPE_CLASS_TEXT with either the visible-password or the masked-password
         * variation.
         */
        private void setPasswordVisible(EditText editText, boolean flag) {
            final int type = InputType.TYPE_CLASS_TEXT | (flag
                    ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setInputTypeKeepSelection(editText, type);
        }

        private void submitCredentials(CharSequence username, CharSequence password) {
            activity.finishWithCredentials(uri, username, password);
        }

        /**
         * Returns early if the dialog is gone. The exception itself is not displayed; only the
         * access-denied view is shown.
         */
        private void showError(Exception ex) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog == null) {
                return;
            }
            final View progress = dialog.findViewById(R.id.progressBar);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }

            final View accessDenied = dialog.findViewById(R.id.access_denied);
            if (accessDenied != null) {
                accessDenied.setVisibility(View.VISIBLE);
            }

            setFieldsEnabled(dialog, true);
        }

        /**
         * Either value is null if its view is missing; LoginTask then falls back to jcifs
         * configuration.
         */
        private void submit() {
            final AlertDialog dialog = (AlertDialog) getDialog();

            final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username);
            Editable username = (usernameEdit != null) ? usernameEdit.getText() : null;

            final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password);
            Editable password = (passwordEdit != null) ? passwordEdit.getText() : null;

            startLogin(uri, username, password);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final View content = getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.smb_authenticator, null);
            initViews(content);

            // The positive button gets no listener here; onShow installs its own click handler,
            // which replaces the one that would dismiss the dialog, so a failed login leaves the
            // dialog open.
            final AlertDialog.Builder dialogBuilder = new AlertDialog
                    .Builder(getActivity())
                    .setTitle("Windows Security")
                    .setView(content)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.cancel();
                        }
                    });

            final AlertDialog dialog = dialogBuilder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the button only once the dialog has been shown, which is
                    // why the handler is installed here.
                    final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submit();
                        }
                    });
                }
            });
            return dialog;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host activity must be an AuthenticatorActivity, otherwise this cast throws
            // ClassCastException.
            this.activity = (AuthenticatorActivity) activity;
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            if (getArguments() != null) {
                uri = getArguments().getParcelable("data");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        /**
         * Runs the jcifs check off the main thread and hands the outcome back on the main thread.
         * The outcome travels in the success and error fields, not in the Void return value.
         */
        private class LoginTask extends AsyncTask<Void, Void, Void> {

            private CharSequence username;
            private CharSequence password;
            private String domain;

            private Uri uri;
            private boolean success;
            private Exception error;

            public LoginTask(Uri uri, CharSequence username, CharSequence password) {
                this.uri = uri;
                this.username = username;
                this.password = password;
            }

            /**
             * Null or empty fields fall back to jcifs Config properties. domain is only ever
             * assigned here, so it always comes from jcifs.smb.client.domain. The credentials
             * count as valid if listFiles returns without throwing; any exception, runtime ones
             * included, is caught and marks failure.
             */
            protected Void login(Void... voids) {
                try {
                    if (domain == null || domain.length() == 0) {
                        domain = Config.getProperty("jcifs.smb.client.domain");
                    }
                    if (username == null || username.length() == 0) {
                        username = Config.getProperty("jcifs.smb.client.username", "");
                    }
                    if (password == null || password.length() == 0) {
                        password = Config.getProperty("jcifs.smb.client.password", "");
                    }

                    NtlmPasswordAuthentication credentials = new NtlmPasswordAuthentication(domain, username.toString(), password.toString());
                    SmbFile auth = new SmbFile(uri.toString(), credentials);
                    auth.listFiles();
                    success = true;
                } catch (Exception e) {
                    error = new Exception(e);
                    success = false;
                }
                return null;
            }

            /**
             * On success, the values actually used go to the activity, including any fallbacks
             * taken from Config.
             */
            protected void onLoginDone(Void aVoid) {
                if (success) {
                    submitCredentials(username, password);
                } else {
                    showError(error);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return login(voids);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLoginDone(aVoid);
            }

        }
    }
}
