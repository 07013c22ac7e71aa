package com.brabevo.task;

import android.os.AsyncTask;

/**
 * The app's background task: an android.os.AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
