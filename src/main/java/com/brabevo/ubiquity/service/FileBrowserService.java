/*
 * Bound and started service that runs each start request on a single background HandlerThread, so
 * commands execute one at a time in arrival order. onStartCommand wraps the intent and its start
 * id in a Message. ServiceHandler dispatches the message by action and then calls stopSelf with
 * that id, so the service stops only after the latest request is done.
 */
package com.brabevo.ubiquity.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/*
 * Runs queued file commands, such as "compress", on a worker thread.
 */

public class FileBrowserService extends Service {
    private HandlerThread handlerThread;

    /**
     * Written in onCreate on the main thread and read by onStartCommand and onDestroy, so they are
     * declared volatile.
     */
    private volatile ServiceHandler handler;
    private volatile Looper looper;

    private IBinder binder;
    public class ServiceBinder extends Binder {
    }

    private long compressTotal = 0;
    private long compressProgress = 0;

    private void handleCommand(Intent cmd) {
        // Only the "compress" action does anything. Other actions fall through and are simply
        // completed. A null action would make the switch throw.
        switch (cmd.getAction()) {
            case "compress":
                compress(cmd.getExtras());
                break;
        }
    }

    private void compress(Bundle args) {
        compressProgress = 0;
        compressTotal = 31768;

        // Advances 1024 per step with a one-second sleep: after 31 steps progress is 31744, which
        // is still below 31768, so the loop ends after the 32nd step at 32768, about 32 seconds in
        // total.
        while (compressProgress < compressTotal) {
            compressProgress += 1024;

            try {
                Thread.sleep(1024);
            } catch (InterruptedException e) {
                // An interrupt ends the loop early and leaves the progress wherever it had
                // reached.
                break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent cmd = (Intent) msg.obj;
            handleCommand(cmd);

            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since, so queued commands still run.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        binder = new ServiceBinder();

        String name = FileBrowserService.class.getSimpleName();

        handlerThread = new HandlerThread(name);
        handlerThread.start();

        looper = handlerThread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Ends the worker loop. Messages still queued are dropped.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        return START_NOT_STICKY;
    }
}
