/*
 * Shows a form for adding or editing a DLNA account, chosen by the launching intent's action,
 * "add" or "edit". onCreate adds one DlnaAuthenticatorFragment and passes it the action and the
 * intent extras as arguments. The fragment fills the host field and sends the host as the account
 * name to submit, either from the positive button or from the done key. submit stores the account
 * through AccountDb. Editing removes the old account named in the intent and then adds the new
 * one. Either way the activity returns RESULT_OK with the name and type "dlna" and finishes.
 */
package com.brabevo.vfs.provider.dlna;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.ubiquity.R;

public class DlnaAuthenticatorActivity extends AppCompatActivity {
	public static final String TAG = DlnaAuthenticatorActivity.class.getSimpleName();
	
	/**
	 * Holds the host field and buttons. Its action and extras come from the arguments in onCreate,
	 * and the hosting activity, cached in onAttach, receives submit and cancel.
	 */
	public static class DlnaAuthenticatorFragment extends Fragment {
		public static final String TAG = DlnaAuthenticatorFragment.class.getSimpleName();

		private DlnaAuthenticatorActivity activity;
		public DlnaAuthenticatorFragment() {}

	    private String action;
	    private Bundle extras;

	    /**
	     * Stores the action and extras as arguments rather than in fields, so they survive
	     * re-creation and are read back in onCreate.
	     */
	    public static Fragment newInstance(String action, Bundle extras) {
	    	Bundle args = new Bundle();
	        args.putString("action", action);
	        args.putParcelable("extras", extras);
	        Fragment fragment = new DlnaAuthenticatorFragment();
	        fragment.setArguments(args);
	    	return fragment;
		}
	    
	    private String readText(View container, int viewId) {
	    	EditText v = (EditText)container.findViewById(viewId);
	    	return v.getText().toString();
	    }
	    
	    // Strips an optional "user@" prefix and ":port" suffix.
	    private String extractHost(String potUri) {
	    	// The host starts after the first '@', and the port colon is searched for only from
	    	// there. For example, "user@host:8080" gives start 5 and end 9, so "host" is returned;
	    	// "user:pw@host" also returns "host", since its colon lies before the start.
	    	int s = potUri.indexOf('@');
	    	if (s == -1) {
	    		s = 0;
	    	} else {
	    		s++;
	    	}
	    	int e = potUri.indexOf(':', s);
	    	if (e == -1) {
	    		e = potUri.length();
	    	}
	    	
	    	return potUri.substring(s, e);
	    	
	    }
	    
	    /**
	     * The host text becomes the account name and the password is null. The user data carries
	     * the display name from the dlna_storage_name string.
	     */
	    private void submitForm() {
			View contentView = getView();
			Bundle userData = new Bundle();
			userData.putString("name", getString(R.string.dlna_storage_name));
			String name = readHost(contentView);
			String password = null;
			activity.submit(name, password, userData);
	    }
	    
	    /**
	     * "add" fills the host from a "host" extra when one was given. "edit" shows the host part
	     * of the account name from the "authAccount" extra, the key the bundler writes through
	     * AccountManager.KEY_ACCOUNT_NAME.
	     */
	    private void populateFields(View view) {
	    	getArguments();
	    	if ("add".equals(this.action) && extras != null) {
    			if (extras.containsKey("host")) {
	    			setFieldText(view, R.id.host, extras.getString("host"));
    			}
	    	} else if ("edit".equals(this.action)) {
	    		AccountDb.getInstance(getContext());
				String accountName = extras.getString("authAccount");
				String accountType = extras.getString("accountType");
				Account2 account = new Account2(accountName, accountType);
				setFieldText(view, R.id.host, extractHost(account.name));
	    	}
	    }
	    
	    /**
	     * A null text leaves the field as it is; the selection puts the cursor after the last
	     * character.
	     */
	    private void setFieldText(View view, int id, String text) {
	    	if (text != null) {
		    	EditText textView = (EditText)view.findViewById(id);
		    	textView.setText(text);
		    	textView.setSelection(text.length());
	    	}
	    }
	    
	    private String readHost(View contentView) {
	    	String host = "";
	    	host += readText(contentView, R.id.host);
	    	return host;
	    }
	    
		private void cancel() {
			activity.cancel();
		}

	    @Override
		public void onAttach(Context context) {
			super.onAttach(context);
			activity = (DlnaAuthenticatorActivity) getActivity();
		}
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	        Bundle bundle = getArguments();
	        action = bundle.getString("action");
	        extras = bundle.getParcelable("extras");
	    }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.dlna_account, container, false);
			
			// A host supplied by the caller is locked so the user cannot change it; populateFields
			// fills in its value later.
			if (action.equals("add") && extras != null && extras.containsKey("host")) {
				View hostView = view.findViewById(R.id.host);
				hostView.setEnabled(false);
			}
	    	
	    	return view;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			
	    	populateFields(view);
	    	view.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitForm();
				}
			});

			view.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
				}
			});
			((EditText)view.findViewById(R.id.name)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the done action submits; returning false for other actions leaves them
					// to the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						submitForm();
						handled = true;
					}
					return handled;
				}
			});
			
		}
	}

	/**
	 * Any action other than "add" or "edit" stores nothing, yet the activity still returns
	 * RESULT_OK with the name and type "dlna" and finishes.
	 */
	private void saveAccount(String name, String password, Bundle userData) {
		switch (getIntent().getAction()) {
		case "add":
			addAccount(name, password, userData);
			break;
		case "edit":
			editAccount(name, password, userData);
			break;
		}
		
		Intent result = new Intent();
		result.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
		result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "dlna");
		setResult(RESULT_OK, result);
		finish();
	}
	
	private void addAccount(String name, String password, Bundle userData) {
		AccountDb accountDb = AccountDb.getInstance(this);
		Account2 account = new Account2(name, "dlna");
		accountDb.addAccount(account, password, userData);
	}
	/**
	 * The old account is named by the "authAccount" and "accountType" extras, which are the values
	 * of the AccountManager keys the bundler uses. Removing it before adding the new one means a
	 * changed host replaces the account instead of adding a second one.
	 */
	private void editAccount(String name, String password, Bundle userData) {
		Intent intent = getIntent();
		String oldAccountName = intent.getStringExtra("authAccount");
		String oldAccountType = intent.getStringExtra("accountType");
		
		Account2 oldAccount = new Account2(oldAccountName, oldAccountType);
		Account2 newAccount = new Account2(name, "dlna");
		AccountDb accountDb = AccountDb.getInstance(this);
    	accountDb.removeAccount(oldAccount);
		accountDb.addAccount(newAccount, password, userData);
	}

	public void submit(String name, String password, Bundle userData) {
		saveAccount(name, password, userData);
	}
	
	public void cancel() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authenticator_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag(DlnaAuthenticatorFragment.TAG);

		// A fragment is found by tag only after re-creation, when the fragment manager has
		// restored it, so the form is added just once.
		if (frag == null) {
			Fragment f = null;
			// Both actions pass all the intent extras to the fragment and differ only in the
			// title. With any other action no fragment is added and the content stays empty.
			switch (getIntent().getAction()) {
			case "add":
				setTitle(R.string.dlna_add_account);
				f = DlnaAuthenticatorFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
				break;
			case "edit":
				setTitle(R.string.dlna_edit_settings);
				f = DlnaAuthenticatorFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
				break;
			}
			if (f != null) {
				fm.beginTransaction().add(R.id.content, f, DlnaAuthenticatorFragment.TAG).commit();
			}
		}
	}
}
