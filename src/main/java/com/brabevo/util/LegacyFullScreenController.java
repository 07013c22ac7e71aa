/*
 * Fallback controller that hides the status bar with the window FLAG_FULLSCREEN and tracks
 * visibility itself. Unless bit 1 of flags is set, setUp lets the window lay out over the whole
 * screen. hide2 and show2 change the fullscreen flag only when bit 2 is set, but they always
 * notify the listener and update shown.
 */
package com.brabevo.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullScreenController extends FullScreenController {


    /**
     * Starts true and changes only in hide2 and show2.
     */
    private boolean shown;

    protected LegacyFullScreenController(Activity activity, View v, int flags) {
        super(activity, v, flags);
        this.shown = true;
    }

    public void setUp() {
        if ((flags & 1) == 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public boolean isShown() {
        return shown;
    }

    public void hide2() {
        if ((flags & 2) != 0)
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        listener.onVisibilityChanged(false);
        this.shown = false;
    }

    public void show2() {
        if ((flags & 2) != 0)
            activity.getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        listener.onVisibilityChanged(true);
        this.shown = true;
    }

}
