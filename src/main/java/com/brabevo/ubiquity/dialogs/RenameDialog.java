/*
 * Asks for a new file name, prefilled with the current name, and renames the file at the URI given
 * in the arguments through a background task on the registry's file system. newInstance stores the
 * URI and suggested name, onCreateDialog builds the field and preselects the base name, and the
 * keyboard's Done action or the OK button calls renameFile. The keyboard helpers read nameField,
 * so onCreateDialog must run before focus changes. Failures are caught in the task and shown as a
 * toast.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.task.BackgroundTask;
import com.brabevo.ubiquity.R;
import com.brabevo.vfs.FileSystemRegistry;

import java.net.URI;

/**
 * The RenameDialog is a dialog that prompts the user to rename a file
 */
public class RenameDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	public static String ARG_URI = "uri";
	public static String ARG_NAME = "name";
	private EditText nameField;
	/**
	 * Posted rather than run at once, so the show request follows queued view work on the field.
	 */
	private Runnable keyboardRunnable = new Runnable()
	{
		public void run()
		{
			InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(manager != null)
				manager.showSoftInput(nameField, 0);
		}
	};

	/**
	 * Creates a new instance of this dialog.
	 *
	 * @param uri A URI pointing to the file that should be renamed.
	 * @param name The filename to suggest for the file.
	 */
	public static RenameDialog newInstance(Uri uri, String name)
	{
		RenameDialog dialog = new RenameDialog();
		Bundle args = new Bundle();
		args.putParcelable(ARG_URI, uri);
		args.putString(ARG_NAME, name);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Sets the visibility of the on-screen keyboard.
	 *
	 * @param visible True to make the on-screen keyboard visible, false to make it invisible.
	 */
	private void setKeyboardVisible(boolean visible)
	{
		// Called from the focus listener: gaining focus queues the show request, and losing it
		// removes any pending request and hides the keyboard.
		if(visible)
		{
			nameField.post(keyboardRunnable);
		}
		else
		{
			nameField.removeCallbacks(keyboardRunnable);
			final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
		}
	}

	/**
	 * Starts a background task that renames the file.
	 */
	private void renameFile()
	{
		// The target file URI stored by newInstance.
		Uri uri = getArguments().getParcelable(ARG_URI);
		AlertDialog dialog = (AlertDialog)getDialog();
		EditText editText = (EditText)dialog.findViewById(R.id.edittext);
		// Taken from the dialog's edittext, the same view kept in nameField, and passed unchanged,
		// even when empty.
		String filename = editText.getText().toString();
		// The hosting activity serves as the task's context for the error toast.
		RenameTask task = new RenameTask(getActivity(), uri, filename);
		task.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		FragmentActivity activity = getActivity();
		LayoutInflater li = LayoutInflater.from(activity);
		View promptsView = li.inflate(R.layout.dialog_file_name, null);
		nameField = (EditText)promptsView.findViewById(R.id.edittext);
		// When no name was supplied the field starts empty with no selection.
		String name = getArguments().getString(ARG_NAME);
		if(name != null)
		{
			// Selects the name up to its last dot so that typing replaces only the base name. For
			// "report.txt" the dot is at 6, selecting "report"; for "README" there is no dot, so
			// index becomes 6 and the whole name is selected; for ".bashrc" index is 0 and nothing
			// is selected.
			int index = name.lastIndexOf('.');
			if(index == -1)
				index = name.length();
			nameField.setText(name);
			nameField.setSelection(0, index);
		}
		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				switch(actionId)
				{
					// Only the Done action submits; any other action returns false and is left to
					// the editor.
					case EditorInfo.IME_ACTION_DONE:
					{
						renameFile();
						// The keyboard action does not close an AlertDialog by itself, so it is
						// dismissed here.
						dismiss();
						handled = true;
						break;
					}
				}
				return handled;
			}
		});
		nameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				setKeyboardVisible(hasFocus);
			}
		});

		return new AlertDialog.Builder(activity)
					   .setTitle(R.string.dialog_title_rename)
					   .setView(promptsView)
					   .setPositiveButton(android.R.string.ok, this)
					   .setNegativeButton(android.R.string.cancel, this)
					   .create();
	}

	/**
	 * Handles button click events.
	 *
	 * @param dialog The dialog.
	 * @param button The button that was pressed.
	 */
	public void onClick(final DialogInterface dialog, final int button)
	{
		// The negative button shares this listener and only lets the dialog close.
		if(button == DialogInterface.BUTTON_POSITIVE)
			renameFile();
	}

	private class RenameTask extends BackgroundTask<Void, Void, Void>
	{
		private Context context;
		private Exception error;
		private Uri uri;
		private String name;

		RenameTask(Context context, Uri uri, String name)
		{
			this.context = context;
			this.uri = uri;
			this.name = name;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The Uri is converted through its string form to a java.net.URI, resolved by the
				// registry's file system, and the resolved entry is given the new name.
				FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString())).rename(name);
			}
			catch(Exception e)
			{
				// Stored instead of rethrown so onPostExecute can report it.
				error = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// A null error means rename returned without throwing, so no message is shown.
			if(error != null)
			{
				Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
