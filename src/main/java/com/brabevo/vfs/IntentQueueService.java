/*
 * Each new start command gets a work_queue row whose id travels in the intent's request_id extra;
 * the worker thread passes the intent to onHandleIntent, deletes that row, then calls stopSelf
 * with the start id. On creation each remaining row becomes an intent carrying its id and goes
 * through startService again, so it is queued without a second insert. Rows keep only the action
 * and data URI, so other extras do not survive a replay.
 */
package com.brabevo.vfs;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Intent service whose pending requests are persisted in the "work_queue" table
 * and re-delivered when the service is created again.
 */
public abstract class IntentQueueService extends Service {


    private volatile Looper looper;
    private volatile QueueHandler handler;

    private String name;
    private boolean redeliver;

    private final class QueueHandler extends Handler {

        QueueHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker thread. The row is deleted only after onHandleIntent returns, and a
         * missing extra yields id 0, which matches no row unless one has that id. stopSelf with a
         * start id stops the service only if no later start has arrived.
         */
        @Override
        public void handleMessage(Message msg) {
            final Intent intent = (Intent) msg.obj;
            onHandleIntent(intent);
            if (intent != null) {
                long request_id = intent.getLongExtra("request_id", 0);
                removeRequest(request_id);
            }
            stopSelf(msg.arg1);
        }
    }


    public IntentQueueService(String name) {
        super();
        this.name = name;
    }


    protected abstract void onHandleIntent(Intent intent);

    /**
     * Runs on the thread calling onCreate, aiming each rebuilt intent at this same class with its
     * row id attached.
     */
    private void loadPendingIntents() {
        FileStoreDatabase m = FileStoreDatabase.getInstance(this);
        SQLiteDatabase db = m.getReadableDatabase();
        Cursor cursor = db.query("work_queue", new String[]{"action", "data", "_id"},
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String action = cursor.getString(0);
                    String data = cursor.getString(1);
                    Intent intent = new Intent(action, Uri.parse(data), this, getClass());
                    intent.putExtra("request_id", cursor.getLong(2));
                    startService(intent);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private void removeRequest(long requestId) {
        FileStoreDatabase m = FileStoreDatabase.getInstance(this);
        SQLiteDatabase db = m.getWritableDatabase();
        String clause = "_id=?";
        db.delete("work_queue", clause, new String[]{Long.toString(requestId)});
    }

    /**
     * Only the action and data string are stored; insertOrThrow returns the new row id and throws
     * SQLException on failure instead of returning -1.
     */
    private long persistRequest(Intent intent) {
        FileStoreDatabase m = FileStoreDatabase.getInstance(this);
        SQLiteDatabase db = m.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("action", intent.getAction());
        values.put("data", intent.getDataString());
        return db.insertOrThrow("work_queue", null, values);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Replayed intents reach onStartCommand later and, already carrying request_id, are not
     * inserted again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + name + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new QueueHandler(looper);
        loadPendingIntents();
    }

    @Override
    public void onDestroy() {
        // Quitting discards messages still queued; their rows stay in work_queue and are replayed
        // on the next create.
        looper.quit();
    }

    /**
     * The request_id extra separates new requests from replays. A null intent skips persistence
     * but is still posted, and the handler then passes null to onHandleIntent and skips the
     * delete.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !intent.hasExtra("request_id")) {
            long requestId = persistRequest(intent);
            intent.putExtra("request_id", requestId);
        }
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }
}
