/*
 * Prompts for a folder name and hands it, with the parent folder URI from the arguments bundle, to
 * a background task that resolves the parent through the registry's file system and calls
 * resolveChild with the name. onCreateDialog must run first, since it sets the context and name
 * field that the keyboard helpers and createFolder read. Either the keyboard's Done action or the
 * OK button submits the name. Any exception in the task is kept and shown as a toast afterwards.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
 * The NewFolderDialog is a dialog that prompts the user to create a new folder
 */
public class NewFolderDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Set in onCreateDialog and passed to the task, which uses it for the error toast.
	 */
	private Context context;
	public static String ARG_URI = "uri";
	private EditText nameField;
	/**
	 * Posted to the field rather than called directly, so the keyboard request waits until queued
	 * view work, such as the dialog window gaining focus, has run.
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
	 * @param targetPath A URI pointing to the folder in which the new folder should be created.
	 */
	public static NewFolderDialog newInstance(Uri targetPath)
	{
		NewFolderDialog dialog = new NewFolderDialog();
		Bundle args = new Bundle();
		args.putParcelable(ARG_URI, targetPath);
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
		// Driven by the field's focus listener: focus gained posts the show request, and focus
		// lost cancels any pending one before hiding the keyboard.
		if(visible)
		{
			nameField.post(keyboardRunnable);
		}
		else
		{
			// Without this a show request still queued from an earlier focus gain could reopen the
			// keyboard after it was hidden.
			nameField.removeCallbacks(keyboardRunnable);
			final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
		}
	}

	/**
	 * Starts a background task that creates the folder.
	 */
	private void createFolder()
	{
		AlertDialog dialog = (AlertDialog)getDialog();
		// Reads the same edittext view that onCreateDialog stored in nameField, found again
		// through the live dialog. An empty entry is passed on as an empty name.
		EditText editText = (EditText)dialog.findViewById(R.id.edittext);
		String name = editText.getText().toString();

		// The parent folder URI stored by newInstance; it is converted to a java.net.URI inside
		// the task.
		Uri uri = getArguments().getParcelable(ARG_URI);
		CreateFolderTask task = new CreateFolderTask(context, uri, name);
		task.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		context = getContext();
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.dialog_file_name, null);
		nameField = (EditText)promptsView.findViewById(R.id.edittext);
		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Only IME_ACTION_DONE is handled; other actions return false so the editor
				// applies its default behaviour.
				switch(actionId)
				{
					case EditorInfo.IME_ACTION_DONE:
					{
						createFolder();
						// Dismissed by hand because, unlike the OK button, the keyboard action
						// does not close the AlertDialog.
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

		return new AlertDialog.Builder(context)
					   .setTitle(R.string.dialog_title_new_folder)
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
		// Cancel shares this listener but does nothing beyond the dialog closing itself.
		if(button == DialogInterface.BUTTON_POSITIVE)
			createFolder();
	}

	/**
	 * Inner class, so it keeps a reference to the dialog fragment while it runs.
	 */
	private class CreateFolderTask extends BackgroundTask<Void, Void, Void>
	{
		private Context context;
		private Exception error;
		private Uri uri;
		private String name;

		CreateFolderTask(Context context, Uri uri, String name)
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
				// The Android Uri is turned into a java.net.URI through its string form, and the
				// registry's file system resolves that to the parent before the child name is
				// applied.
				FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString())).resolveChild(name);
			}
			catch(Exception e)
			{
				// The exception is stored rather than thrown so it can be reported from
				// onPostExecute.
				error = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// A null error means the call returned normally, and nothing is shown.
			if(error != null)
			{
				Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
