/*
 * Collects FTPS connection settings in a form, checks them by connecting to the server, and stores
 * them as an account. The activity reads its intent action, "add" or "edit", and hosts an
 * AccountFragment that fills the form either from the intent extras or from the stored account's
 * user data. On submit, the fragment builds a "user@host" name and a user-data bundle and calls
 * verifyAccount, which runs ConnectTask off the main thread to open an FtpsFileSystem and resolve
 * the home directory. On success saveAccount writes the account and finishes with its name and
 * type as the result; on failure the exception message appears as a toast. The keys "home",
 * "encryption", "connection" and "encoding" are shared by the form code and the stored bundle.
 */
package com.brabevo.vfs.provider.ftps;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.R;
import com.brabevo.vfs.VfsBaseActivity;
import com.brabevo.vfs.util.AddressUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Properties;

public class AuthenticatorActivity extends VfsBaseActivity {

    public static final String TAG = AuthenticatorActivity.class.getSimpleName();

    /**
     * Copies each key of the bundle, with its value, into a Properties object so the user data can
     * be handed to FtpsFileSystem. A null bundle gives empty properties.
     */
    private Properties bundleToProperties(Bundle bundle) {
        Properties properties = new Properties();
        if (bundle != null) {
            Iterator iterator = bundle.keySet().iterator();
            while(iterator.hasNext()) {
                String key = (String) iterator.next();
                properties.put(key, bundle.get(key));
            }
        }
        return properties;
    }

    /**
     * Shows the failure message in a short toast and leaves the form open so the user can correct
     * it.
     */
    private void showError(Exception exception) {
        Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the account according to the intent action, then returns RESULT_OK with the account
     * name and the "ftps" type and closes the activity.
     */
    private void saveAccount(String authAccount, CharSequence password, Bundle userData) {
        switch (getIntent().getAction()) {
            case "add":
                addAccount(authAccount, password.toString(), userData);
                break;
            case "edit":
                editAccount(authAccount, password.toString(), userData);
                break;
        }
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, authAccount);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "ftps");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Creates a new "ftps" account named after the user@host string, with the password and the
     * settings bundle.
     */
    private void addAccount(String authAccount, String password, Bundle userData) {
        Account2 account = new Account2(authAccount, "ftps");
        AccountDb.getInstance(this).addAccount(account, password, userData);
    }

    /**
     * Removes the account named in the intent extras and adds one under the name built from the
     * form. A changed user or host therefore replaces the old entry rather than leaving it beside
     * the new one.
     */
    private void editAccount(String authAccount, String password, Bundle userData) {
        AccountDb accountManager = AccountDb.getInstance(this);
        Account2 account = new Account2(getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        accountManager.removeAccount(account);
        account = new Account2(authAccount, "ftps");
        accountManager.addAccount(account, password, userData);
    }

    /**
     * Starts the background check. Its outcome reaches saveAccount or showError through
     * onPostExecute, which runs on the main thread.
     */
    public void verifyAccount(String authAccount, String password, Bundle userData) {
        new ConnectTask(authAccount, password, userData).execute();
    }

    /**
     * Runs the connection test off the main thread. The succeeded and error fields carry the
     * outcome from doInBackground to onPostExecute.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void> {

        private Bundle userData;
        private String authAccount;
        private String password;

        /**
         * Set only in doInBackground and read only after it finishes, in onPostExecute.
         */
        private boolean succeeded;
        private Exception error;

        public ConnectTask(String authAccount, String password, Bundle userData) {
            this.authAccount = authAccount;
            this.password = password;
            this.userData = userData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Properties properties = bundleToProperties(userData);
                URI uri = new URI("ftps://" + authAccount);
                FtpsFileSystem fileSystem = new FtpsFileSystem(uri, properties, password);
                String home = userData.getString("home");
                // A missing or empty home, or the literal "$HOME", is replaced by the server's
                // working directory after login, so the stored account holds a concrete path.
                if (home == null || home.length() == 0 || home.equals("$HOME")) {
                    home = fileSystem.getWorkingDirectory();
                }
                // Writes the resolved home back into the same bundle that saveAccount later
                // stores.
                userData.putString("home", home);
                succeeded = true;
            } catch (URISyntaxException | IOException exception) {
                exception.printStackTrace();
                succeeded = false;
                error = exception;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (succeeded) {
                saveAccount(authAccount, password, userData);
            } else {
                showError(error);
            }
        }

    }

