package com.brabevo.ubiquity.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.provider.drive.DriveAccountAuthenticator;
import com.brabevo.vfs.provider.dropbox.DropboxAccountAuthenticator;
import com.brabevo.vfs.provider.onedrive.OneDriveAuthenticator;

/**
 * The CloudStorageDialog allows users to add new cloud storage accounts.
 */
public class CloudStorageDialog extends DialogFragment
{
	private static final String TAG = CloudStorageDialog.class.getSimpleName();
	private ArrayAdapter<Account> adapter;

	/**
	 * Dispatches on the type string. These cases must match the types added in onCreateDialog, and
	 * an unknown type is ignored.
	 */
	private void onAccountSelected(Account item)
	{
		switch(item.type)
		{
			case "drive":
			{
				startDriveSignIn();
				break;
			}

			case "dropbox":
			{
				startDropboxSignIn();
				break;
			}

			case "onedrive":
			{
				startOneDriveSignIn();
				break;
			}
		}
	}

	private void startDriveSignIn()
	{
		Context context = getContext();
		DriveAccountAuthenticator cf = new DriveAccountAuthenticator(context);
		Bundle b = cf.getAddAccountBundle();
		// KEY_INTENT holds the activity that completes adding the account. All three providers use
		// request code 1, so a result cannot tell them apart by code.
		getTargetFragment().startActivityForResult((Intent)b.getParcelable(AccountManager.KEY_INTENT), 1);
	}

	private void startDropboxSignIn()
	{
		Context context = getContext();
		DropboxAccountAuthenticator cf = new DropboxAccountAuthenticator(context);
		Bundle b = cf.getAddAccountBundle();
		getTargetFragment().startActivityForResult((Intent)b.getParcelable(AccountManager.KEY_INTENT), 1);
	}

	private void startOneDriveSignIn()
	{
		Context context = getContext();
		OneDriveAuthenticator cf = new OneDriveAuthenticator(context);
		// OneDrive's authenticator builds its bundle with createAddAccountBundle, unlike the other
		// two.
		Bundle b = cf.createAddAccountBundle();
		getTargetFragment().startActivityForResult((Intent)b.getParcelable(AccountManager.KEY_INTENT), 1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		FragmentActivity activity = getActivity();
		// These Account objects only pair a display name with a type for the rows. Constructing
		// them does not register anything with AccountManager.
		adapter = new CloudAccountAdapter(activity);

		// The list order follows the order of these adds. A clicked row maps back to its account
		// by position.
		adapter.add(new Account("Drive", "drive"));
		adapter.add(new Account("Dropbox", "dropbox"));
		adapter.add(new Account("OneDrive", "onedrive"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Add cloud storage")
				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// which is the clicked row's position, so it indexes the adapter directly.
						onAccountSelected(adapter.getItem(which));
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Receives the result from a previous call to startActivityForResult(Intent, int).
	 *
	 * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
	 * @param resultCode The integer result code returned by the child activity through its setResult().
	 * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An ArrayAdapter that handles cloud accounts.
	 */
	private static class CloudAccountAdapter extends ArrayAdapter<Account>
	{
		private Context context;

		/**
		 * Creates an instance of CloudAccountAdapter.
		 * @param context The Context to attach to the adapter.
		 */
		public CloudAccountAdapter(Context context)
		{
			// Resource id 0 is passed because getView inflates its own row layout and never uses a
			// default one.
			super(context, 0);
			this.context = context;
		}

		/**
		 * Gets the resource id of the provided icon.
		 * @param name The name of the icon to retrieve.
		 * @return The resource id of the provided icon, 0 if not found.
		 */
		private int getIconResource(String name)
		{
			int result = 0;
			Resources.Theme theme = getContext().getTheme();
			switch(name)
			{
				case "drive":
				{
					result = R.drawable.ic_drive;
					break;
				}

				case "dropbox":
				{
					result = R.drawable.ic_dropbox;
					break;
				}

				case "onedrive":
				{
					result = R.drawable.ic_onedrive;
					break;
				}
			}
			return result;
		}

		/**
		 * Returns a view for a data set item.
		 * @param position Position of the item whose data we want within the adapter's data set.
		 * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
		 * @param parent The parent that this view will eventually be attached to.
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Account item = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(context);
			// convertView is never reused. A fresh row is inflated for every position.
			View result = inflater.inflate(R.layout.cloud_storage_dialog_item, parent, false);
			ImageView iconView = (ImageView)result.findViewById(android.R.id.icon);
			iconView.setImageResource(getIconResource(item.type));

			TextView text1 = (TextView)result.findViewById(android.R.id.text1);
			text1.setText(item.name);
			TextView text2 = (TextView)result.findViewById(android.R.id.text2);
			// The subtitle is keyed on the same type strings. An unknown type leaves text2 as it
			// was inflated.
			switch(item.type)
			{
				case "drive":
				{
					text2.setText(R.string.drive_text2);
					break;
				}

				case "dropbox":
				{
					text2.setText(R.string.dropbox_text2);
					break;
				}

				case "onedrive":
				{
					text2.setText(R.string.onedrive_text2);
					break;
				}
			}

			result.setEnabled(false);
			return result;
		}
	}
}
