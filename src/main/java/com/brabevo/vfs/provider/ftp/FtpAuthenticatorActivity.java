/*
 * Lets the user add or edit an FTP account and saves it only after a test connection succeeds. The
 * intent action, "add" or "edit", sets the title and is handed to AccountFragment, which fills the
 * form and later turns it into a "user@host" name, a password and a settings Bundle. Submitting
 * calls verifyConnection, whose ConnectTask opens an FtpFileProvider off the main thread and
 * resolves the home folder. On success finishWithAccount stores the account in AccountDb and
 * returns its name and type "ftp" as RESULT_OK; on failure a toast shows the exception message and
 * the form stays open.
 */
package com.brabevo.vfs.provider.ftp;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import java.util.Properties;

public class FtpAuthenticatorActivity extends VfsBaseActivity {
  public static final String TAG = FtpAuthenticatorActivity.class.getSimpleName();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.authenticator_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    FragmentManager fm = getSupportFragmentManager();
    // The fragment is looked up by tag so that when the activity is recreated the restored
    // fragment is reused instead of a second one being added on top.
    Fragment f = fm.findFragmentByTag(AccountFragment.TAG);
    if (f == null) {
      Fragment accountFragment = null;
      // Only "add" and "edit" create a fragment; any other action leaves accountFragment null, so
      // nothing is added to the content view.
      switch (getIntent().getAction()) {
        case "add":
          setTitle(R.string.ftp_add_account_title);
          accountFragment = AccountFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
          break;
        case "edit":
          setTitle(R.string.ftp_edit_settings_title);
          String accountName = getIntent().getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
          accountFragment = AccountFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
          break;
      }
      if (accountFragment != null) {
        fm.beginTransaction().add(R.id.content, accountFragment, AccountFragment.TAG).commit();
      }
    }
  }

  /**
   * Copies every key of the Bundle into Properties with its value object unchanged; a null Bundle
   * gives empty Properties.
   */
  private Properties bundleToProperties(Bundle account) {
    Properties properties = new Properties();
    if (account != null) {
      for (String key : account.keySet()) {
        properties.put(key, account.get(key));
      }
    }
    return properties;
  }

  /**
   * The result is not returned here; ConnectTask reports it later on the main thread through
   * finishWithAccount or showError.
   */
  public void verifyConnection(String user, String password, Bundle settings) {
    new ConnectTask(user, password, settings).execute();
  }

  public void closeActivity() {
    this.finish();
  }

  /**
   * Holds the account form. The action and extras travel in the fragment arguments, so they are
   * still there after the fragment is recreated.
   */
  public static class AccountFragment extends Fragment {
    public static final String TAG = AccountFragment.class.getSimpleName();
    private FtpAuthenticatorActivity activity;
    private String action;
    private Bundle extras;

    public static Fragment newInstance(String action, Bundle extras) {
      Bundle args = new Bundle();
      args.putString("action", action);
      args.putParcelable("extras", extras);
      Fragment accountFragment = new AccountFragment();
      accountFragment.setArguments(args);
      return accountFragment;
    }

    /**
     * The cast requires the host to be FtpAuthenticatorActivity; cancel and submit call back into
     * it through this field.
     */
    @Override public void onAttach(Context context) {
      super.onAttach(context);
      activity = (FtpAuthenticatorActivity) getActivity();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle args = getArguments();
      action = args.getString("action");
      extras = args.getParcelable("extras");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.ftp_account, container, false);
      // When an "add" request arrives with a preset host, the host field is locked so the host
      // can't be changed.
      if (action.equals("add")) {
        if (extras != null && extras.containsKey("host")) {
          v.findViewById(R.id.host).setEnabled(false);
        }
      }
      final View expandB = v.findViewById(R.id.expand);
      final ImageView expandIcon = (ImageView) expandB.findViewById(R.id.expand_icon);
      Resources.Theme theme = getContext().getTheme();
      TypedValue typedValue = new TypedValue();
      // The theme's accent colour tints the expand icon only while a finger is down on the button.
      theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
      final int accentColor = typedValue.data;
      // Returning false leaves the event unconsumed, so the click listener below still receives
      // the tap.
      expandB.setOnTouchListener(new View.OnTouchListener() {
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
      final View advancedProperties = v.findViewById(R.id.advanced_properties);
      expandB.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (advancedProperties.getVisibility() == View.GONE) {
            advancedProperties.setVisibility(View.VISIBLE);
            expandIcon.setImageResource(R.drawable.ic_expand_less_black_24dp);
          } else {
            advancedProperties.setVisibility(View.GONE);
            expandIcon.setImageResource(R.drawable.ic_expand_more_black_24dp);
          }
        }
      });
      v.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          submit();
        }
      });
      v.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          cancel();
        }
      });
      EditText passwordEditText = (EditText) v.findViewById(R.id.password);
      // Pressing the keyboard's Done key in the password field submits the form, the same as the
      // positive button.
      passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
            return true;
          }
          return false;
        }
      });
      return v;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      populateFields(view);
    }

    /**
     * In add mode the host comes from the extras or from suggestedHost. In edit mode host, user
     * and password come from the stored account, whose name has the form "user@host[:port]", and
     * the other settings come from its user data.
     */
    private void populateFields(View v) {
      EditText hostEditText = (EditText) v.findViewById(R.id.host);
      if ("add".equals(action)) {
        if (extras != null && extras.containsKey("host")) {
          hostEditText.setHint(extras.getString("host"));
          setTextIfPresent(v, R.id.host, extras.getString("host"));
        } else {
          String suggestedHost = suggestedHost();
          if (suggestedHost != null) {
            hostEditText.setHint(suggestedHost);
          }
          setTextIfPresent(v, R.id.host, suggestedHost);
        }
        // Passing null is allowed here because each fill method reads userdata only in edit mode.
        restoreState(v, null /* bundle */);
      } else if ("edit".equals(action)) {
        AccountDb accountDb = AccountDb.getInstance(getContext());
        Account2 account = new Account2(extras.getString("authAccount"), extras.getString("accountType"));
        Bundle userdata = accountDb.getUserData(account);
        hostEditText.setHint(extractHost(account.name));
        setTextIfPresent(v, R.id.host, account.name.substring(account.name.indexOf('@') + 1));
        setTextIfPresent(v, R.id.user, extractUser(account.name));
        setTextIfPresent(v, R.id.password, accountDb.getPassword(account));
        restoreState(v, userdata);
      }
    }

    private void restoreState(View v, Bundle userdata) {
      fillPath(v, userdata);
      fillConnectionMode(v, userdata);
      fillEncoding(v, userdata);
    }

    /**
     * Returns the part before the first '@', percent-decoded, so "a%40b@host" gives "a@b". With no
     * '@' it returns null, which setTextIfPresent ignores.
     */
    private String extractUser(String name) {
      String user = null;
      int at = name.indexOf('@');
      if (at != -1) {
        user = name.substring(0, at);
      }
      if (user == null) {
        return user;
      }
      return Uri.decode(user);
    }

    /**
     * Takes the text between the first '@' (or the start) and the next ':' (or the end).
     * "bob@h:21" gives "h"; "h" gives "h".
     */
    private String extractHost(String name) {
      int at = name.indexOf('@');
      int startHost = (at == -1) ? 0 : at + 1;
      int startPort = name.indexOf(':', startHost);
      if (startPort == -1) {
        startPort = name.length();
      }
      return name.substring(startHost, startPort);
    }

    /**
     * The cursor is moved to the end of the new text; a null value leaves the field as it was.
     */
    private void setTextIfPresent(View v, int id, String value) {
      if (value != null) {
        EditText e = (EditText) v.findViewById(id);
        e.setText(value);
        e.setSelection(value.length());
      }
    }

    /**
     * In add mode path stays null, which clears the path field.
     */
    private void fillPath(View v, Bundle userdata) {
      String path = null;
      if (action.equals("edit")) {
        path = userdata.getString("home");
      }
      EditText pathEditText = (EditText) v.findViewById(R.id.path);
      pathEditText.setText(path);
    }

    // Suggests the ".0" address of the device's network
    private String suggestedHost() {
      String host = null;
      String hostname = AddressUtils.getLocalIpAddress(getContext());
      if (hostname != null) {
        int end = hostname.lastIndexOf('.');
        if (end != -1) {
          String root = hostname.substring(0, end + 1);
          host = root + "0";
        }
      }
      return host;
    }

    /**
     * Only the stored values "active" and "passive" change the radio buttons; any other or missing
     * value keeps the layout's default.
     */
    private void fillConnectionMode(View v, Bundle userdata) {
      if (action.equals("edit")) {
        String connectionMode = userdata.getString("connection");
        if ("active".equals(connectionMode)) {
          ((RadioButton) v.findViewById(R.id.active_button)).setChecked(true);
          ((RadioButton) v.findViewById(R.id.passive_button)).setChecked(false);
        } else if ("passive".equals(connectionMode)) {
          ((RadioButton) v.findViewById(R.id.passive_button)).setChecked(true);
          ((RadioButton) v.findViewById(R.id.active_button)).setChecked(false);
        }
      }
    }

    /**
     * Selects the first spinner item equal to the stored encoding; with no match the current
     * selection stays.
     */
    private void fillEncoding(View v, Bundle userdata) {
      if (action.equals("edit")) {
        String encoding = userdata.getString("encoding");
        Spinner encodingSpinner = (Spinner) v.findViewById(R.id.encoding_spinner);
        for (int i = 0; i < encodingSpinner.getCount(); i++) {
          if (encodingSpinner.getItemAtPosition(i).equals(encoding)) {
            encodingSpinner.setSelection(i);
            break;
          }
        }
      }
    }

    private void cancel() {
      activity.closeActivity();
    }

    /**
     * Builds the settings that ConnectTask tests and then saves. "connection" is set only if a
     * mode button is checked; if neither is checked, the key is missing.
     */
    private void submit() {
      Bundle userdata = new Bundle();
      View root = getView();
      userdata.putString("name", "File Server");
      String userEncodedHost = buildUserHost(root);
      String password = textOf(root, R.id.password);
      userdata.putString("home", ((TextView) root.findViewById(R.id.path)).getText().toString());
      RadioButton connectionActive = (RadioButton) root.findViewById(R.id.active_button);
      if (connectionActive.isChecked()) {
        userdata.putString("connection", "active");
      }
      RadioButton connectionPassive = (RadioButton) root.findViewById(R.id.passive_button);
      if (connectionPassive.isChecked()) {
        userdata.putString("connection", "passive");
      }
      Spinner encodingSpinner = (Spinner) root.findViewById(R.id.encoding_spinner);
      String encoding = encodingSpinner.getSelectedItem().toString();
      userdata.putString("encoding", encoding);
      activity.verifyConnection(userEncodedHost, password, userdata);
    }

    /**
     * The user is percent-encoded so an '@' or ':' in it can't split the URI authority, so user
     * "a@b" and host "h" give "a%40b@h". An empty user gives just the host, with no '@'.
     */
    private String buildUserHost(View v) {
      StringBuilder sb = new StringBuilder();
      String user = Uri.encode(textOf(v, R.id.user));
      if (user.length() != 0) {
        sb.append(user).append('@');
      }
      return sb.append(textOf(v, R.id.host)).toString();
    }

    private String textOf(View v, int id) {
      return ((EditText) v.findViewById(id)).getText().toString();
    }
  }

  private void showError(Exception error) {
    Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
  }

  /**
   * Fields set in doInBackground are read in onPostExecute, which AsyncTask runs on the main
   * thread after the background work has finished.
   */
  private class ConnectTask extends AsyncTask<Void, Void, Void> {
    private String accountName;
    private String password;
    private Bundle account;
    private boolean succeeded;
    private Exception error;

    public ConnectTask(String accountName, String password, Bundle account) {
      this.accountName = accountName;
      this.password = password;
      this.account = account;
    }

    @Override protected Void doInBackground(Void... v) {
      try {
        Properties properties = bundleToProperties(account);
        // The account name becomes the URI authority, with the user still percent-encoded. A
        // malformed name throws URISyntaxException, which is reported the same way as a failed
        // connection.
        URI accountUri = new URI("ftp://" + accountName);
        // Constructing the provider is the connection test: a failure surfaces as an IOException
        // and is reported through the catch below.
        FtpFileProvider connection = new FtpFileProvider(accountUri, properties, password);
        String home = account.getString("home");
        // A missing, empty or "$HOME" home is replaced by the value of connection.getWorkingDirectory()
        // before saving.
        if (home == null || home.length() == 0 || home.equals("$HOME")) {
          home = connection.getWorkingDirectory();
        }
        // The resolved home is written back into the same Bundle that finishWithAccount saves as
        // the account's user data.
        account.putString("home", home);
        succeeded = true;
      } catch (URISyntaxException | IOException e) {
        e.printStackTrace();
        succeeded = false;
        error = e;
      }
      return null;
    }

    @Override protected void onPostExecute(Void v) {
      if (succeeded) {
        finishWithAccount(accountName, password, account);
      } else {
        showError(error);
      }
    }
  }

  /**
   * accountName is the encoded "user@host" string built by the fragment. It is returned with type
   * "ftp" as the result extras.
   */
  private void finishWithAccount(String accountName, CharSequence password, Bundle account) {
    switch (getIntent().getAction()) {
      case "add":
        addAccount(accountName, password.toString(), account);
        break;
      case "edit":
        updateAccount(accountName, password.toString(), account);
        break;
    }
    Intent data = new Intent();
    data.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
    data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "ftp");
    setResult(RESULT_OK, data);
    finish();
  }

  private void addAccount(String accountName, String password, Bundle account) {
    Account2 a2 = new Account2(accountName, "ftp");
    AccountDb.getInstance(this).addAccount(a2, password, account);
  }

  /**
   * The old entry, named by the launching intent's extras, is removed before the new one is added.
   * This keeps an edit that changes the user or host from leaving the old account behind, and with
   * an unchanged name the entry is simply replaced.
   */
  private void updateAccount(String accountName, String password, Bundle account) {
    Intent i = getIntent();
    Account2 oldAccount = new Account2(i.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
        i.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
    Account2 newAccount = new Account2(accountName, "ftp");
    AccountDb aDb = AccountDb.getInstance(this);
    aDb.removeAccount(oldAccount);
    aDb.addAccount(newAccount, password, account);
  }

}
