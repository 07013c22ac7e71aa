/*
 * Adds no behaviour of its own; BitmapFactory's static decoders are called through this name.
 */
package com.brabevo.bitmap;

import android.graphics.BitmapFactory;

public class BitmapLoader extends BitmapFactory {
    public static final String TAG = BitmapLoader.class.getSimpleName();

}
