package com.brabevo.ubiquity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.brabevo.ubiquity.R;

/**
 * The SortPreferencesDialog allows the user to set sort preferences
 */
public class SortPreferencesDialog extends DialogFragment
{
	public static final String TAG = SortPreferencesDialog.class.getSimpleName();
	private SharedPreferences prefs;
	/**
	 * Set in onAttach. When it stays null, changes are written straight to the default shared
	 * preferences instead.
	 */
	private SortListener listener;

	/**
	 * Creates an instance of this dialog.
	 * @param sortBy The attribute used to sort files.
	 * @param sortOrder The direction files are sorted.
	 * @return An instance of this dialog.
	 */
	public static SortPreferencesDialog newInstance(String sortBy, String sortOrder)
	{
		Bundle args = new Bundle();
		args.putString("sort_by", sortBy);
		args.putString("sort_order", sortOrder);
		SortPreferencesDialog dialog = new SortPreferencesDialog();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * A value in the arguments takes precedence over the stored preference, and "ascending" is the
	 * default. Any value other than "ascending" or "descending" leaves the box as inflated.
	 */
	private void applySortOrder(CheckBox checkbox)
	{
		String order = null;
		Bundle args = getArguments();
		if(args != null && args.containsKey("sort_order"))
		{
			order = args.getString("sort_order");
		}
		else
		{
			// prefs is set in onCreate, which runs before onCreateDialog builds this view, so it
			// is ready here.
			order = prefs.getString("sort_order", "ascending");
		}

		if(order != null)
		{
			switch(order)
			{
				case "ascending":
				{
					checkbox.setChecked(false);
					break;
				}

				case "descending":
				{
					checkbox.setChecked(true);
					break;
				}
			}
		}
	}

	private void applySortBy(RadioGroup radioGroup)
	{
		String sortBy = null;
		Bundle args = getArguments();
		if(args != null && args.containsKey("sort_by"))
		{
			sortBy = args.getString("sort_by");
		}
		else
		{
			// The default is "name"; an unrecognised value leaves no button checked.
			sortBy = prefs.getString("sort_by", "name");
		}

		if(sortBy != null)
		{
			switch(sortBy)
			{
				case "name":
				{
					radioGroup.check(R.id.radioButton1);
					break;
				}

				case "type":
				{
					radioGroup.check(R.id.radioButton2);
					break;
				}

				case "size":
				{
					radioGroup.check(R.id.radioButton3);
					break;
				}

				case "last_modified":
				{
					radioGroup.check(R.id.radioButton4);
					break;
				}
			}
		}
	}

	private View buildView()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View customView = inflater.inflate(R.layout.dialog_sort_preferences, null);
		RadioGroup radioGroup = (RadioGroup)customView.findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// An id outside the four buttons leaves sortBy null, and null is still passed on
				// or stored.
				String sortBy = null;
				switch(checkedId)
				{
					case R.id.radioButton1:
					{
						sortBy = "name";
						break;
					}

					case R.id.radioButton2:
					{
						sortBy = "type";
						break;
					}

					case R.id.radioButton3:
					{
						sortBy = "size";
						break;
					}

					case R.id.radioButton4:
					{
						sortBy = "last_modified";
						break;
					}
				}

				if(listener != null)
					listener.onSortByChanged(sortBy);
				else
					prefs.edit().putString("sort_by", sortBy).apply();
			}
		});
		// Runs after the listener is attached, so this check also fires it and reports or stores
		// the starting choice.
		applySortBy(radioGroup);

		CheckBox descending = (CheckBox)customView.findViewById(R.id.checkBox);
		descending.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String order;
				if(isChecked)
					order = "descending";
				else
					order = "ascending";

				if(listener != null)
					listener.onSortOrderChanged(order);
				else
					prefs.edit().putString("sort_order", order).apply();
			}
		});
		// "descending" checks the box and fires the listener. "ascending" on an unchecked box
		// changes nothing and so fires nothing.
		applySortOrder(descending);

		return customView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.sort_by_dialog_title))
				.setView(buildView());
		return builder.create();
	}

	/**
	 * Called when a fragment is first attached to its context.
	 * onCreate(Bundle) will be called after this.
	 *
	 * @param context A Context object The context that this fragment is associated with.
	 */
	@Override
	public void onAttach(Context context)
	{
		// A target fragment takes precedence over the activity. A target that is not a
		// SortListener throws ClassCastException here, while a non-listener activity is simply
		// ignored.
		super.onAttach(context);

		// Check for SortListener as the target fragment
		Fragment target = getTargetFragment();
		if(target != null)
		{
			listener = (SortListener)target;
		}
		else
		{
			// If the target fragment wasn't found, check the activity
			if(getActivity() instanceof SortListener)
				listener = (SortListener)getActivity();
		}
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
		// The same store the change listeners write to when no SortListener is attached.
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	/**
	 * Classes that want to be notified by SortPreferencesDialog must implement this interface.
	 */
	public interface SortListener
	{
		/**
		 * Called when the Sort By preference is changed.
		 * @param sortBy The Sort By preference value.
		 */
		void onSortByChanged(String sortBy);

		/**
		 *  Called when the Sort Order preference is changed.
		 * @param order The Sort Order preference value.
		 */
		void onSortOrderChanged(String order);
	}
}
