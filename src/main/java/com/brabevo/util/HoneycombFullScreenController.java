/*
 * Drives fullscreen through View system UI visibility flags. The constructor turns the flags bits
 * into three masks: showFlags to show the UI, hideFlags to hide it, and triggerFlags, any of which
 * in a reported visibility means hidden. State is recorded only in the visibility listener, not in
 * hide2 or show2, so isShown reflects what the system last reported.
 */
package com.brabevo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombFullScreenController extends LegacyFullScreenController {


    private View.OnSystemUiVisibilityChangeListener visibilityListener;
    private int showFlags = 0;
    private int hideFlags = SYSTEM_UI_FLAG_LOW_PROFILE;
    private int triggerFlags = SYSTEM_UI_FLAG_LOW_PROFILE;
    private boolean shown = true;


    protected HoneycombFullScreenController(Activity activity, View v, int flags) {
        super(activity, v, flags);

        // Bit 2 adds status-bar hiding. The next test matches bit 2 or bit 4, so flags 2 hides
        // navigation as well. With flags 4: showFlags = LAYOUT_HIDE_NAVIGATION, hideFlags =
        // LOW_PROFILE | LAYOUT_HIDE_NAVIGATION | HIDE_NAVIGATION, triggerFlags = LOW_PROFILE |
        // HIDE_NAVIGATION.
        if ((flags & 2) != 0) {
            showFlags |= SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((flags & 6) != 0) {
            showFlags |= SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            triggerFlags |= SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                // one or more of the trigger flags set: the system UI is hidden
                if ((visibility & triggerFlags) != 0) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        if (HoneycombFullScreenController.this.activity.getActionBar() != null)
                            HoneycombFullScreenController.this.activity.getActionBar().hide();

                        HoneycombFullScreenController.this.activity.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }

                    HoneycombFullScreenController.this.listener.onVisibilityChanged(false);
                    shown = false;
                } else {
                    // Re-applies showFlags, so the layout flags stay set after the system has
                    // cleared the hiding flags.
                    view.setSystemUiVisibility(showFlags);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        if (HoneycombFullScreenController.this.activity.getActionBar() != null)
                            HoneycombFullScreenController.this.activity.getActionBar().show();

                        HoneycombFullScreenController.this.activity.getWindow().setFlags(
                                0,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }

                    HoneycombFullScreenController.this.listener.onVisibilityChanged(true);
                    shown = true;
                }
            }
        };

        // Replaces any visibility listener previously set on v.
        v.setOnSystemUiVisibilityChangeListener(visibilityListener);

    }

    /**
     * Overrides the parent setUp, so its window layout flags are not applied here.
     */
    public void setUp() {
        // do nothing
    }

    /**
     * Reads this class's own shown field, which the parent's hide2 and show2 never change.
     */
    public boolean isShown() {
        return shown;
    }

    public void hide2() {
        view.setSystemUiVisibility(hideFlags);
    }

    public void show2() {
        view.setSystemUiVisibility(showFlags);
    }

}
