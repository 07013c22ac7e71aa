/*
 * Formats dates and byte counts for display in the default locale.
 */
package com.brabevo.util;

import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

public class FormatUtils {


    private static final String TAG = FormatUtils.class.getSimpleName();

    /**
     * Formats only the date part, in the default locale's default style, from milliseconds since
     * the epoch.
     */
    public static String formatDate(long time) {
        Date date = new Date(time);
        return DateFormat.getDateInstance().format(date);
    }

    /**
     * Picks the unit by size: kB below 1024000 bytes, MB below 1048576000 and GB above, so each
     * unit shows values below 1000. Precision follows the scaled value: two decimals below 10, one
     * below 100, otherwise none. For example, 1500000 gives 1.43 MB and 500 gives 0.49 kB.
     * Negative sizes are logged and still formatted.
     */
    public static String formatSize(long size) {
        if (size < 0) {
            Log.e(TAG, "wtf");
        }

        float num;
        String unit;

        if (size < 1024000L) {
            num = size / 1024.0f;
            unit = "kB";
        } else if (size < 1048576000L) {
            num = size / 1048576.0f;
            unit = "MB";
        } else {
            num = size / 1073741824.0f;
            unit = "GB";
        }

        String fmt = "%.0f";

        if (num < 10)
            fmt = "%.2f";
        else if (num < 100)
            fmt = "%.1f";

        return String.format(fmt, num) + " " + unit;
    }
}
