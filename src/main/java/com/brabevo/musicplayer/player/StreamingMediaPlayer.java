/*
 * Extends MediaPlayer so a virtual-file-system URI can be played: preparation resolves it through
 * FileSystemRegistry into a Dropbox temporary link, a OneDrive download URL, or an address on a
 * local HTTP file server, then reads metadata and calls the real prepare. prepareAsync does this
 * on a new thread, so preparation and any failure callback run off the caller's thread. A Wi-Fi
 * lock, made in setWakeMode, is held while a streamed source plays and released on pause, stop,
 * reset, release, completion and error. Completion and error listeners are stored here and called
 * from this class's own handlers so the lock is updated with each event.
 */
package com.brabevo.musicplayer.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.media.MediaMetadataCompat;

import com.brabevo.service.FileServer;
import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.dropbox.DropboxFile;
import com.brabevo.vfs.provider.onedrive.OneDriveFile;
import com.brabevo.vfs.util.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

public class StreamingMediaPlayer
        extends MediaPlayer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String TAG = StreamingMediaPlayer.class.getSimpleName();
    /**
     * Address of the local FileServer on port 8080 used by resolveUri; encoded file names are
     * appended to it.
     */
    private final Uri proxyBaseUri = Uri.parse("http://localhost:8080/");
    /**
     * Virtual-file-system URI from setSourceUri; resolvedUri holds what MediaPlayer actually
     * receives.
     */
    private Uri sourceUri;
    private Uri resolvedUri;
    private WifiManager.WifiLock wifiLock;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private FileServer proxyServer;
    private MediaMetadataCompat metadata;
    private String name;
    private boolean streaming;

    /**
     * Registers itself with the framework through super, because the overridden setters only store
     * the outer listener.
     */
    public StreamingMediaPlayer(final String name) {
        super();
        this.name = name;
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    // Serves the file through the local HTTP server and returns its address there.
    private Uri resolveUri(final FileObject source) throws IOException {
        Uri result = null;
        // The server is fetched once and reused; if getInstance fails the stack trace is printed
        // and null is returned, so prepareSource throws and prepareInBackground reports it as
        // MEDIA_ERROR_IO.
        if (proxyServer == null) {
            int port = 8080;
            try {
                proxyServer = FileServer.getInstance(port);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (proxyServer != null) {
            String fileName = source.getName();
            String mimeType = UriUtils.getMimeType(fileName);
            proxyServer.setFile(fileName, source, mimeType);
            // The name is percent-encoded, a space becoming %20, and appended as one path segment.
            result = Uri.withAppendedPath(proxyBaseUri, Uri.encode(fileName));
        }
        return result;
    }

    /**
     * Any exception, runtime ones included, becomes an onError call on that thread with
     * MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO.
     */
    private void prepareInBackground(final MediaPlayer mp) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            prepareSource();
                        }
                        catch (final Exception e) {
                            onError(mp, MEDIA_ERROR_UNKNOWN,
                                    MEDIA_ERROR_IO);
                        }
                    }
                }).start();
    }

    /**
     * Acquires only for streamed sources but releases regardless of streaming; the isHeld checks
     * keep repeated calls from acquiring or releasing twice.
     */
    private void updateWakeLock(boolean playing) {
        if (wifiLock != null) {
            if (playing && streaming && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            else if (!playing && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Network schemes are read by URL with empty headers, others through the application context.
     * Missing text fields are put as null, while art and duration are added only when present;
     * duration text such as 215000 is parsed as milliseconds. The retriever is released in finally
     * even if setDataSource throws.
     */
    private MediaMetadataCompat extractMetadata(final Uri uri) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
        String scheme = uri.getScheme();
        switch (scheme) {
            case "http":
            case "https":
            case "widevine":
                mmr.setDataSource(uri.toString(), new HashMap<String, String>());
                break;
            default:
                mmr.setDataSource(DiagnosticApplication.getAppContext(), uri);
        }
        MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder();
        b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mmr.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_TITLE));
        b.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mmr.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST));
        b.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mmr.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ALBUM));
        b.putString(MediaMetadataCompat.METADATA_KEY_GENRE, mmr.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_GENRE));
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            Bitmap bitmap = null;
            bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);
            b.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        }
        String durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durationString != null) {
            long duration = Long.valueOf(durationString);
            b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        b.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, uri.toString());
        return b.build();
        }
        finally {
            mmr.release();
        }
    }

    /**
     * Synchronized so two preparations of this player cannot overlap. Dropbox and OneDrive sources
     * are played from their remote URLs; every other scheme is served through the local HTTP
     * server. setDataSource and prepare run synchronously here, and MediaPlayer requires the
     * player to be idle when setDataSource is called.
     */
    private synchronized void prepareSource() throws IOException {
        FileObject source = FileSystemRegistry.getFileSystem().resolve(URI.create(sourceUri.toString()));
        String scheme = sourceUri.getScheme();
        switch (scheme) {
        case "dropbox":
            DropboxFile dfo = (DropboxFile) source;
            resolvedUri = dfo.getTemporaryLink();
            break;
        case "onedrive":
            OneDriveFile odfo = (OneDriveFile) source;
            resolvedUri = Uri.parse(odfo.getDownloadUrl());
            break;
        default:
            resolvedUri = resolveUri(source);
        }
        scheme = resolvedUri.getScheme();
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("widevine"))
            streaming = true;
        metadata = extractMetadata(resolvedUri);
        setDataSource(resolvedUri.toString());
        // Calls super.prepare because this class's prepare calls back into this method.
        super.prepare();
    }

    /**
     * Null until the first successful prepareSource; afterwards the last prepared source's
     * metadata.
     */
    MediaMetadataCompat getMetadata() {
        return metadata;
    }

    /**
     * Only stores the URI; nothing is resolved until prepare or prepareAsync.
     */
    public void setSourceUri(final Uri sourceUri) {
        this.sourceUri = sourceUri;
    }


    //
    // MediaPlayer overrides
    //
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Forwards the framework callback, then drops the Wi-Fi lock.
        if (completionListener != null)
            completionListener.onCompletion(mp);
        updateWakeLock(false);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // True only if the outer listener handled the error; reached both from the framework and
        // from prepareInBackground.
        boolean result = false;
        if (errorListener != null)
            if (errorListener.onError(mp, what, extra))
                result = true;
        updateWakeLock(false);
        return result;
    }

    @Override
    public void pause() {
        super.pause();
        updateWakeLock(false);
    }

    @Override
    public void prepare() throws IOException {
        // Resolution, metadata reading and preparation all run on the calling thread.
        prepareSource();
    }

    @Override
    public void prepareAsync() {
        // Returns immediately; failures surface through onError.
        prepareInBackground(this);
    }

    @Override
    public void release() {
        super.release();
        updateWakeLock(false);
    }

    @Override
    public void reset() {
        super.reset();
        updateWakeLock(false);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // Only stored; the framework keeps this object as its listener since the constructor.
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setWakeMode(final Context context, final int mode) {
        // The Wi-Fi lock is created on the first call only and is not reference counted, so one
        // release frees it however often it was acquired.
        super.setWakeMode(context, mode);
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                                                           .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, MediaPlayer.class.getName());
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public void start() {
        // The lock is taken before playback begins.
        updateWakeLock(true);
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        updateWakeLock(false);
    }

}
