/*
 * Abstract base for switching an activity between showing and hiding its system UI, with a factory
 * that picks an implementation by API level. create builds a HoneycombFullScreenController on API
 * 11 and later, otherwise a LegacyFullScreenController, and calls setUp before returning it.
 * Subclasses report each change through listener, and toggle flips state according to isShown.
 */
package com.brabevo.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class FullScreenController {


    /**
     * Starts as the shared no-op listener, so subclasses can call it without a null check.
     */
    protected FullScreenListener listener = noOpListener;
    protected Activity activity;
    protected View view;
    protected int flags;

    private static FullScreenListener noOpListener = new FullScreenListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {

        }
    };

    protected FullScreenController(Activity activity, View v, int flags) {
        this.activity = activity;
        this.view = v;
        this.flags = flags;
    }


    public static FullScreenController create(Activity activity, View v, int flags) {
        FullScreenController controller;

        if (Build.VERSION.SDK_INT >= 11)
            controller = new HoneycombFullScreenController(activity, v, flags);
        else
            controller = new LegacyFullScreenController(activity, v, flags);

        controller.setUp();

        return controller;
    }


    public abstract void setUp();

    public void setListener(FullScreenListener listener) {
        // Passing null restores the no-op listener instead of storing null.
        this.listener = listener != null ? listener : noOpListener;
    }

    public abstract boolean isShown();

    public abstract void hide2();

    public abstract void show2();

    public void toggle() {
        if (isShown())
            hide2();
        else
            show2();
    }


    public interface FullScreenListener {
        public void onVisibilityChanged(boolean visible);
    }

}