    public void cancel() {
        finish();
    }

    /**
     * Sets up the toolbar and, on first creation only, adds an AccountFragment with the title for
     * the action. After a restore, the fragment manager brings back the existing fragment, so
     * adding again would stack a second form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Fragment fragment;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.authenticator_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            fragment = null;
            switch (getIntent().getAction()) {
                case "add":
                    setTitle(R.string.ftps_add_account_title);
                    // For "edit", the extras carry the account name and type; for "add" they may
                    // carry a "host".
                    fragment = AccountFragment.newInstance(getIntent().getAction(),
                            getIntent().getExtras());
                    break;
                case "edit":
                    setTitle(R.string.ftps_edit_settings_title);
                    fragment = AccountFragment.newInstance(getIntent().getAction(),
                            getIntent().getExtras());
                    break;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
    }

    /**
     * The settings form. Its arguments hold the action and the activity's extras; onCreate unpacks
     * them, onCreateView wires the controls, and onViewCreated fills the fields.
     */
    public static class AccountFragment extends Fragment {

        private AuthenticatorActivity activity;
        private String action;
        private Bundle extras;

        /**
         * Stores the action and extras as arguments so they survive the fragment being recreated
         * by the system.
         */
        public static Fragment newInstance(String action, Bundle extras) {
            Bundle args = new Bundle();
            args.putString("action", action);
            args.putParcelable("extras", extras);

            Fragment fragment = new AccountFragment();
            fragment.setArguments(args);

            return fragment;
        }

        private String readText(View view, int id) {
            return ((EditText) view.findViewById(id)).getText().toString();
        }

        /**
         * "bob@host" gives "bob". It cuts at the first '@' and percent-decodes the user, which
         * buildUserAtHost encodes. Without '@' it returns null, and setFieldText then leaves the
         * user field untouched.
         */
        private String extractUser(String authAccount) {
            int indexOfAtChar = authAccount.indexOf('@');
            return indexOfAtChar == -1 ? null : Uri.decode(authAccount.substring(0, indexOfAtChar));
        }

        /**
         * Reads the form into a user-data bundle and hands user@host, the password and the bundle
         * to the activity for checking. The "name" entry is fixed to "File Server".
         */
        private void submit() {
            View view = getView();

            Bundle userData = new Bundle();
            userData.putString("name", "File Server");

            String host = buildUserAtHost(view);
            String password = readText(view, R.id.password);

            String home = ((TextView) view.findViewById(R.id.path)).getText().toString();
            userData.putString("home", home);

            // Each checked radio button writes its key. If neither button of a pair is checked,
            // the key is left out, and fillEncryption and fillConnectionMode then fall back to
            // their defaults.
            boolean implicitEnabled = ((RadioButton) view.findViewById(R.id.implicit_button)).isChecked();
            if (implicitEnabled) {
                userData.putString("encryption", "implicit");
            }
            boolean explicitEnabled = ((RadioButton) view.findViewById(R.id.explicit_button)).isChecked();
            if (explicitEnabled) {
                userData.putString("encryption", "explicit");
            }
            boolean activeEnabled = ((RadioButton) view.findViewById(R.id.active_button)).isChecked();
            if (activeEnabled) {
                userData.putString("connection", "active");
            }
            boolean passiveEnabled = ((RadioButton) view.findViewById(R.id.passive_button)).isChecked();
            if (passiveEnabled) {
                userData.putString("connection", "passive");
            }
            // Stores the selected item's text; fillEncoding later matches the spinner items
            // against this string.
            String encoding = ((Spinner) view.findViewById(R.id.encoding_spinner)).getSelectedItem().toString();
            userData.putString("encoding", encoding);

            activity.verifyAccount(host, password, userData);
        }

