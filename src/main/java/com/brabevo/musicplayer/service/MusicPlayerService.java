/*
 * Runs music playback as an Android service that drives a PlaybackController, audio focus and an
 * ongoing notification. Clients either bind through LocalBinder or send broadcast actions, which
 * the notification buttons also use. playTracks stores the playlist and restarts the service with
 * ACTION_PLAY, onStartCommand calls playFromList, and onPrepared starts playback once preparation
 * finishes. Every state change goes through setPlayState, which swaps the notification's
 * play/pause button and sends a local broadcast; metadata and buffering progress are broadcast the
 * same way. A DelayedStopHandler message, re-armed after pauses, completion, errors and start
 * commands, stops the service when it is unbound and idle.
 */
package com.brabevo.musicplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.brabevo.musicplayer.MusicPlayerActivity;
import com.brabevo.musicplayer.player.PlaybackController;
import com.brabevo.ubiquity.R;

import java.util.List;

/**
 * The service is its own listener for every player callback; onCreate registers this instance with
 * the controller for each of them.
 */
public class MusicPlayerService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        PlaybackController.BufferingListener,
        PlaybackController.CompletionListener,
        PlaybackController.ErrorListener,
        PlaybackController.InfoListener,
        PlaybackController.PreparedListener {

    public static final String TAG = MusicPlayerService.class.getSimpleName();
    /**
     * Holds one of the STATE_ constants once setPlayState has run; until then it is the int
     * default 0, which matches none of them.
     */
    private int playState;
    /**
     * Null until the first prepared or metadata-update callback stores the controller's metadata.
     */
    private MediaMetadataCompat metadata;

    /**
     * Gives bound clients in the same process direct calls into the service; each method forwards
     * to the service's own member.
     */
    public class LocalBinder extends Binder {
        public int getPosition()  {
            return MusicPlayerService.this.getPosition();
        }

        /**
         * Passes its argument to updatePlayState, which seeks the player to that value rather than
         * changing playState.
         */
        public void setPlayState(int playState) {
            MusicPlayerService.this.updatePlayState(playState);
        }

        public void playTracks(List<Uri> tracks, int index) {
            MusicPlayerService.this.playTracks(tracks, index);
        }

        public int getPlayState() {
            return playState;
        }

        public MediaMetadataCompat getMetadata() {
            return metadata;
        }

        public void play() {
            startPlayback();
        }

        public void pause() {
            pausePlayback();
        }

        public void skipToPrevious() {
            MusicPlayerService.this.skipToPrevious();
        }

        public void skipToNext() {
            MusicPlayerService.this.skipToNext();
        }
    }

    /**
     * focusState is recorded before the switch so DelayedStopHandler sees the latest change even
     * if a player call below throws.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        focusState = focusChange;
        try  {
            switch (focusChange) {
                // Restores full volume after ducking and resumes only playback that a transient
                // loss or a refused focus request interrupted.
                case AudioManager.AUDIOFOCUS_GAIN:
                    player.setVolume(1.0f, 1.0f);
                    if (pausedByFocusLoss) {
                        startPlayback();
                    }
                    break;
                // A permanent loss goes through pausePlayback, which also abandons focus, clears
                // pausedByFocusLoss and arms the delayed stop.
                case AudioManager.AUDIOFOCUS_LOSS:
                    pausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Set only when something was playing, so a later AUDIOFOCUS_GAIN resumes
                    // only that playback.
                    pausedByFocusLoss = isPlaying();
                    if (isPlaying()) {
                        // The player is paused directly, without setPlayState, so playState, the
                        // notification and the broadcasts still report playing.
                        player.pause();
                    }
                    break;
                // Ducks to a tenth of full volume, for example 1.0 becomes 0.1; the next
                // AUDIOFOCUS_GAIN sets it back to 1.0.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    player.setVolume(0.1f, 0.1f);
                    break;
        }
        }  catch (IllegalStateException e)  {
            // The player may not be in a state that allows this call
        }
    }

    /**
     * Called once prepareAsync finishes; metadata is pushed first so the notification names the
     * new track before playback starts. wasPlaying is true after playFromList and after a skip
     * made while playing.
     */
    @Override
    public void onPrepared(PlaybackController controller) {
        updateMetadata(controller);
        if (wasPlaying) {
            startPlayback();
            playState = STATE_PLAYING;
        }
    }

    /**
     * Only MEDIA_INFO_METADATA_UPDATE is handled and reported with true; every other code returns
     * false.
     */
    @Override
    public boolean onInfo(PlaybackController controller, int what, int extra) {
        Log.d(TAG, "onInfo(" + controller + "," + what + "," + extra + ")");
        switch (what) {
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                updateMetadata(controller);
                return true;
        }
        return false;
    }

    /**
     * The stored metadata is replaced even with null, but the notification and the broadcast
     * change only when the controller returns a value.
     */
    private void updateMetadata(PlaybackController controller) {
        Log.d(TAG, "onMetadataUpdate(" + controller + ")");
        metadata = controller.getMetadata();
        if (metadata != null)  {
            notificationHelper.updateNotificationMetadata(metadata);
            broadcastMetadata(metadata);
        }
    }

    /**
     * Clearing the queue before sending leaves exactly one pending stop message, due 6000 ms after
     * completion.
     */
    @Override
    public void onCompletion(PlaybackController controller) {
        setPlayState(STATE_STOPPED);
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, DELAYED_STOP_INTERVAL);
    }

    @Override
    public void onBufferingUpdate(PlaybackController controller, int percent) {
        broadcastBuffering(percent);
    }

    /**
     * Treated like completion: the error state is broadcast and the service stops after the delay
     * unless it is bound, playing or in a transient focus loss.
     */
    @Override
    public boolean onError(PlaybackController controller, int what, int extra) {
        Log.d(TAG, "onError(" + controller + "," + what + "," + extra + ")");
        setPlayState(STATE_ERROR);
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, DELAYED_STOP_INTERVAL);
        return true;
    }

    /**
     * Handles the broadcasts sent by the notification buttons; each action maps to the matching
     * service method.
     */
    private class ActionReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored, since the switch on a null String would
            // throw a NullPointerException.
            if (action == null) return;
            try  {
                switch (action) {
                    case ACTION_START:
                        startPlayback();
                        break;
                    case ACTION_PAUSE:
                        pausePlayback();
                        break;
                    case ACTION_STOP:
                        stopPlayback();
                        break;
                    case ACTION_SKIP_PREVIOUS:
                        skipToPrevious();
                        break;
                    case ACTION_SKIP_NEXT:
                       skipToNext();
                       break;
                }
            }  catch (Exception e)  {
                // Any exception from a player call is logged and dropped, so a button press in a
                // bad player state does not crash the service.
                Log.d(TAG, e.toString());
            }
        }
    }

    public int getPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Hands the value straight to seekTo, so it is taken as a playback position.
     */
    private void updatePlayState(int state) {
        player.seekTo(state);
    }

    /**
     * The playlist is kept in the field because onStartCommand reads it from there; the intent
     * restarts the service so the track starts on the start-command path.
     */
    private void playTracks(List<Uri> tracks, int position) {
        playlist = tracks;
        Intent intent = new Intent(getApplicationContext(), MusicPlayerService.class);
        intent.setAction(ACTION_PLAY);
        Uri[] uris = tracks.toArray(new Uri[tracks.size()]);
        intent.putExtra(KEY_DATA, uris);
        intent.putExtra(KEY_POSITION, position);
        startService(intent);
    }

    /**
     * Playback starts only once audio focus is granted; the focus listener is this service, so
     * onAudioFocusChange sees every later change.
     */
    private void startPlayback() {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            setPlayState(STATE_PLAYING);
            // A pending delayed stop is cancelled so a service that has just started playing is
            // not stopped.
            delayedStopHandler.removeCallbacksAndMessages(null);
        }
        else {
            // With focus refused, the flag makes a later AUDIOFOCUS_GAIN in onAudioFocusChange
            // start playback.
            pausedByFocusLoss = true;
        }
    }

    /**
     * An explicit pause gives up focus and arms the delayed stop, so an idle, unbound service ends
     * 6000 ms later.
     */
    private void pausePlayback() {
        player.pause();
        audioManager.abandonAudioFocus(this);
        // Cleared so a later focus gain does not resume playback the user paused.
        pausedByFocusLoss = false;
        setPlayState(STATE_PAUSED);
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, DELAYED_STOP_INTERVAL);
    }

    private void stopPlayback() {
        player.stop();
        audioManager.abandonAudioFocus(this);
        pausedByFocusLoss = false;
        // The state is broadcast before release, since broadcastPlayState still queries the
        // player.
        setPlayState(STATE_STOPPED);
        player.release();
        stopSelf();
    }

    /**
     * Single path for state changes: stores the state, swaps the notification's middle button and
     * broadcasts, in that order.
     */
    private void setPlayState(int state) {
        playState = state;
        notificationHelper.updateActions(state);
        broadcastPlayState(state);
    }

    private void skipToNext() {
        // Captured before the skip so onPrepared resumes only if music was playing.
        wasPlaying = playState == STATE_PLAYING;
        player.skipToNext();
    }

    private void skipToPrevious() {
        wasPlaying = playState == STATE_PLAYING;
        player.skipToPrevious();
    }

    /**
     * Runs in the foreground before loading so the ongoing notification, and its three actions
     * that updateActions relies on, exist before any state change.
     */
    private void playFromList(List<Uri> tracks, int position) {
        startForeground(NOTIFICATION_ID, notificationHelper.buildNotification());
        try {
            // Set before loading so onPrepared starts playback as soon as the asynchronous
            // preparation completes.
            wasPlaying = true;
            // Reset first so load and prepareAsync act on a fresh player even if a track was
            // already loaded or playing.
            player.reset();
            player.load(tracks, position);
            player.prepareAsync();
        }  catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the recorded playState, not the player, so it stays true during a transient focus loss
     * where the player was paused directly.
     */
    private boolean isPlaying() {
        return playState == STATE_PLAYING;
    }

    /**
     * Duration is read as a long and sent as an int under MP_DURATION, next to the title, artist,
     * album and genre strings.
     */
    private void broadcastMetadata(MediaMetadataCompat metadata) {
        Intent intent = new Intent(MP_ACTION_METADATA_CHANGED);
        intent.putExtra(MP_METADATA_TITLE, metadata.getString(METADATA_KEY_TITLE));
        intent.putExtra(MP_METADATA_ARTIST, metadata.getString(METADATA_KEY_ARTIST));
        intent.putExtra(MP_METADATA_ALBUM, metadata.getString(METADATA_KEY_ALBUM));
        intent.putExtra(MP_METADATA_GENRE, metadata.getString(METADATA_KEY_GENRE));
        intent.putExtra(MP_DURATION, (int)metadata.getLong(METADATA_KEY_DURATION));
        LocalBroadcastManager.getInstance(MusicPlayerService.this).sendBroadcast(intent);
    }

    private void broadcastBuffering(int percent)  {
        Intent intent = new Intent(MP_ACTION_BUFFERED_PERCENTAGE_UPDATE);
        intent.putExtra(MP_BUFFERING_PERCENT, percent);
        LocalBroadcastManager.getInstance(MusicPlayerService.this).sendBroadcast(intent);
    }

    /**
     * The update time comes from elapsedRealtime, the monotonic clock, and is sent with the
     * position it was sampled with.
     */
    private void broadcastPlayState(int state) {
        long updateTime = SystemClock.elapsedRealtime();
        // Stays -1 when the player is null, not playing or throws, so receivers get a position
        // only while playback runs.
        long position = -1;
        if (player != null && player.isPlaying()) {
            try {
                position = player.getCurrentPosition();
            }  catch (IllegalStateException e) {
                e.printStackTrace();
                Log.w(TAG, e.toString());
            }
        }
        Intent intent = new Intent(MP_ACTION_PLAY_STATE_CHANGED);
        intent.putExtra(MP_STATE, state);
        intent.putExtra(MP_STATE_UPDATE_TIME, updateTime);
        intent.putExtra(MP_POSITION, position);
        LocalBroadcastManager.getInstance(MusicPlayerService.this).sendBroadcast(intent);
    }

    private IBinder binder;
    private NotificationHelper notificationHelper;
    private Handler delayedStopHandler;
    private AudioManager audioManager;
    private PlaybackController player;
    private ActionReceiver actionReceiver;
    private List<Uri> playlist;
    /**
     * Decides whether onPrepared starts playback; set by playFromList and captured from playState
     * by both skip methods.
     */
    private boolean wasPlaying;
    /**
     * True between onBind and onUnbind; while set, DelayedStopHandler keeps the service alive.
     */
    private boolean inUse;
    /**
     * True only while playback should resume on the next AUDIOFOCUS_GAIN.
     */
    private boolean pausedByFocusLoss;
    /**
     * Last focus change seen; DelayedStopHandler keeps the service alive only while it is
     * AUDIOFOCUS_LOSS_TRANSIENT.
     */
    private int focusState;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "music";
    private static final int STATE_STOPPED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_ERROR = 7;
    private static final String METADATA_KEY_TITLE = "android.media.metadata.TITLE";
    private static final String METADATA_KEY_ARTIST = "android.media.metadata.ARTIST";
    private static final String METADATA_KEY_ALBUM = "android.media.metadata.ALBUM";
    private static final String METADATA_KEY_GENRE = "android.media.metadata.GENRE";
    private static final String METADATA_KEY_DURATION = "android.media.metadata.DURATION";
    private static final String KEY_DATA = "com.brabevo.musicplayer.data";
    private static final String KEY_POSITION = "com.brabevo.musicplayer.position";
    private static final String ACTION_START = "com.brabevo.musicplayer.start";
    private static final String ACTION_PAUSE = "com.brabevo.musicplayer.pause";
    private static final String ACTION_STOP = "com.brabevo.musicplayer.stop";
    private static final String ACTION_SKIP_PREVIOUS = "com.brabevo.musicplayer.skipPrevious";
    private static final String ACTION_SKIP_NEXT = "com.brabevo.musicplayer.skipNext";
    private static final String ACTION_PLAY = "com.brabevo.musicplayer.play";
    private static final String MP_STATE = "com.brabevo.musicplayer.playstate.state";
    private static final String MP_POSITION = "com.brabevo.musicplayer.playstate.position";
    private static final String MP_STATE_UPDATE_TIME = "com.brabevo.musicplayer.playstate.updatetime";
    private static final String MP_BUFFERING_PERCENT = "com.brabevo.musicplayer.buffering.percent";
    private static final String MP_METADATA_TITLE = "com.brabevo.musicplayer.metadata.title";
    private static final String MP_METADATA_ARTIST = "com.brabevo.musicplayer.metadata.artist";
    private static final String MP_METADATA_ALBUM = "com.brabevo.musicplayer.metadata.album";
    private static final String MP_METADATA_GENRE = "com.brabevo.musicplayer.metadata.genre";
    private static final String MP_DURATION = "com.brabevo.musicplayer.duration";
    private static final String MP_ACTION_PLAY_STATE_CHANGED = "com.brabevo.musicplayer.playstatechanged";
    private static final String MP_ACTION_METADATA_CHANGED = "com.brabevo.musicplayer.metadatachanged";
    private static final String MP_ACTION_BUFFERED_PERCENTAGE_UPDATE = "com.brabevo.musicplayer.buffering.update";
    /**
     * Delay in milliseconds before DelayedStopHandler checks whether to stop the service.
     */
    private static final int DELAYED_STOP_INTERVAL = 6000;

    /**
     * Owns one notification builder that is rebuilt and re-posted under NOTIFICATION_ID whenever
     * the actions or metadata change.
     */
    private class NotificationHelper {

        public NotificationHelper(Context context) {
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 a notification needs a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.music_player_title), NotificationManager.IMPORTANCE_LOW));
            }
            // The builder is created once and reused, so title, text and actions set later persist
            // across rebuilds.
            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
        }

        /**
         * Clears and re-adds the actions in the order previous, pause, next, so the play/pause
         * button is always at index 1.
         */
        public Notification buildNotification() {
            String packageName = getPackageName();
            // All four broadcasts share request code 0 but have different actions, so each is a
            // distinct PendingIntent; setPackage keeps them inside this app, matching the receiver
            // registered as not exported.
            PendingIntent startIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    new Intent(ACTION_START).setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent pauseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    new Intent(ACTION_PAUSE).setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent skipPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    new Intent(ACTION_SKIP_PREVIOUS).setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent skipNextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    new Intent(ACTION_SKIP_NEXT).setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), MusicPlayerActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Both actions are kept so updateActions can swap them into the middle slot without
            // rebuilding the rest.
            playAction = new NotificationCompat.Action(R.drawable.ic_play_arrow_24dp, getString(R.string.play), startIntent);
            pauseAction = new NotificationCompat.Action(R.drawable.ic_pause_24dp, getString(R.string.pause), pauseIntent);
            int androidBlue;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
                androidBlue = getResources().getColor(R.color.primary_blue, getTheme());
            }  else  {
                androidBlue = ContextCompat.getColor(getApplicationContext(), R.color.primary_blue);
            }
            // Without clearing, every call would append another three buttons to the reused
            // builder.
            notificationBuilder.mActions.clear();
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_play_circle_filled_white_24dp)
                    .setContentTitle((CharSequence) getString(R.string.music_player_title))
                    .setContentText(getString(R.string.music_player_title))
                    .setColor(androidBlue)
                    .setContentIntent(contentIntent)
                    .addAction(R.drawable.ic_skip_previous_24dp, getString(R.string.previous), skipPreviousIntent)
                    .addAction(pauseAction)
                    .addAction(R.drawable.ic_skip_next_24dp, getString(R.string.next), skipNextIntent)
                    .setOngoing(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
                notificationBuilder.setCategory("progress");
            }
            return notificationBuilder.build();
        }

        /**
         * Replaces index 1, filled by buildNotification, so buildNotification must run first or
         * set throws IndexOutOfBoundsException; any other state only re-posts the notification.
         */
        public void updateActions(int playState) {
            switch (playState) {
                case STATE_PAUSED:
                case STATE_ERROR:
                case STATE_STOPPED:
                    notificationBuilder.mActions.set(1, playAction);
                    break;
                case STATE_PLAYING:
                    notificationBuilder.mActions.set(1, pauseAction);
                    break;
            }
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        /**
         * Title and artist replace the content title and text set by buildNotification, then the
         * notification is re-posted.
         */
        public void updateNotificationMetadata(MediaMetadataCompat metadata) {
            Log.d(TAG, "onFileEvent(" + metadata + ")");
            CharSequence title = metadata.getText(METADATA_KEY_TITLE);
            Log.d(TAG, "title " + title);
            notificationBuilder.setContentTitle(title);
            CharSequence artist = metadata.getText(METADATA_KEY_ARTIST);
            Log.d(TAG, "artist " + artist);
            notificationBuilder.setContentText(artist);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;
        private NotificationCompat.Action playAction;
        private NotificationCompat.Action pauseAction;
    }

    /**
     * Stops the service once it is neither bound, waiting for audio focus nor playing.
     */
    private class DelayedStopHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (inUse) {
                Log.d(TAG, "DelayedStopHandler: Service is in use");
            }  else if (focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.d(TAG, "DelayedStopHandler: Transient audio focus loss");
            }  else if (isPlaying()) {
                Log.d(TAG, "DelayedStopHandler: Still playing");
            }  else {
                stopSelf();
            }
        }
    }

    /**
     * Marking the service in use blocks the delayed stop until onUnbind clears the flag.
     */
    @Override
    public IBinder onBind(Intent intent)  {
        Log.d(TAG, "onBind(" + intent + ")");
        inUse = true;
        return binder;
    }

    /**
     * Builds the helpers, wires the player's callbacks to this service and registers the receiver
     * for the notification's actions.
     */
    @Override
    public void onCreate()  {
        super.onCreate();
        binder = new LocalBinder();
        notificationHelper = new NotificationHelper(this);
        delayedStopHandler = new DelayedStopHandler();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        player = new PlaybackController(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setPreparedListener(this);
        player.setBufferingListener(this);
        player.setCompletionListener(this);
        player.setInfoListener(this);
        player.setErrorListener(this);
        actionReceiver = new ActionReceiver();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(ACTION_START);
        actionFilter.addAction(ACTION_PAUSE);
        actionFilter.addAction(ACTION_SKIP_PREVIOUS);
        actionFilter.addAction(ACTION_SKIP_NEXT);
        // From Android 14 a receiver must say whether other apps may send to it (flags exist from 8).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, actionFilter);
        }
    }

    @Override
    public void onDestroy() {
        audioManager.abandonAudioFocus(this);
        player.release();
        unregisterReceiver(actionReceiver);
    }

    /**
     * ACTION_PLAY is the only command handled; any other intent just re-arms the delayed stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)  {
            String action = intent.getAction();
            try {
                if (action != null) {
                    switch (action) {
                        case ACTION_PLAY:
                            // Tracks come from the playlist field set by playTracks, and the
                            // position defaults to 0 when the extra is missing.
                            playFromList(playlist, intent.getIntExtra(KEY_POSITION, 0));
                            break;
                    }
                }
            }  catch (Exception e)  {
                Log.d(TAG, e.toString());
            }
        }  else  {
            Log.d(TAG, "service re-started by system with null intent");
        }
        // The message is obtained before the queue is cleared and is not yet queued, so the clear
        // does not remove it.
        Message msg = delayedStopHandler.obtainMessage();
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendMessageDelayed(msg, DELAYED_STOP_INTERVAL);
        // START_STICKY lets the system restart the service with a null intent, which the branch
        // above only logs.
        return Service.START_STICKY;
    }

    /**
     * Unbinding stops the service at once unless playState says it is playing; otherwise the
     * delayed stop decides later.
     */
    @Override
    public boolean onUnbind(Intent intent)  {
        Log.d(TAG, "onUnbind(" + intent + ")");
        inUse = false;
        if (!isPlaying()) {
            stopSelf();
            return false;
        }
        return false;
    }
}
