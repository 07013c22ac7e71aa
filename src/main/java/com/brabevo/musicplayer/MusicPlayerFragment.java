/*
 * Player screen that controls a bound MusicPlayerService through its LocalBinder and reflects the
 * player's state on screen. Commands go out as direct binder calls: play, pause, skip, seek and
 * the playlist. Status comes back as local broadcasts for play state, metadata and buffering,
 * received only between onStart and onStop. The playlist is stored first and forwarded to the
 * service when it is already connected or as soon as it connects. While the pause button is shown,
 * a Handler polls the service position every 20 ms to move the seek bar. Button, seek bar and
 * spinner visibility follow the latest play state code.
 */
package com.brabevo.musicplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabevo.musicplayer.service.MusicPlayerService;
import com.brabevo.ubiquity.R;

import java.util.List;

public class MusicPlayerFragment extends Fragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Dispatches on the intent action. Actions that are not listed here are ignored, so the same
     * receiver can be registered for several filters.
     */
    private class PlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive(" + context + "," + intent + ")");
            switch (intent.getAction()) {
                case "com.brabevo.musicplayer.playstatechanged":
                    handlePlayState(intent);
                    break;
                case "com.brabevo.musicplayer.metadatachanged":
                    updateMetadataFromIntent(intent);
                    break;
                case "com.brabevo.musicplayer.buffering.update":
                    updateBuffering(intent);
                    break;
            }
        }
    }

    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the screen first copies the service's current metadata and play state, so
            // it is correct even if broadcasts were sent before the bind finished.
            playerService = (MusicPlayerService.LocalBinder) service;
            updateMetadata(playerService.getMetadata());
            setPlayState(playerService.getPlayState());
            // A playlist given through setPlaylist before the service connected is forwarded here
            // with the index saved at that time.
            if(null != playlist) {
                forwardPlaylist(playlist, playlistIndex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected(" + name + ")");
            playerService = null;
        }
    }

    private class ProgressUpdater implements Runnable {
        public void run() {
            // The updater posts itself again each run, so it keeps going until the service
            // disconnects or showPlayButton, showError or onDestroy removes it.
            if (playerService != null) {
                seekBar.setProgress(playerService.getPosition());
                scheduleProgressUpdate();
            }
        }
    }

    public static final String TAG = MusicPlayerFragment.class.getSimpleName();

    /**
     * Null before connection and after disconnection; every command method checks it and does
     * nothing while it is null.
     */
    private MusicPlayerService.LocalBinder playerService;
    private ServiceConnection serviceConnection;

    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    private Runnable progressUpdater;
    private Handler handler;
    /**
     * Index into playlist. The showPreparing, showBuffering and showLoading methods read
     * playlist.get(playlistIndex), so both must be set before those states arrive.
     */
    private int playlistIndex;
    private List<Uri> playlist;
    private View metadataView;
    private TextView titleView;
    private TextView artistView;
    private SeekBar seekBar;
    private ProgressBar bufferProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only when a seek drag paused active playback, so onStopTrackingTouch resumes only in
     * that case.
     */
    private boolean seeking;
    /**
     * Last code received through setPlayState. The skip methods and onStartTrackingTouch read it
     * to decide whether to reset or pause.
     */
    private int playState;
    private ToneGenerator toneGenerator;

    public static MusicPlayerFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("data", uri);

        MusicPlayerFragment fragment = new MusicPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        if (null != metadata) {
            // The metadata block is hidden as INVISIBLE while the next track loads; the first
            // metadata that arrives shows it again and hides the spinner.
            if (metadataView.getVisibility() == View.INVISIBLE) {
                metadataView.setVisibility(View.VISIBLE);
                bufferProgress.setVisibility(View.INVISIBLE);
            }
            titleView.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            artistView.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            seekBar.setMax((int)metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            // A duration of -1 or 0 means there is no usable length, so the seek bar is removed;
            // any other value becomes the seek bar's maximum in the same units as the service
            // position.
            if (duration == -1 || duration == 0) {
                seekBar.setVisibility(View.GONE);
            } else {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setMax(duration);
            }
        }
    }

    private void play() {
        Log.d(TAG,"onActionPlay()");
        if(null != playerService) {
            try {
                playerService.play();
            } catch (IllegalStateException e) {
                showInvalidState();
            }
            Log.d(TAG, "started");
        }
    }

    private void pause() {
        Log.d(TAG, "onActionPause");
        if(null != playerService) {
            try {
                playerService.pause();
            } catch (IllegalStateException e) {
                showInvalidState();
            }
            Log.d(TAG, "paused");
        }
    }

    private void updateMetadataFromIntent(Intent intent) {
        // Same reveal as updateMetadata, so a metadata broadcast after a skip ends the loading
        // spinner.
        if (metadataView.getVisibility() == View.INVISIBLE) {
            metadataView.setVisibility(View.VISIBLE);
            bufferProgress.setVisibility(View.INVISIBLE);
        }
        titleView.setText(intent.getStringExtra("com.brabevo.musicplayer.metadata.title"));
        artistView.setText(intent.getStringExtra("com.brabevo.musicplayer.metadata.artist"));
        int duration = intent.getIntExtra("com.brabevo.musicplayer.duration", 0);
        // A missing duration extra defaults to 0 and so also hides the seek bar.
        if (duration == -1 || duration == 0) {
            seekBar.setVisibility(View.GONE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setMax(duration);
        }
    }

    private void handlePlayState(Intent intent) {
        int state = intent.getIntExtra("com.brabevo.musicplayer.playstate.state",0);
        setPlayState(state);
    }

    private void updateBuffering(Intent intent) {
        int percent = intent.getIntExtra("com.brabevo.musicplayer.buffering.percent",0);
        // The percentage is turned into seek bar units: 50 percent with a maximum of 240000 gives
        // a secondary progress of 120000.
        seekBar.setSecondaryProgress(percent * seekBar.getMax() / 100);
    }

    private void setPlayState(int state) {
        // The code is stored even when no case matches, and then the screen is left as it is.
        playState = state;
        // Play state codes as sent by the player service
        switch (playState) {
            case 1:
                showPlayButtonAndReset();
                break;
            case 2:
                showPlayButton();
                break;
            case 3:
                showPauseButton();
                break;
            case 6:
                showPreparing();
                break;
            case 9:
                showLoading();
                break;
            case 10:
                showBuffering();
                break;
            case 7:
                showError();
                break;
        }
    }

    private void skipNext() {
        if(null != playerService) {
            try {
                playerService.skipToNext();
                // The spinner covers the metadata until updateMetadataFromIntent or updateMetadata
                // shows it again for the new track.
                bufferProgress.setVisibility(View.VISIBLE);
                metadataView.setVisibility(View.INVISIBLE);
                // In state 2 the progress updater is not running, so the seek bar is reset here by
                // hand; in other states the next update or the next state change sets it.
                if(playState == 2) {
                    seekBar.setProgress(0);
                }
            } catch (IllegalStateException e) {
                showInvalidState();
            } catch(IndexOutOfBoundsException e) {
                Log.w(TAG,e.toString());
                e.printStackTrace();
            }
        }
    }

    private void skipPrevious() {
        if(null != playerService) {
            try {
                playerService.skipToPrevious();
                bufferProgress.setVisibility(View.VISIBLE);
                metadataView.setVisibility(View.INVISIBLE);
                if(playState == 2) {
                    seekBar.setProgress(0);
                }
            } catch (IllegalStateException e) {
                showInvalidState();
            } catch(IndexOutOfBoundsException e) {
                Log.w(TAG,e.toString());
                e.printStackTrace();
            }
        }
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        // Starts polling the position after 20 ms; ProgressUpdater keeps posting itself from then
        // on.
        handler.postDelayed(progressUpdater, 20);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        handler.removeCallbacks(progressUpdater);
    }

    private void showPlayButtonAndReset() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        handler.removeCallbacks(progressUpdater);
        // Unlike showPlayButton, this state also puts the seek bar back to 0.
        seekBar.setProgress(0);
    }

    private void showError() {
        titleView.setText("Unable to play file");
        artistView.setText("General error");
        bufferProgress.setVisibility(View.INVISIBLE);
        metadataView.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        handler.removeCallbacks(progressUpdater);
        seekBar.setProgress(0);
    }

    private void showPreparing() {
        // The spinner is shown only for entries whose scheme is not "file"; local files keep the
        // metadata shown through the preparing, loading and buffering states.
        if(!playlist.get(playlistIndex).getScheme().equals("file")) {
            bufferProgress.setVisibility(View.VISIBLE);
            metadataView.setVisibility(View.INVISIBLE);
        }
    }

    private void showBuffering() {
        if(!playlist.get(playlistIndex).getScheme().equals("file")) {
            bufferProgress.setVisibility(View.VISIBLE);
            metadataView.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoading() {
        if(!playlist.get(playlistIndex).getScheme().equals("file")) {
            bufferProgress.setVisibility(View.VISIBLE);
            metadataView.setVisibility(View.INVISIBLE);
        }
    }

    private void showInvalidState() {
        titleView.setText("Unable to play file");
        artistView.setText("Invalid state");
        if (null == toneGenerator) {
            // Created on first use on the music stream at volume 100 and reused for later errors;
            // onDestroy releases it. The tone plays for 150 ms.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }
        toneGenerator.startTone(
                44, 150);
    }

    private void scheduleProgressUpdate() {
        // Removing before posting keeps at most one progress update pending.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 20);
    }

    public void setPlaylist(List<Uri> playlist, int index) {
        this.playlist = playlist;
        this.playlistIndex = index;
        // Without a connection the list is only stored; onServiceConnected forwards it later.
        if(null != playerService) {
            forwardPlaylist(playlist,index);
        }
    }

    private void forwardPlaylist(List<Uri> playlist, int index) {
        // Needs a connected service, because playerService is used without a null check.
        playerService.playTracks(playlist, index);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        // The receiver is created here but registered only in onStart and removed in onStop, so
        // broadcasts reach it only while the fragment is started.
        receiver = new PlayerBroadcastReceiver();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                play();
                break;
            case R.id.skip_previous:
                skipPrevious();
                break;
            case R.id.pause:
                pause();
                break;
            case R.id.skip_next:
                skipNext();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        progressUpdater = new ProgressUpdater();

        serviceConnection = new PlayerServiceConnection();
        Intent intent = new Intent(getContext(), MusicPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding lasts from onCreate until
        // onDestroy unbinds it.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.musicplayer_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        // Polling stops first so no queued update runs after the binding is gone.
        getContext().unbindService(serviceConnection);
        if (null != toneGenerator) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // One receiver is registered under four separate filters; one unregisterReceiver call in
        // onStop removes all of them.
        broadcastManager.registerReceiver(receiver,
                new IntentFilter("com.brabevo.musicplayer.buffering.update"));
        broadcastManager.registerReceiver(receiver,
                new IntentFilter("com.brabevo.musicplayer.playstatechanged"));
        broadcastManager.registerReceiver(receiver,
                new IntentFilter("com.brabevo.musicplayer.metadatachanged"));
        broadcastManager.registerReceiver(receiver,
                new IntentFilter("com.brabevo.musicplayer.VOLUME_CHANGED_ACTION"));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if(null != playerService) {
            try {
                // Only code 3, the state that shows the pause button, pauses playback for the
                // drag; in any other state the drag changes only the seek bar.
                switch (playState) {
                    case 3:
                        seeking = true;
                        playerService.pause();
                        break;
                }
            } catch (IllegalStateException e) {
                showInvalidState();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(null != playerService) {
            try {
                // The dragged position is handed to the service's setPlayState, then playback
                // resumes only if onStartTrackingTouch paused it.
                playerService.setPlayState(seekBar.getProgress());
                if(seeking) {
                    seeking = false;
                    playerService.play();
                }
            } catch (IllegalStateException e) {
                showInvalidState();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        metadataView = view.findViewById(R.id.metadata);
        titleView = (TextView)view.findViewById(android.R.id.text1);
        artistView = (TextView)view.findViewById(android.R.id.text2);

        seekBar = (SeekBar)view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        bufferProgress = (ProgressBar)view.findViewById(R.id.progressBar);

        playButton = (ImageButton)view.findViewById(R.id.play);
        playButton.setOnClickListener(this);

        pauseButton = (ImageButton)view.findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);

        View skipPrevious = view.findViewById(R.id.skip_previous);
        // The skip buttons are optional in the layout, so each is wired only when it exists; the
        // play and pause buttons must exist.
        if(skipPrevious != null) {
            skipPrevious.setOnClickListener(this);
        }
        View nextButton = view.findViewById(R.id.skip_next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
    }
}