        /**
         * For "add", the host comes from the extras' "host" if present, otherwise from a guessed
         * local-network address, and the other settings come from the extras when given. For
         * "edit", the stored account's name, password and user data fill every field.
         */
        private void populateFields(View view) {
            EditText hostView = (EditText) view.findViewById(R.id.host);
            if ("add".equals(action)) {
                if (extras != null && extras.containsKey("host")) {
                    hostView.setHint(extras.getString("host"));
                    setFieldText(view, R.id.host, extras.getString("host"));
                } else {
                    String address = defaultHost();
                    if (address != null) {
                        hostView.setHint(address);
                    }
                    // setFieldText ignores null, so with no local address the host field stays
                    // empty.
                    setFieldText(view, R.id.host, address);
                }
                if (extras != null) {
                    fillFields(view, null, extras);
                }
            } else if ("edit".equals(action)) {
                AccountDb accountManager = AccountDb.getInstance(getContext());
                Account2 account1 = new Account2(extras.getString(AccountManager.KEY_ACCOUNT_NAME),
                        extras.getString(AccountManager.KEY_ACCOUNT_TYPE));
                Bundle userData = accountManager.getUserData(account1);
                hostView.setHint(extractHost(account1.name));
                // Takes everything after the first '@', or the whole name when there is none,
                // since -1 plus 1 is 0. A port stays in the field, while the hint from extractHost
                // drops it: "bob@srv:2121" gives the field "srv:2121" and the hint "srv".
                setFieldText(view, R.id.host, account1.name.substring(account1.name.indexOf('@') + 1));
                setFieldText(view, R.id.user, extractUser(account1.name));
                setFieldText(view, R.id.password, accountManager.getPassword(account1));
                fillFields(view, account1.name, userData);
            }
        }

        /**
         * Sets the text and places the cursor at its end. Null leaves the field as it is.
         */
        private void setFieldText(View view, int fieldId, String text) {
            if (text != null) {
                EditText editText = (EditText) view.findViewById(fieldId);
                editText.setText(text);
                editText.setSelection(text.length());
            }
        }

        /**
         * Fills the advanced settings from a user-data bundle in a fixed order: path, encryption,
         * connection mode, then encoding.
         */
        private void fillFields(View view, String authAccount, Bundle userData) {
            fillPath(view, userData);
            fillEncryption(view, userData);
            fillConnectionMode(view, userData);
            fillEncoding(view, userData);
        }

        private void fillPath(View view, Bundle userData) {
            // A missing key gives null, which clears the path field.
            String path = userData.containsKey("home") ? userData.getString("home") : null;
            EditText pathView = (EditText) view.findViewById(R.id.path);
            pathView.setText(path);
        }

        private void fillEncryption(View view, Bundle userData) {
            String encryption = userData.getString("encryption");
            // A missing encryption value comes through as null, which selectEncryption treats as
            // explicit.
            selectEncryption(view, encryption);
        }

        // Checks the button of the given encryption; any value but "implicit" checks explicit.
        private void selectEncryption(View view, String encryption) {
            ((RadioButton) view.findViewById(R.id.implicit_button)).setChecked("implicit".equals(encryption));
            ((RadioButton) view.findViewById(R.id.explicit_button)).setChecked(!"implicit".equals(encryption));
        }

        /**
         * Only an exact "active" or "passive" changes the buttons. Any other value, including
         * null, leaves the layout's defaults.
         */
        private void fillConnectionMode(View view, Bundle userData) {
            String connection = userData.getString("connection");
            if ("active".equals(connection)) {
                ((RadioButton) view.findViewById(R.id.active_button)).setChecked(true);
                ((RadioButton) view.findViewById(R.id.passive_button)).setChecked(false);
            } else if ("passive".equals(connection)) {
                ((RadioButton) view.findViewById(R.id.passive_button)).setChecked(true);
                ((RadioButton) view.findViewById(R.id.active_button)).setChecked(false);
            }
        }

