/*
 * Full-screen viewer whose on-screen controls hide themselves. A FullScreenController wraps the
 * content view, and tapping the content toggles it. The controller's visibility callback slides
 * the controls bar in or out and, whenever the controls become visible, schedules another hide
 * after three seconds. Every hide goes through scheduleHide, which keeps at most one pending hide
 * on the handler. onPostCreate queues the first hide after 100 ms.
 */
package com.brabevo.ubiquity.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.brabevo.ubiquity.R;
import com.brabevo.util.FullScreenController;

public class VideoViewerActivity extends Activity {
    private FullScreenController controls;
    /**
     * Touching the control button restarts the 3 s countdown. Returning false leaves the touch to
     * the view's normal handling.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scheduleHide(3000);
            return false;
        }
    };

    Handler hideHandler = new Handler();
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controls.hide2();
        }
    };

    private void scheduleHide(int delay) {
        // Removing the pending callback first makes each call replace the earlier countdown. For
        // example, touches at 0 s and 2 s hide the controls at 5 s, not at 3 s.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.fullscreen_content);

        controls = FullScreenController.create(this, contentView, 6);
        controls.setUp();
        controls.setListener(new FullScreenController.FullScreenListener() {
            // Both values are cached on first use. The bar's height comes from the laid-out view
            // and the duration from the platform's short animation setting; a value still zero is
            // read again on the next callback.
            int controlsHeight;
            int animDuration;
            @Override

            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            public void onVisibilityChanged(boolean visible) {
                if(Build.VERSION.SDK_INT >= 13) {
                    if(controlsHeight == 0) {
                        controlsHeight = controlsView.getHeight();
                    }
                    if(animDuration == 0) {
                        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    }
                    // Hiding shifts the bar down by its own height, so it slides off the bottom
                    // edge; showing moves it back to 0.
                    controlsView.animate().translationY(visible ? 0 : controlsHeight).setDuration(animDuration);
                } else {
                    // Below SDK 13 there is no slide animation; the bar is simply shown or removed
                    // from the layout.
                    controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                if(visible) {
                    // Each time the controls appear, a new hide countdown starts.
                    scheduleHide(3000);
                }
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controls.toggle();
            }
        });

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        scheduleHide(100);
    }
}
