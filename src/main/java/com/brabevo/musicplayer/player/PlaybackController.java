/*
 * Plays a list of URIs gaplessly by keeping two StreamingMediaPlayer instances and routing every
 * callback of both through this controller. load records the list and start index, prepareAsync
 * prepares the current player, and the first start after preparation also begins preparing the
 * following track on the spare player. When a track completes and more remain, the players are
 * swapped, the new current one is started, and the spare is prepared with the track after it.
 * currentState mirrors what the current player is doing, while targetState records the last
 * requested or reached state and decides whether start prepares the next track. Buffering, error
 * and info callbacks from the spare player are dropped, and its prepared event is only logged.
 */
package com.brabevo.musicplayer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import java.util.List;

// Plays a playlist with two players: the next track is prepared while the current one plays,
// and the players are swapped when a track completes.
public class PlaybackController
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
                   MediaPlayer.OnPreparedListener {
    public static final String TAG = PlaybackController.class.getSimpleName();

    /**
     * Current player's state as this class tracks it, one of the STATE_ constants; it is set only
     * here and never read back from MediaPlayer.
     */
    private int currentState;
    /**
     * start compares this with STATE_PREPARED to decide whether to prepare the next track.
     */
    private int targetState = 0;
    /**
     * Position in playlist of the track on currentPlayer; nextPlayer is prepared with index + 1
     * when that exists.
     */
    private int index;
    private PreparedListener preparedListener;
    private BufferingListener bufferingListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private InfoListener infoListener;
    /**
     * swapPlayers exchanges this with nextPlayer, so the field names follow roles: the instance
     * created here as current later serves as the spare.
     */
    private StreamingMediaPlayer currentPlayer = new StreamingMediaPlayer("CurrentMediaPlayer");
    private StreamingMediaPlayer nextPlayer;
    private List<Uri> playlist;
    private Uri currentUri;
    /**
     * Used only for currentState and targetState; logState prints names for 0 through 7 and
     * nothing for ERROR or RELEASED.
     */
    protected static final int
            STATE_ERROR = 8,
            STATE_IDLE = 0,
            STATE_INITIALIZED = 1,
            STATE_PREPARING = 2,
            STATE_PREPARED = 3,
            STATE_STARTED = 4,
            STATE_PAUSED = 5,
            STATE_STOPPED = 6,
            STATE_PLAYBACK_COMPLETED = 7,
            STATE_RELEASED = 9;
    /**
     * Raised by this class, not by MediaPlayer: handleTrackCompleted sends it with extra 0 when
     * playback moves to the next track.
     */
    protected static final int
            MEDIA_INFO_TRACK_COMPLETED = 802;

    /**
     * Both players get the same partial wake lock and all five listeners pointing at this
     * controller, so callbacks must be told apart by comparing the MediaPlayer argument with
     * currentPlayer. StreamingMediaPlayer's setWakeMode also creates its Wi-Fi lock. nextPlayer
     * stays without a source until prepareNextPlayer gives it one.
     */
    public PlaybackController(final Context context) {
        currentPlayer.setWakeMode(context.getApplicationContext(),
                                  PowerManager.PARTIAL_WAKE_LOCK);
        currentPlayer.setOnPreparedListener(this);
        currentPlayer.setOnBufferingUpdateListener(this);
        currentPlayer.setOnCompletionListener(this);
        currentPlayer.setOnErrorListener(this);
        currentPlayer.setOnInfoListener(this);
        currentState = STATE_IDLE;

        nextPlayer = new StreamingMediaPlayer("NextMediaPlayer");
        nextPlayer.setWakeMode(context.getApplicationContext(),
                               PowerManager.PARTIAL_WAKE_LOCK);
        nextPlayer.setOnPreparedListener(this);
        nextPlayer.setOnBufferingUpdateListener(this);
        nextPlayer.setOnCompletionListener(this);
        nextPlayer.setOnErrorListener(this);
        nextPlayer.setOnInfoListener(this);
    }

    /**
     * Debug output only; STATE_ERROR and STATE_RELEASED match no case and log nothing.
     */
    private void logState(final int state) {
        switch (state) {
        case STATE_IDLE:
            Log.d(TAG, "IDLE");
            break;
        case STATE_INITIALIZED:
            Log.d(TAG, "INITIALIZED");
            break;
        case STATE_PREPARING:
            Log.d(TAG, "PREPARING");
            break;
        case STATE_PREPARED:
            Log.d(TAG, "PREPARED");
            break;
        case STATE_STARTED:
            Log.d(TAG, "STARTED");
            break;
        case STATE_PAUSED:
            Log.d(TAG, "PAUSED");
            break;
        case STATE_STOPPED:
            Log.d(TAG, "STOPPED");
            break;
        case STATE_PLAYBACK_COMPLETED:
            Log.d(TAG, "PLAYBACK_COMPLETED");
            break;
        }
    }

    /**
     * Setting targetState to PREPARED here is what makes the next start call also prepare the
     * following track.
     */
    private void handleCurrentPrepared() {
        Log.d(TAG, "onCurrentMediaPlayerPrepared() " + this + " " + Thread.currentThread());
        logState(currentState);
        targetState = STATE_PREPARED;
        currentState = STATE_PREPARED;
        if (preparedListener != null)
            preparedListener.onPrepared(this);
    }

    /**
     * The spare needs no bookkeeping when ready; startNextPlayer starts it when the current track
     * completes.
     */
    private void handleNextPrepared() {
        Log.d(TAG, "onNextMediaPlayerPrepared() " + Thread.currentThread());
    }

    /**
     * Example: playlist of 3 at index 0; completion of track 0 sets index 1, swaps so the player
     * holding track 1 becomes current and starts, notifies InfoListener, then prepares track 2 on
     * the player that just finished. prepareNextPlayer must run after the swap, or it would reset
     * the player about to play.
     */
    private void handleTrackCompleted() {
        Log.d(TAG, "onTrackCompleted() " + this + " " + Thread.currentThread());
        ++index;
        currentUri = playlist.get(index);
        // Blocks the callback thread for 50 ms before switching players.
        SystemClock.sleep(50L);
        startNextPlayer();
        if (infoListener != null)
            infoListener.onInfo(this, MEDIA_INFO_TRACK_COMPLETED, 0);
        prepareNextPlayer();
    }

    /**
     * Last track finished: nothing is swapped or prepared; onCompletion has already set
     * currentState.
     */
    private void handlePlaybackCompleted() {
        Log.d(TAG, "onPlaybackCompleted() " + this + " " + Thread.currentThread());
        targetState = STATE_PLAYBACK_COMPLETED;
        if (completionListener != null)
            completionListener.onCompletion(this);
    }

    /**
     * Expects nextPlayer to have been prepared by prepareNextPlayer; after the swap the old
     * current player becomes the spare.
     */
    private void startNextPlayer() {
        Log.d(TAG, "startNextMediaPlayer() " + this + " " + Thread.currentThread());
        swapPlayers();
        currentPlayer.start();
    }

    /**
     * Does nothing at the last position; otherwise resets the spare first, because MediaPlayer
     * accepts setDataSource only when idle and its preparation calls setDataSource.
     */
    private void prepareNextPlayer() {
        Log.d(TAG, "prepareNextMediaPlayer() " + this + " " + Thread.currentThread());
        if (index + 1 < playlist.size()) {
            Uri uri = playlist.get(index + 1);
            nextPlayer.reset();
            nextPlayer.setSourceUri(uri);
            nextPlayer.prepareAsync();
        }
    }

    private void swapPlayers() {
        Log.d(TAG, "swapCurrentAndNextMediaPlayers() " + this + " " + Thread.currentThread());
        StreamingMediaPlayer temp = currentPlayer;
        currentPlayer = nextPlayer;
        nextPlayer = temp;
    }

    /**
     * True for PREPARED, STARTED, PAUSED, STOPPED and PLAYBACK_COMPLETED; gates getCurrentPosition
     * and start.
     */
    private boolean isInPlayableState() {
        switch (currentState) {
        case STATE_ERROR:
        case STATE_IDLE:
        case STATE_INITIALIZED:
        case STATE_PREPARING:
        case STATE_RELEASED:
            return false;
        }
        return true;
    }


    //
    // public interfaces
    //
    public int getCurrentPosition() {
        // Returns 0 instead of querying a player that has no prepared source.
        return isInPlayableState() ? currentPlayer.getCurrentPosition() : 0;
    }

    /**
     * Applied to both players so a track started after a swap keeps the same volume.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        currentPlayer.setVolume(leftVolume, rightVolume);
        nextPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * Set on both players for the same reason as setVolume.
     */
    public void setAudioStreamType(int streamType) {
        currentPlayer.setAudioStreamType(streamType);
        nextPlayer.setAudioStreamType(streamType);
    }

    public void setBufferingListener(BufferingListener listener) {
        bufferingListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }


    /**
     * Only records the playlist and source; nothing is prepared until prepareAsync and
     * currentState is left as it was. An index outside the list makes get throw
     * IndexOutOfBoundsException.
     */
    public void load(List<Uri> playlist, int index) {
        this.playlist = playlist;
        this.index = index;
        currentUri = this.playlist.get(this.index);
        currentPlayer.setSourceUri(currentUri);
        targetState = STATE_INITIALIZED;
    }

    /**
     * Returns at once; preparation runs on a background thread in StreamingMediaPlayer and its end
     * arrives through onPrepared.
     */
    public void prepareAsync() {
        Log.d(TAG, "prepareAsync() " + this + " " + Thread.currentThread());
        logState(currentState);
        currentPlayer.prepareAsync();
        currentState = STATE_PREPARING;
        targetState = STATE_PREPARING;
    }

    public void seekTo(int millis) {
        Log.d(TAG, "seekTo(" + millis + ") " + Thread.currentThread());
        if (currentState == STATE_ERROR)
            throw new IllegalStateException();
        // Seeks the current player only; the spare keeps its own position.
        currentPlayer.seekTo(millis);
    }

    /**
     * Before preparation completes only targetState changes. Right after preparation, when
     * targetState is PREPARED, it also prepares playlist[index + 1] on the spare; a start after
     * pause skips that because targetState is then PAUSED.
     */
    public void start() {
        Log.d(TAG, "start() " + this + " " + Thread.currentThread());
        logState(currentState);
        if (currentState == STATE_ERROR)
            throw new IllegalStateException();
        if (isInPlayableState()) {
            currentPlayer.start();
            currentState = STATE_STARTED;
        }
        if (targetState == STATE_PREPARED)
            prepareNextPlayer();
        targetState = STATE_STARTED;
    }

    public void pause() {
        Log.d(TAG, "pause() " + this + " " + Thread.currentThread());
        logState(currentState);
        if (currentState == STATE_ERROR)
            throw new IllegalStateException();
        // Pausing a prepared but unstarted player records only the intent in targetState.
        if (currentPlayer.isPlaying()) {
            currentPlayer.pause();  // player state = Paused
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public void stop() {
        Log.d(TAG, "stop() " + this + " " + Thread.currentThread());
        logState(currentState);
        // Only the current player is stopped; a prepared spare stays prepared.
        currentPlayer.stop();
        currentState = STATE_STOPPED;
        targetState = STATE_STOPPED;
    }

    public void reset() {
        Log.d(TAG, "reset() " + this + " " + Thread.currentThread());
        logState(currentState);
        // Both players return to idle, so load and prepareAsync are needed before playing again.
        currentPlayer.reset();
        nextPlayer.reset();
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    public void release() {
        Log.d(TAG, "release() " + this + " " + Thread.currentThread());
        logState(currentState);
        // Both players become unusable; nothing here recreates them.
        currentPlayer.release();
        nextPlayer.release();
        currentState = STATE_RELEASED;
        targetState = STATE_RELEASED;
    }

    public MediaMetadataCompat getMetadata() {
        return currentPlayer.getMetadata();
    }

    public boolean isPlaying() {
        return currentPlayer.isPlaying();
    }

    /**
     * Throws IndexOutOfBoundsException at the first track and silently drops the request while
     * currentState is PREPARING; otherwise reloads the current player with the previous track.
     */
    public void skipToPrevious() {
        Log.d(TAG, "skipPrevious() " + this + " " + Thread.currentThread());
        if (currentState == STATE_ERROR)
            throw new IllegalStateException();
        if (index == 0)
            throw new IndexOutOfBoundsException();
        if (currentState != STATE_PREPARING) {
            --index;
            currentUri = playlist.get(index);
            currentPlayer.reset();
            currentPlayer.setSourceUri(currentUri);
            currentPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        }
    }

    /**
     * Throws at the last track and drops the request while preparing; the current player is reset
     * and prepared afresh instead of being swapped with the spare.
     */
    public void skipToNext() {
        Log.d(TAG, "skipNext() " + this + " " + Thread.currentThread());
        if (currentState == STATE_ERROR)
            throw new IllegalStateException();
        if (index == playlist.size() - 1)
            throw new IndexOutOfBoundsException();
        if (currentState != STATE_PREPARING) {
            ++index;
            currentUri = playlist.get(index);
            currentPlayer.reset();
            currentState = STATE_IDLE;
            currentPlayer.setSourceUri(currentUri);
            currentState = STATE_INITIALIZED;
            currentPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        }
    }


    //
    // OnBufferingUpdateListener, OnCompletionListener,
    // OnErrorListener, OnInfoListener, OnPreparedListener
    //

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The spare's buffering progress is not reported.
        if (mp == currentPlayer && bufferingListener != null)
            bufferingListener.onBufferingUpdate(this, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion(" + mp + ") " + this + " " + Thread.currentThread());
        logState(currentState);
        currentState = STATE_PLAYBACK_COMPLETED;
        // Completion from either player is handled. Example with size 3: index 1 goes to
        // handleTrackCompleted, index 2 to handlePlaybackCompleted.
        if (index < playlist.size() - 1)
            handleTrackCompleted();
        else
            handlePlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError(" + mp + "," + what + "," + extra + ") " + this + " " + Thread.currentThread());
        logState(currentState);

        // Errors from the spare return false and leave the controller's state alone.
        boolean result = false;
        if (mp == currentPlayer) {
            targetState = STATE_ERROR;
            currentState = STATE_ERROR;
            if (errorListener != null)
                result = errorListener.onError(this, what, extra);
        }
        return result;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo(" + mp + "," + what + "," + extra + ") " + this + " " + Thread.currentThread());
        logState(currentState);
        // Forwards with this controller in place of the MediaPlayer; the spare's info events
        // return false.
        return (mp == currentPlayer && infoListener != null) ?
                infoListener.onInfo(this, what, extra) :
                false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onProgressUpdate(" + mp + ") " + this + " " + Thread.currentThread());
        // Identity decides which of the two players finished preparing.
        if (mp == currentPlayer)
            handleCurrentPrepared();
        else
            handleNextPrepared();
    }


    //
    // interfaces
    //
    public interface BufferingListener {
        /**
         * percent comes from the current player's MediaPlayer buffering callback.
         */
        void onBufferingUpdate(final PlaybackController playbackController, final int percent);
    }

    public interface CompletionListener {
        void onCompletion(PlaybackController playbackController);
    }

    public interface ErrorListener {
        /**
         * The result is returned to the player as the result of its onError.
         */
        boolean onError(PlaybackController playbackController, final int what, final int extra);
    }

    public interface InfoListener {
        /**
         * Receives the current player's MediaPlayer info codes as well as
         * MEDIA_INFO_TRACK_COMPLETED.
         */
        boolean onInfo(final PlaybackController playbackController, final int what, final int extra);
    }

    public interface PreparedListener {
        /**
         * Called only when the current player finishes preparing.
         */
        void onPrepared(final PlaybackController playbackController);
    }
}
