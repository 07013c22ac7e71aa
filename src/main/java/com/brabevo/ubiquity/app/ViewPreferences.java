/*
 * Reads the file browser's view settings from the default shared preferences. Each stored string
 * becomes its position in a fixed value array, and the filter switches become a bit mask. The
 * constructor loads the defaults from the layout preference XML first, so later reads see them.
 * Each getter fetches the preferences afresh, so a changed setting shows up on the next call.
 */
package com.brabevo.ubiquity.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brabevo.ubiquity.R;

public class ViewPreferences
{

	private static final String TAG = ViewPreferences.class.getSimpleName();
	private Context context;
    public static final String[] layoutValues = {"listFiles", "grid"};
    public static final String   defaultLayout = layoutValues[0];
    public static final String[] sortValues = {"name", "type", "size", "last_modified"};
    public static final String  defaultSort = sortValues[0];
    public static final String[] orderValues = {"ascending", "descending"};
    public static final String defaultOrder = orderValues[0];
    private static final String[] subtitleValues = { "type", "size", "last_modified" };
    
    public ViewPreferences(Context context) {
        this.context = context;

        PreferenceManager.setDefaultValues(this.context, R.xml.preferences_layout, true);
    }

    /**
     * Linear search that returns the position of key in list. A null key logs an error and gives
     * 0. A key not in the list gives list.length, one past the last valid index.
     */
    public int indexOf(String key, String [] list) {

        int i = 0;
        if (key == null) {
            Log.e(TAG, "getting index of null preference");
            return i;
        }
        for (String s : list) {
            if (key.equals(s)) {
                break;
            }
            i++;
        }
        return i;
    }

    public int getLayoutIndex()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = prefs.getString("layout", defaultLayout);
        return indexOf(key, layoutValues);
    }

    /**
     * Each enabled switch sets one bit: audio 1, video 2, images 4, documents 8, hidden 32. The
     * value 16 is never set here. For example, audio and hidden on gives 1 | 32 = 33.
     */
    public int getFilterFlags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int filterFlags = 0;
        if (prefs.getBoolean("filter_audio",false)) {
            filterFlags |= 1;
        }
        if (prefs.getBoolean("filter_video",false)) {
            filterFlags |= 1 << 1;
        }
        if (prefs.getBoolean("filter_images",false)) {
            filterFlags |= 1 << 2;
        }
        if (prefs.getBoolean("filter_documents",false)) {
            filterFlags |= 1 << 3;
        }
        if (prefs.getBoolean("filter_hidden",false)) {
            filterFlags |= 1 << 5;
        }

        return filterFlags;
    }

    public int getSortIndex() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = prefs.getString("sort_by", defaultSort);
        return indexOf(key, sortValues);
    }

    public int getSortOrderIndex() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = prefs.getString("sort_order", defaultOrder);
        return indexOf(key, orderValues);
    }

    // The sort field and order in one number: field * 2 + order.
    public int getSortSettings() {
        // For example, sort by "size" (index 2) in "descending" order (index 1) gives 2 * 2 + 1 =
        // 5.
        return getSortIndex() * 2 + getSortOrderIndex();
    }

    public int getSubtitleIndex() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored value the key is null, so indexOf logs an error and returns 0, which is
        // "type".
        String key = prefs.getString("layout_subtitle", null);
        return indexOf(key, subtitleValues);
    }




}
