package com.brabevo.util;

import android.os.Build;

public class DeviceInfo {

    /**
     * Whether thumbnails are shown as plain BitmapDrawables (from Honeycomb on) rather than as
     * ScaledBitmapDrawables.
     */
    public static boolean isNativeBitmapDrawableSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
