/*
 * Shows a form for adding or editing an SMB account and stores the result in AccountDb. onCreate
 * reads the launching intent's action ("add" or "edit") and attaches one SmbAccountFragment,
 * passing it the action and the intent's extras. The fragment fills the fields and, on submit,
 * builds a "user@host" name and a user-data bundle and hands them to the activity's saveAccount.
 * The activity then adds the account, or for "edit" removes the old one and adds the new one. On
 * success it returns the name and type "smb" with RESULT_OK and finishes.
 */
package com.brabevo.vfs.provider.smb;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.R;
import com.brabevo.vfs.VfsBaseActivity;
import com.brabevo.vfs.util.AddressUtils;

public class SmbAuthenticatorActivity2 extends VfsBaseActivity
{
	public static final String TAG = SmbAuthenticatorActivity2.class
			.getSimpleName();

	/**
	 * An action other than "add" or "edit" leaves addSuccess false, so nothing is saved and the
	 * activity stays open; a failed add also keeps the form on screen.
	 */
	private void saveForAction(String host, CharSequence password, Bundle userData) {
		Intent intent = getIntent();
		String action = intent.getAction();
		boolean addSuccess = false;
		switch (action) {
			case "add":
				addSuccess = addAccount (host, password.toString(), userData);
				break;
			case "edit":
				addSuccess = updateAccount (host, password.toString(), userData);
				break;
		}
		if (addSuccess) {
			// A fresh intent replaces the launching one as the result, carrying the built
			// "user@host" string as the account name and the fixed type "smb".
			intent = new Intent ();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, host);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "smb");
			setResult (RESULT_OK, intent);
			finish ();
		}
	}

	/**
	 * Checks hasEntry first. When an "smb" entry with this url already exists, it shows a toast
	 * and returns false instead of overwriting it.
	 */
	private boolean addAccount(String url, String password, Bundle userData) {
		AccountDb am = AccountDb.getInstance(this);
		Account2 account = new Account2(url, "smb");
		boolean success = false;
		if (!hasEntry(am, url, "smb")) {
			success = am.addAccount(account, password, userData);
		} else {
			Toast.makeText(this, "Account already exists\n" + url,
					Toast.LENGTH_SHORT).show();
		}
		return success;

	}

	/**
	 * The old account is identified by the name and type extras of the launching intent. It is
	 * removed before the new one is added, so a changed host or user renames the entry, and the
	 * returned value is only that of addAccount.
	 */
	private boolean updateAccount(String host, String password, Bundle userData) {
		Intent intent = getIntent ();

		Account2 oldAccount = new Account2(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
				intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

		Account2 newAccount = new Account2(host, "smb");

		AccountDb am = AccountDb.getInstance (this);
		am.removeAccount(oldAccount);
		return am.addAccount(newAccount, password, userData);
	}

	/**
	 * Entry point used by the fragment's submit; all add/edit branching happens in saveForAction.
	 */
	public void saveAccount (String host, String password, Bundle userData) {
		saveForAction(host, password, userData);
	}

	public void cancel ()
	{
		// Finishes without calling setResult, so the caller receives Android's default
		// RESULT_CANCELED.
		finish ();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		setContentView (R.layout.authenticator_activity);

		Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
		setSupportActionBar (toolbar);

		FragmentManager fm = getSupportFragmentManager ();
		// After a configuration change the FragmentManager restores the existing fragment under
		// this tag, so a second one is only added when none is present.
		if (fm.findFragmentByTag (SmbAccountFragment.TAG) == null) {
			Fragment fragment = null;
			switch (getIntent ().getAction ()) {
				case "add":
					setTitle (R.string.smb_add_account_title);
					fragment = SmbAccountFragment.newInstance (
							getIntent ().getAction (),
							getIntent ().getExtras ());
					break;
				case "edit":
					setTitle (R.string.smb_edit_settings_title);
					fragment = SmbAccountFragment.newInstance (
							getIntent ().getAction (),
							getIntent ().getExtras ());
					break;
			}
			// An unrecognised action leaves the content area empty.
			if (fragment != null) {
				fm.beginTransaction ()
						.add (R.id.content, fragment, SmbAccountFragment.TAG)
						.commit ();
			}
		}
	}


	/**
	 * Holds the form. It gets its action and extras from the fragment arguments and calls back
	 * into the host activity to save or cancel.
	 */
	public static class SmbAccountFragment extends Fragment {

		public static final String TAG = SmbAccountFragment.class.getSimpleName();

		/**
		 * The action and the whole extras bundle go into the arguments so they survive fragment
		 * recreation.
		 */
		public static Fragment newInstance(String action, Bundle extras) {
			Bundle args = new Bundle();
			args.putString("action", action);
			args.putParcelable("extras", extras);
			Fragment fragment = new SmbAccountFragment();
			fragment.setArguments(args);
			return fragment;
		}

		private String action;
		private Bundle extras;
		private SmbAuthenticatorActivity2 activity;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			// Assumes the host is SmbAuthenticatorActivity2; any other host throws
			// ClassCastException here.
			this.activity = (SmbAuthenticatorActivity2) getActivity();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			this.action = args.getString("action");
			// extras is null when the launching intent had no extras; populateFields checks for
			// that only in the "add" branch.
			this.extras = (Bundle) args.getParcelable("extras");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.smb_account, container, false);
			if (action.equals("add")) {
				if (extras != null) {
				}
			}
			return view;
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState) {

			// Fields are filled before the listeners are attached.
			populateFields (view);

			// Resolves the theme's accent colour once; the touch listener uses it to tint the
			// expand icon while it is pressed.
			Resources.Theme theme = getContext ().getTheme ();
			TypedValue tv = new TypedValue ();
			theme.resolveAttribute (R.attr.colorAccent, tv, true);
			final int accentColor = tv.data;

			View expandAdvanced = view.findViewById (R.id.expand);

			final ImageView expandIcon = (ImageView) expandAdvanced.findViewById (R.id.expand_icon);

			expandAdvanced.setOnTouchListener (new View.OnTouchListener () {

				@Override
				public boolean onTouch (View view, MotionEvent motionEvent) {

					// Returns false for every event, so the click listener below still receives
					// the tap.
					switch (motionEvent.getAction ()) {
						case MotionEvent.ACTION_DOWN:
							expandIcon.setColorFilter (accentColor);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							expandIcon.setColorFilter (null);
							break;
					}
					return false;
				}
			});

			final View advancedView = view.findViewById (R.id.advanced_properties);

			expandAdvanced.setOnClickListener (new View.OnClickListener () {
				public void onClick (View view) {

					// Toggles the advanced properties between GONE and VISIBLE and swaps the icon
					// to match.
					if (advancedView.getVisibility () == View.GONE) {
						advancedView.setVisibility (View.VISIBLE);

						expandIcon.setImageResource (R.drawable.ic_expand_less_black_24dp);
					} else {
						advancedView.setVisibility (View.GONE);

						expandIcon.setImageResource (R.drawable.ic_expand_more_black_24dp);
					}
				}
			});

			view.findViewById (R.id.positive_button).setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					submit();
				}
			});
			view.findViewById (R.id.negative_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick (View view) {
					cancel();
				}
			});

			((EditText) view.findViewById (R.id.password)).setOnEditorActionListener (new TextView.OnEditorActionListener () {
				@Override
				public boolean onEditorAction (TextView textView, int action, KeyEvent keyEvent) {
					// The keyboard's Done action on the password field submits like the positive
					// button; returning true consumes the event.
					if (action == EditorInfo.IME_ACTION_DONE) {
						submit ();
						return true;
					} else {
						return false;
					}
				}
			});
		}

		/**
		 * For "add", the host comes from an extras "host" entry or else from the device's subnet.
		 * For "edit", the stored account name is split into user and host, and the password and
		 * home path come from AccountDb.
		 */
		private void populateFields(View view) {
			EditText etHost = (EditText) view.findViewById (R.id.host);
			if ("add".equals(action)) {
				if (extras != null && extras.containsKey("host")) {
					etHost.setHint (extras.getString ("host"));
					setFieldText (view, R.id.host, extras.getString ("host"));
				} else {
					String defaultHost = defaultHost ();
					if (defaultHost != null) {
						etHost.setHint (defaultHost);
					}
					// When no local address is known, defaultHost is null and setFieldText leaves
					// the host field empty.
					setFieldText (view, R.id.host, defaultHost);
				}
				applyPath (view, null);
			} else if ("edit".equals(action)) {
				AccountDb am = AccountDb.getInstance (getContext ());
				Account2 account = new Account2 (
						extras.getString (AccountManager.KEY_ACCOUNT_NAME),
						extras.getString (AccountManager.KEY_ACCOUNT_TYPE)
				);
				Bundle userData = am.getUserData(account);

				etHost.setHint(extractHost(account.name));
				// Without '@', indexOf gives -1 and the substring starts at 0, so the whole name
				// becomes the host.
				setFieldText(view, R.id.host, account.name.substring (account.name.indexOf ('@') + 1));
				setFieldText(view, R.id.user, extractUser(account.name));
				setFieldText (view, R.id.password, am.getPassword (account));
				applyPath (view, userData);
			}
		}

		/**
		 * Sets the contents of a text field. Does nothing if 'text' is null.
		 */
		private void setFieldText (View view, int field, String text ) {
			if (text != null) {
				EditText edit = (EditText) view.findViewById (field);
				edit.setText (text);
				// Puts the cursor after the inserted text.
				edit.setSelection (text.length ());
			}
		}


		/**
		 * Returns the text before the first '@', percent-decoded so it matches what buildUrl
		 * encoded, or null when there is no '@'. For example, "j%40doe@srv" gives "j@doe".
		 */
		private String extractUser(String url) {
			String user;
			int i = url.indexOf('@');
			if (i == -1) {
				user = null;
			} else {
				user = url.substring (0, i);
			}
			return user != null ? Uri.decode(user) : user;
		}

		/**
		 * Takes the text between the first '@' (or the start) and the next ':' (or the end). Both
		 * "bob@srv:445" and "srv" give "srv".
		 */
		private String extractHost(String url) {
			int colon;
			int at = url.indexOf('@');
			int start;
			if (at == -1) {
				start = 0;
			} else {
				start = at + 1;
			}
			colon = url.indexOf (':', start);
			if (colon == -1) {
				colon = url.length();
			}
			return url.substring(start, colon);
		}


		/**
		 * Never returns null; an empty field yields "".
		 */
		private String readField (View view, int id) {
			EditText v = (EditText) view.findViewById(id);
			return v.getText ().toString ();
		}

		/**
		 * The user name is percent-encoded so an '@' or ':' inside it cannot split the name, while
		 * the host is appended as typed. User "a@b" and host "srv" give "a%40b@srv"; an empty user
		 * gives just "srv".
		 */
		private String buildUrl (View view) {
			StringBuilder sb = new StringBuilder();
			String user = Uri.encode(readField (view, R.id.user));
			if (user.length () != 0) {
				sb.append (user);
				sb.append ('@');
			}
			sb.append (readField (view, R.id.host));
			return sb.toString ();
		}


		private void cancel ()
		{
			activity.cancel ();
		}

		private void applyPath(View view, Bundle userData) {
			setPathField (view, userData);
		}


		/**
		 * Returns the computed hint text for the host name field: the
		 * device's address with its last octet replaced by 0.
		 *
		 * @return The suggested host name.
		 */
		private String defaultHost ()
		{
			String host = null;
			String addr = AddressUtils.getLocalIpAddress (getContext());
			if (addr != null) {
				int i = addr.lastIndexOf ('.');
				if (i != -1) {
					host = addr.substring (0, i + 1) + '0';
				}
			}
			return host;
		}


		/**
		 * Sets the path field. If we are editing the settings for an existing
		 * account, then set the path field to the value of the 'home'
		 * directory; otherwise the field is cleared.
		 *
		 * @param extras The user data of the account.
		 */
		private void setPathField (View view, Bundle extras)
		{
			String path = null;
			// In "edit" mode, extras here is the account's user data from AccountDb, not the
			// intent extras.
			if (action.equals ("edit")) {
				path = extras.getString ("home");
			}
			((EditText)view.findViewById (R.id.path)).setText (path);
		}


		/**
		 * An empty path field falls back to "/Users/" plus the raw user field, so user "bob" gives
		 * "/Users/bob/".
		 */
		protected void putHomePath (View view, Bundle userData) {
			String path = readField (view, R.id.path);
			if (path == null || path.length () == 0) {
				userData.putString ("home", "/Users/" + readField (view, R.id.user) + "/");
			} else {
				userData.putString ("home", path);
			}
		}

		/**
		 * Reads the fields from the fragment's current view. The built "user@host" string becomes
		 * the account name; user data always carries "name" = "Windows Server" and a "home" path.
		 */
		private void submit () {
			View view = getView();

			Bundle userData = new Bundle ();
			userData.putString("name", "Windows Server");
			String host = buildUrl(view);
			String user = readField(view, R.id.user);
			String password = readField (view, R.id.password);
			putHomePath (view, userData);

			activity.saveAccount(host, password, userData);
		}
	}

}
