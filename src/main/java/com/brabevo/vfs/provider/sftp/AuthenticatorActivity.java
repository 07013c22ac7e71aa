/*
 * Hosts an SFTP account form for the intent action "add" or "edit", validates the entered server
 * in the background, then saves the account and returns it to the caller. AccountFragment collects
 * user, host, password and home path, joins user and host into "user@host", and passes them to
 * authenticate. authenticate starts ValidateAccountTask, which opens an SftpFileProvider off the
 * UI thread and, when the home path is blank or "$HOME", replaces it with the server's working
 * directory. On success the task stores the account in AccountDb, where an edit removes the old
 * entry before adding the new one, then sets RESULT_OK and finishes. On failure it shows the error
 * message as a toast and leaves the form open.
 */
package com.brabevo.vfs.provider.sftp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.R;
import com.brabevo.vfs.util.AddressUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

public class AuthenticatorActivity extends AppCompatActivity {
    public static final String TAG = AuthenticatorActivity.class.getSimpleName();

    /**
     * Runs the connection check off the UI thread. doInBackground sets either succeeded or error,
     * and onPostExecute reads them on the UI thread once the background work ends.
     */
    private class ValidateAccountTask extends AsyncTask<Void, Void, Void> {
        private String host;
        private String password;
        private Bundle options;
        private boolean succeeded;
        private Exception error;

        public ValidateAccountTask(String host, String password, Bundle options) {
            this.host = host;
            this.password = password;
            this.options = options;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Every option, including "name" and "home", is handed to the provider as a
                // connection property.
                Properties properties = toProperties(options);
                // The five-argument constructor treats host as the authority. A value such as
                // "user@host:22" therefore carries the user info, host and port together, and the
                // path, query and fragment stay empty.
                URI uri = new URI(
                        "sftp", host, null, null, null
                );
                // If building the provider or reading its working directory throws IOException,
                // the catch below records the failure.
                SftpFileProvider fileSystem = new SftpFileProvider(uri, properties, password);
                String path = options.getString("home");
                // A blank home path or the literal "$HOME" is resolved to the server's current
                // directory and written back into options, so the saved account holds a concrete
                // path.
                if (path == null || path.length() == 0 || path.equals("$HOME"))
                    path = fileSystem.getWorkingDirectory();
                options.putString("home", path);
                succeeded = true;
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
                succeeded = false;
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread, which is why saving, finishing and the toast
            // happen here rather than in doInBackground.
            if (succeeded)
                saveAndFinish(host, password, options);
            else
                showError(error);
        }
    }

    /**
     * Copies each bundle entry by key into a new Properties. A null bundle gives an empty
     * Properties.
     */
    private Properties toProperties(Bundle bundle) {
        Properties properties = new Properties();
        if (bundle != null)
            for (String key : bundle.keySet())
                properties.put(key, bundle.get(key));
        return properties;
    }

