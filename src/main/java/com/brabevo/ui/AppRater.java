/*
 * Counts launches in the "apprater" preferences and, once at least 7 launches have been counted
 * and 3 days have passed since the first one recorded, shows a rating dialog. trackLaunch is meant
 * to run once per launch. The dialog's rate and "no" buttons set "dontshowagain", after which
 * trackLaunch returns at once without counting. The remind button only dismisses, so with the
 * thresholds already passed the dialog appears on every later tracked launch.
 */
package com.brabevo.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brabevo.ubiquity.R;

public class AppRater {
	public static void trackLaunch(ThemeActivity context){
		SharedPreferences prefs = context.getSharedPreferences("apprater",0);
		// Once the flag is set, neither the counter nor the first-launch date changes again.
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		SharedPreferences.Editor editor = prefs.edit();
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		// Get date of first launch
		Long first_launch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is recorded yet, so the first call stores the current time.
		if (first_launch==0){
			first_launch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", first_launch);
		}
		// Wait at least 7 launches and 3 days before opening
		if (launch_count >= 7){
			// 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which fits in an int. If the seventh
			// launch comes one day after the first, no dialog shows; the next launch after the
			// three days have passed does show it.
			if (System.currentTimeMillis() >= first_launch +  
					(3 * 24 * 60 * 60 * 1000)) {
				showRateDialog(context);
			}
		}
		// The counter and first-launch date are saved even on launches that open the dialog.
		editor.apply();		
	}
	private static void showRateDialog(ThemeActivity context) {
		DialogFragment df=new RateDialog();
		df.show(context.getFragmentManager(), null);
	}
	public static class RateDialog extends DialogFragment {
		/**
		 * Shares the "apprater" file with trackLaunch, so writing true here makes trackLaunch
		 * return early from then on.
		 */
		private void setDontShowAgain(Context context,boolean value){
			SharedPreferences prefs = context.getSharedPreferences("apprater",0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("dontshowagain", value);
			editor.apply();
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    final Context context=this.getActivity();
		    final Resources resources=context.getResources();
		    final String packageName=context.getPackageName();
		    final String title=resources.getString(R.string.app_name);
		    LayoutInflater inflater = LayoutInflater.from(context);
		    View view = inflater.inflate(R.layout.dialog_app_rater, null);
		    TextView textView=(TextView)view.findViewById(android.R.id.text1);
		    // Both the message and the rate button's text are format strings that receive the app
		    // name.
		    textView.setText(String.format(resources.getString(R.string.app_rater_message),title));
		    Button btButton1=(Button)view.findViewById(R.id.button1);
		    btButton1.setText(String.format(resources.getString(R.string.app_rater_title),title));
		    btButton1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Opens the rating URL built from a resource formatted with this package's
					// name, then stops further prompts.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.app_rater_url,packageName))));
					setDontShowAgain(context, true);
					dismiss();
				}});
		    Button btButton2=(Button)view.findViewById(R.id.button2);
		    btButton2.setText(resources.getString(R.string.app_rater_remind));
		    btButton2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Leaves the preferences unchanged, so the counter stays past its threshold.
					dismiss();
				}});
		    Button btButton3=(Button)view.findViewById(R.id.button3);
		    btButton3.setText(resources.getString(R.string.app_rater_no));
		    btButton3.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					setDontShowAgain(context, true);
					dismiss();
				}});
		    return new AlertDialog.Builder(getActivity()).
		           setTitle(title).setView(view).
		           create();
		}	
	}
}
