/*
 * Runs a zip operation whose destination, sources and ZipParameters are all given to newInstance,
 * and reports its progress while it runs. createZipTask converts the URIs and builds the vfs
 * ZipTask. onTaskStart starts a ProgressUpdater, which sends the current stats at once and then
 * every 100 ms; onTaskStop removes the pending post.
 */
package com.brabevo.ubiquity.dialogs;

import android.net.Uri;
import android.os.Handler;

import com.brabevo.ubiquity.R;
import com.brabevo.vfs.task.TransferTask;

import net.lingala.zip4j.model.ZipParameters;

import java.net.URI;

public class ZipTask extends BaseFileTaskDialog {
    public static final String TAG = ZipTask.class.getSimpleName();

    private String destinationPath;
    private ZipParameters zipParameters;

    /**
     * Wraps the single URI in a one-element array.
     */
    public static ZipTask newInstance(String destinationPath, Uri uri, ZipParameters zipParameters) {
        return ZipTask.newInstance(destinationPath, new Uri[] { uri }, zipParameters);
    }
    public static ZipTask newInstance(String destinationPath, Uri[] uris, ZipParameters zipParameters) {
        ZipTask fragment = new ZipTask();

        fragment.destinationPath = destinationPath;
        fragment.uris = uris;
        fragment.zipParameters = zipParameters;

        return fragment;
    }

    @Override
    protected void initStrings() {
        titleRes = R.string.zip_task_title;
        progressFormatRes = R.string.zip_task_progress;
        countPluralRes = R.plurals.zip_task_count;
    }

    @Override
    protected void onTaskStart() {
        // Created once and reused, so a restart posts on the same Handler that stop clears.
        if (progressUpdater == null) {
            progressUpdater = new ProgressUpdater();
        }

        progressUpdater.run();
    }

    @Override
    protected TransferTask createTask() {
        return createZipTask();
    }

    @Override
    protected void onTaskStop() {
        progressUpdater.stop();
    }

    protected com.brabevo.vfs.task.ZipTask createZipTask() {
        URI[] javaUris = new URI[uris.length];
        for (int i = 0; i < uris.length; ++i) {
            javaUris[i] = URI.create(uris[i].toString());
        }
        return new com.brabevo.vfs.task.ZipTask(destinationPath, javaUris, zipParameters);
    }

    private ProgressUpdater  progressUpdater;

    // Reports the running task's progress every 100 ms until stopped
    private class ProgressUpdater implements Runnable {

        /**
         * Bound to the looper of the thread that creates it, the one running onTaskStart.
         */
        private Handler handler = new Handler();

        void stop() {
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void run() {
            dispatchProgress(operation.getStats());

            // Posts the outer field, which is this same object once onTaskStart has created it, so
            // removeCallbacks in stop matches it.
            handler.postDelayed(progressUpdater, 100);
        }
    }

}