        /**
         * Selects the first spinner item equal to the stored encoding. No match, or null, keeps
         * the current selection.
         */
        private void fillEncoding(View view, Bundle userData) {
            String encoding = userData.getString("encoding");
            Spinner spinner = (Spinner) view.findViewById(R.id.encoding_spinner);
            for (int i = 0; i < spinner.getCount(); i += 1) {
                if (spinner.getItemAtPosition(i).equals(encoding)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        /**
         * Builds the account name "user@host" with the user percent-encoded, so an '@' or ':'
         * inside the user cannot be taken for a separator. An empty user gives just the host; user
         * "a@b" and host "srv" give "a%40b@srv".
         */
        private String buildUserAtHost(View view) {
            StringBuilder builder;
            String user;

            builder = new StringBuilder();

            user = Uri.encode(readText(view, R.id.user));
            if (user.length() != 0) {
                builder.append(user);
                builder.append('@');
            }

            return builder.append(readText(view, R.id.host)).toString();
        }

        /**
         * Returns the part between the first '@' (or the start) and the next ':'. "bob@srv:990"
         * gives "srv", and "srv" gives "srv".
         */
        private String extractHost(String authAccount) {
            int indexOfAtChar = authAccount.indexOf('@');
            int indexOfFirstChar = indexOfAtChar == -1 ? 0 : indexOfAtChar + 1;
            int indexOfColonChar = authAccount.indexOf(':', indexOfFirstChar);
            return authAccount.substring(indexOfFirstChar,
                    indexOfColonChar == -1 ? authAccount.length() : indexOfColonChar);
        }

        private void cancel() {
            activity.cancel();
        }

        // Suggests the local network's address with the last part replaced by 0.
        private String defaultHost() {
            String address = null;
            String myAddress = AddressUtils.getLocalIpAddress(getContext());
            if (myAddress != null) {
                int offset = myAddress.lastIndexOf('.');
                if (offset != -1) {
                    address = myAddress.substring(0, offset + 1) + "0";
                }
            }
            return address;
        }

        /**
         * Keeps the host activity, cast to AuthenticatorActivity, for the submit and cancel calls,
         * so the fragment works only inside that activity.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.activity = (AuthenticatorActivity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // The extras can be null, for example for an "add" intent without extras;
            // populateFields checks for that in the "add" branch.
            action = args.getString("action");
            extras = (Bundle) args.getParcelable("extras");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.ftps_account, container, false);

            // When an "add" request supplies a host, the host field is disabled, so only the user,
            // password and settings can change.
            if ((action.equals("add")) &&
                    (extras != null) && (extras.containsKey("host"))) {
                view.findViewById(R.id.host).setEnabled(false);
            }

            View expandView = view.findViewById(R.id.expand);
            ImageView expandIcon = (ImageView) expandView.findViewById(R.id.expand_icon);
            Resources.Theme theme = getContext().getTheme();
            final TypedValue value = new TypedValue ();
            // Resolves the theme's accent color once, so the touch listener can tint the expand
            // icon with it.
            theme.resolveAttribute (R.attr.colorAccent, value, true);
            final int accentColor = value.data;
            // Tints the icon while pressed and clears the tint on release or cancel. Returning
            // false lets the click listener still receive the tap.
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
                            break;
                    }
                    return false;
                }
            });

            final View advancedView = view.findViewById(R.id.advanced_properties);
            // Toggles the advanced settings section and swaps the arrow icon to match its state.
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

            // Both encryption buttons go through selectEncryption, which checks the chosen one and
            // unchecks the other.
            view.findViewById(R.id.implicit_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectEncryption(view, "implicit");
                }
            });
            view.findViewById(R.id.explicit_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectEncryption(view, "explicit");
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
                    cancel();
                }
            });

            EditText passwordView = (EditText) view.findViewById(R.id.password);
            // The keyboard's Done action on the password field submits the form like the positive
            // button. Other actions return false and keep their default handling.
            passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit();
                        handled = true;
                    }
                    return handled;
                }
            });

            return view;
        }

        /**
         * Fills the fields once the view exists, so the findViewById lookups in the fill methods
         * succeed.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            populateFields(view);
        }

    }

}