    private void showError(Exception error) {
        Toast.makeText(AuthenticatorActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * name is the "user@host" address built by the fragment. The same intent action that chose the
     * form decides whether the account is added or replaced.
     */
    private void saveAndFinish(String name, CharSequence password, Bundle options) {
        switch (getIntent().getAction()) {
            case "add":
                addAccount(name, password.toString(), options);
                break;
            case "edit":
                editAccount(name, password.toString(), options);
                break;
        }
        // The result carries the account name and the fixed type "sftp", the same keys
        // IntentFactory uses for edit intents.
        Intent intent = new Intent();
        intent.putExtra("authAccount", name);
        intent.putExtra("accountType", "sftp");
        setResult(RESULT_OK, intent);
        finish();
    }

    private void addAccount(String name, String password, Bundle bundle) {
        Account2 account2 = new Account2(name, "sftp");
        AccountDb.getInstance(this).addAccount(account2, password, bundle);
    }

    /**
     * Editing is done as a replace. The account named in the launching intent is removed first,
     * then a new "sftp" account is added under the possibly changed name with the new password and
     * options.
     */
    private void editAccount(String name, String password, Bundle options) {
        Intent intent = getIntent();
        Account2 account2 = new Account2(
                intent.getStringExtra("authAccount"), intent.getStringExtra("accountType")
        );
        Account2 newAccount = new Account2(name, "sftp");
        AccountDb am = AccountDb.getInstance(this);
        am.removeAccount(account2);
        am.addAccount(newAccount, password, options);
    }

    /**
     * Returns at once. The outcome arrives later through ValidateAccountTask.onPostExecute, which
     * either finishes the activity or shows a toast.
     */
    public void authenticate(String host, String password, Bundle options) {
        new ValidateAccountTask(host, password, options).execute();
    }

    public void cancel() {
        finish();
    }

    /**
     * Form for one account. It reads its action and the launching intent's extras from its
     * arguments and sends submit and cancel back through the owning activity.
     */
    public static class AccountFragment extends Fragment {
        public static final String TAG = AccountFragment.class.getSimpleName();
        private AuthenticatorActivity activity;
        private String action;
        private Bundle extras;

        /**
         * The extras bundle is stored whole as a parcelable, so onCreate can restore the action
         * and extras after the fragment is recreated.
         */
        public static Fragment newInstance(String action, Bundle extras) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putParcelable("extras", extras);
            Fragment fragment = new AccountFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast requires the fragment to be attached to AuthenticatorActivity, because
            // submit and onCancel call through this reference.
            activity = (AuthenticatorActivity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            action = arguments.getString("action");
            extras = arguments.getParcelable("extras");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.sftp_account, container, false);

            //if account is preset and user cannot alter it, then disable host field
            if (action.equals("add")
                    && extras != null && extras.containsKey("host"))
                view.findViewById(R.id.host).setEnabled(false);

            final View expandView = view.findViewById(R.id.expand);
            final ImageView expandIcon = (ImageView) expandView.findViewById(R.id.expand_icon);
            Resources.Theme theme = getContext().getTheme();
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
            final int accentColor = typedValue.data;
            // Tints the arrow with the theme accent while it is pressed and clears the tint on
            // release or cancel. Returning false lets the click listener below still receive the
            // tap.
            expandView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            expandIcon.setColorFilter(accentColor);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            expandIcon.setColorFilter(null);
                    }
                    return false;
                }
            });
            final View advancedView = view.findViewById(R.id.advanced_properties);
            // Each tap flips the advanced section between GONE and VISIBLE and swaps the arrow
            // icon to match.
            expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (advancedView.getVisibility() == View.GONE) {
                        advancedView.setVisibility(View.VISIBLE);
                        expandIcon.setImageResource(R.drawable.ic_expand_less_black_24dp);
                    } else {
                        advancedView.setVisibility(View.GONE);
                        expandIcon.setImageResource(R.drawable.ic_expand_more_black_24dp);
                    }
                }
            });
            view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
            view.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel();
                }
            });
            //if action complete is clicked on keyboard
            ((EditText) view.findViewById(R.id.password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done action submits just like the positive button. Other
                    // actions return false so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit();
                        return true;
                    }
                    return false;
                }
            });

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            populateFields(view);
        }

        /**
         * For "add", the host comes from a preset in the extras, or else from a guessed local
         * subnet. For "edit", every field is read from the stored account named by authAccount and
         * accountType.
         */
        private void populateFields(View view) {
            EditText hostInput = (EditText) view.findViewById(R.id.host);
            if ("add".equals(action)) {
                if (extras != null && extras.containsKey("host")) {
                    hostInput.setHint(extras.getString("host"));
                    setFieldText(view, R.id.host, extras.getString("host"));
                } else {
                    String host = guessHost();
                    if (host != null)
                        hostInput.setHint(host);
                    setFieldText(view, R.id.host, host);
                }
                populatePath(view, null);
            } else if ("edit".equals(action)) {
                AccountDb am = AccountDb.getInstance(getContext());
                Account2 account2 = new Account2(
                        extras.getString("authAccount"),
                        extras.getString("accountType")
                );
                Bundle bundle = am.getUserData(account2);
                hostInput.setHint(extractHost(account2.name));
                // The host field gets everything after the first '@', port included, while the
                // hint from extractHost drops the port. For "user@host:22" the field shows
                // "host:22" and the hint shows "host". With no '@', indexOf gives -1 and
                // substring(0) keeps the whole name.
                setFieldText(view, R.id.host, account2.name.substring(account2.name.indexOf('@') + 1));
                setFieldText(view, R.id.user, extractUser(account2.name));
                setFieldText(view, R.id.password, am.getPassword(account2));
                populatePath(view, bundle);
            }
        }

        /**
         * A null text leaves the field unchanged. Otherwise the cursor is placed after the last
         * character.
         */
        private void setFieldText(View view, int viewId, String text) {
            if (text != null) {
                EditText editText = (EditText) view.findViewById(viewId);
                editText.setText(text);
                editText.setSelection(text.length());
            }
        }

        /**
         * "user@host" gives "user". A name without '@' gives null, which setFieldText skips, so
         * the user field stays empty.
         */
        private String extractUser(String name) {
            int atIndex = name.indexOf('@');
            if (atIndex == -1)
                return null;
            return name.substring(0, atIndex);
        }

        private void populatePath(View view, Bundle bundle) {
            setPathText(view, bundle);
        }

        private String guessHost() {
            String ipAddress = AddressUtils.getLocalIpAddress(getContext());
            if (ipAddress != null) {
                int index = ipAddress.lastIndexOf('.');
                if (index != -1)
                    return ipAddress.substring(0, index + 1) + "0";
            }
            return null;
        }

        private String extractHost(String name) {
            //if '@' exists then host starts from next character, otherwise starts from 0 offset
            int startIndex = name.indexOf('@');
            if (startIndex == -1)
                startIndex = 0;
            else
                ++startIndex;
            //if ':' exists then a port follows and the host ends there,
            //otherwise just take the rest of the string
            int endIndex = name.indexOf(':', startIndex);
            if (endIndex == -1)
                endIndex = name.length();
            // For "user@host:22", '@' is at 4 so start is 5, ':' is at 9, and the result is
            // "host".
            return name.substring(startIndex, endIndex);
        }

        private void setPathText(View view, Bundle bundle) {
            // Only an edit shows the stored home path. For "add" the field is set to null, which
            // leaves it empty.
            String path = action.equals("edit")
                    ? bundle.getString("home") : null;
            ((EditText) view.findViewById(R.id.path))
                    .setText(path);
        }

        /**
         * This local bundle shadows the extras field. It holds a fixed display name and the raw
         * path, and a blank path is resolved later by ValidateAccountTask.
         */
        private void submit() {
            Bundle extras = new Bundle();
            View view = getView();
            extras.putString("name", "File Server");
            String host = buildAddress(view);
            String password = textOf(view, R.id.password);
            String path = ((TextView) view.findViewById(R.id.path))
                    .getText().toString();
            extras.putString("home", path);
            activity.authenticate(host, password, extras);
        }

        private void onCancel() {
            activity.cancel();
        }

        /**
         * Gives "user@host", or just the host text when the user field is empty.
         */
        private String buildAddress(View view) {
            StringBuilder stringBuilder = new StringBuilder();
            String user = textOf(view, R.id.user);
            String host = textOf(view, R.id.host);
            if (user.length() != 0)
                stringBuilder.append(user).append('@');
            stringBuilder.append(host);
            return stringBuilder.toString();
        }

        private String textOf(View root, int viewId) {
            EditText editText = (EditText) root.findViewById(viewId);
            return editText.getText().toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticator_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change, the fragment manager restores the existing form under this
        // tag. The check keeps a second copy from being added.
        if (fragmentManager.findFragmentByTag(AccountFragment.TAG) == null) {
            Fragment fragment = null;
            // Any action other than "add" or "edit" leaves fragment null, so no form is shown.
            switch (getIntent().getAction()) {
                case "add":
                    setTitle(R.string.sftp_add_account_title);
                    fragment = AccountFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
                    break;
                case "edit":
                    setTitle(R.string.sftp_edit_settings_title);
                    fragment = AccountFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
                    break;
            }
            if (fragment != null)
                fragmentManager.beginTransaction().add(R.id.content, fragment, AccountFragment.TAG).commit();
        }
    }
}
