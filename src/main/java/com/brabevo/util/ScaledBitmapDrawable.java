package com.brabevo.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable drawn at the density of the given resources.
 */
public class ScaledBitmapDrawable extends BitmapDrawable {

    public ScaledBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }
}
