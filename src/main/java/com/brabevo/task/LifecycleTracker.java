package com.brabevo.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs tasks on the thread pool while its screen is active: tasks given while paused wait for
 * resume(), and stop() drops the waiting ones.
 */
public class LifecycleTracker implements Executor {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean paused;

    @Override
    public synchronized void execute(Runnable task) {
        if (paused) {
            waiting.add(task);
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        for (Runnable task : waiting) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        waiting.clear();
    }

    public synchronized void stop() {
        waiting.clear();
    }
}
