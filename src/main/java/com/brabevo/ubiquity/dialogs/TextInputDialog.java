package com.brabevo.ubiquity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevo.ubiquity.R;

/**
 * The TextInputDialog allows users to enter text.
 */
public class TextInputDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	public static String ARG_TITLE = "title";
	/**
	 * Filled in onCreate from the arguments, which runs before onCreateDialog reads it for the
	 * title. It is null when no title was supplied.
	 */
	String title;
	private EditText nameField;
	/**
	 * Shows the keyboard for nameField. It is posted so it runs after the current focus change has
	 * been handled.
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
	 * @param title The text to use as the dialog title
	 */
	public static TextInputDialog newInstance(String title)
	{
		TextInputDialog dialog = new TextInputDialog();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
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
		if(visible)
		{
			nameField.post(keyboardRunnable);
		}
		else
		{
			// Remove any pending show before hiding, so it cannot fire afterwards.
			nameField.removeCallbacks(keyboardRunnable);
			final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater li = LayoutInflater.from(getContext());
		View promptsView = li.inflate(R.layout.dialog_file_name, null);
		nameField = (EditText)promptsView.findViewById(R.id.edittext);
		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				switch(actionId)
				{
					case EditorInfo.IME_ACTION_DONE:
					{
						submitText();
						TextInputDialog.this.dismiss();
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

		return new AlertDialog.Builder(getContext())
					   .setTitle(title)
					   .setView(promptsView)
					   .setPositiveButton(android.R.string.ok, this)
					   .setNegativeButton(android.R.string.cancel, this)
					   .create();
	}

	/**
	 * Requires a target fragment that implements TextInputListener. Another type throws
	 * ClassCastException, and no target at all throws NullPointerException.
	 */
	protected void submitText()
	{
		((TextInputListener)getTargetFragment()).onTextSubmitted(this, nameField.getText().toString());
	}

	/**
	 * Handles button click events.
	 *
	 * @param dialog The dialog.
	 * @param button The button that was pressed.
	 */
	public void onClick(final DialogInterface dialog, final int button)
	{
		// Only OK submits; Cancel lets the dialog dismiss without calling the listener.
		if(button == DialogInterface.BUTTON_POSITIVE)
			submitText();
	}

	/**
	 * Called to do initial creation of a fragment. This is called after onAttach(Activity) and before onCreateView(LayoutInflater, ViewGroup, Bundle). Note that this can be called while the fragment's activity is still in the process of being created. As such, you can not rely on things like the activity's content view hierarchy being initialized at this point. If you want to do work once the activity itself is created, see onActivityCreated(Bundle).
	 * Any saved state will be available in savedInstanceState. This state will also be available when onCreateView(LayoutInflater, ViewGroup, Bundle) and onActivityCreated(Bundle) are called.
	 *
	 * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance. Without arguments, getArguments() is null and
		// this line throws.
		title = getArguments().getString(ARG_TITLE);
	}

	/**
	 * The dialog is passed along with the text, so one listener can tell several input dialogs
	 * apart.
	 */
	public interface TextInputListener
	{
		void onTextSubmitted(DialogFragment textInputDialog, String text);
	}
}
