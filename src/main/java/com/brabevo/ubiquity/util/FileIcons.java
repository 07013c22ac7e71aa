/*
 * Chooses drawable icons for files by MIME type prefix. A nested click listener shows or hides a
 * view and switches its arrow icon, which it takes from the theme.
 */
package com.brabevo.ubiquity.util;

import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.brabevo.ubiquity.R;

/**
 * FileIcons for file types
 * 
 */
public class FileIcons {

	private static final String TAG = FileIcons.class.getSimpleName(); 

    /**
     * @param theme {@link android.content.res.Resources.Theme}
     * @param attr int
     * @return int
     */
    public static int resolveAttr(Resources.Theme theme, int attr) {
        // References are not followed, so for an attribute that points at a drawable, data holds
        // that drawable's resource id, which setImageResource needs.
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, false)) {
            Log.e(TAG, "attribute not resolved");
        }
        return value.data; 
    }

	/**
     * @param mimeType String
     * @return int
     */
    public int iconFor(String mimeType) {
        // A null MIME type or any type not matched below keeps the generic file icon.
        int icon = R.drawable.ic_file;

        if (mimeType != null) {
	    		// The prefixes include the slash, so only the main type is matched. Folders are
	    		// recognised only by one exact MIME string.
	    		if		(mimeType.startsWith("image/")) 			icon = R.drawable.ic_image;
	            else if (mimeType.startsWith("video/")) 			icon = R.drawable.ic_video;
	            else if (mimeType.startsWith("audio/")) 			icon = R.drawable.ic_audio;
	            else if ((mimeType.equals("application/vnd.smart40.vfs.folder"))) 		icon = R.drawable.ic_folder;
	        }

        return icon;
    }

	/**
	 * toggles a view's visibility and swaps the expand/collapse icon
	 *
	 */
	public static class ExpandToggleListener implements View.OnClickListener {

		private View view;
		private ImageView icon;

		/**
		 * @param icon ImageView
		 * @param view View
		 */
		public ExpandToggleListener(ImageView icon, View view) {
			this.icon = icon;
			this.view = view;
		}

		
		@Override
		public void onClick(View v) {

			// The theme is read on each click from the clicked view's context, so the arrows
			// follow that view's current theme.
			Resources.Theme theme = v.getContext().getTheme();

            // Only GONE counts as hidden. A view set to INVISIBLE is treated as shown and is
            // switched to GONE.
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
                this.icon.setImageResource(resolveAttr(theme, R.attr.ic_expand_less_24dp)); 
            } else {
                view.setVisibility(View.GONE);
                this.icon.setImageResource(resolveAttr(theme, R.attr.ic_expand_more_24dp)); 
            }
			
		}
	}	
}
