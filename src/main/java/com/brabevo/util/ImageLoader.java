/*
 * Loads a scaled image for each ImageView from a file-system URI, taking it from the in-memory
 * ImageCache when the URI is there and otherwise running a LoadTask on AsyncTask's thread pool.
 * The view's tag holds its running task, so loadImage or release cancels that view's earlier load
 * before another starts. LoadTask waits on pauseLock while paused, decodes a size-by-size
 * thumbnail, caches it under the URI string, then sets it on the view with an optional fade.
 * Callbacks are looked up by view in listeners both when a load starts and when it ends.
 */
package com.brabevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.brabevo.task.BackgroundTask;
import com.brabevo.thumbnail.ThumbnailGenerator;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images through the file system into ImageViews on worker threads, decoded at about the
 * given size and kept in an ImageCache; a callback registered for a view hears how its load went.
 */
public class ImageLoader {

    public interface ImageLoadCallback {
        void onLoadingShown();

        void onImageLoaded(ImageView imageView, Drawable drawable);

        void onImageLoadFailed(ImageView imageView, Exception e);

        void onLoadingHidden();
    }

    private final Context context;
    /**
     * Target edge in pixels, passed as both width and height to the thumbnail generator.
     */
    private final int size;
    /**
     * Null until addImageCache is called; every lookup and store checks for it, so without a cache
     * each load decodes anew.
     */
    private ImageCache imageCache;
    private boolean fadeIn = true;
    /**
     * Guarded by pauseLock and read by LoadTask in a wait loop.
     */
    private boolean paused;
    private final Object pauseLock = new Object();
    /**
     * Keyed by view; a view with no entry gets no callbacks.
     */
    private final Map<ImageView, ImageLoadCallback> listeners = new HashMap<>();

    public ImageLoader(Context context, int size) {
        this.context = context;
        this.size = size;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheConfig config) {
        imageCache = ImageCache.getInstance(fragmentManager, config);
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /** While paused, loads wait before decoding. */
    public void setPaused(boolean paused) {
        // Setting the flag under the lock and calling notifyAll wakes every task waiting in
        // doInBackground, and each one rereads paused: unpausing lets them continue, and pausing
        // again sends them back to wait.
        synchronized (pauseLock) {
            this.paused = paused;
            pauseLock.notifyAll();
        }
    }

    /** The cache lives in memory only: there is nothing to write out. */
    public void flushCache() {
    }

    /** The cache lives in memory only and outlives the activity in its retained fragment. */
    public void closeCache() {
    }

    public void addListener(ImageView imageView, ImageLoadCallback callback) {
        listeners.put(imageView, callback);
    }

    public void removeListener(ImageView imageView) {
        listeners.remove(imageView);
    }

    /** Cancels the view's pending load, if any. */
    public static void release(ImageView imageView) {
        // Only a LoadTask tag counts as a load, and any other tag is left alone. Clearing the tag
        // keeps a later release from cancelling the same task twice.
        if (imageView.getTag() instanceof ImageLoader.LoadTask) {
            ((ImageLoader.LoadTask) imageView.getTag()).cancel(true);
            imageView.setTag(null);
        }
    }

    public void loadImage(Uri uri, ImageView imageView) {
        // Cancels any earlier load for this view first, so an older result can't land on top of
        // this one when views are reused.
        release(imageView);
        ImageLoadCallback listener = listeners.get(imageView);
        // The key is uri.toString(), the same string LoadTask stores under.
        Drawable cached = imageCache != null ? imageCache.get(uri.toString()) : null;
        // A cache hit is set at once and reported as loaded, without onLoadingShown.
        if (cached != null) {
            imageView.setImageDrawable(cached);
            if (listener != null) {
                listener.onImageLoaded(imageView, cached);
            }
            return;
        }
        if (listener != null) {
            listener.onLoadingShown();
        }
        LoadTask task = new LoadTask(uri, imageView);
        // The tag is how release finds this task later.
        imageView.setTag(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadTask extends BackgroundTask<Void, Void, BitmapDrawable> {
        private final Uri uri;
        private final ImageView imageView;
        private Exception error;

        LoadTask(Uri uri, ImageView imageView) {
            this.uri = uri;
            this.imageView = imageView;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            try {
                // The while loop rechecks paused after every wakeup. If the thread is interrupted,
                // wait throws InterruptedException, which the catch below records as the error.
                synchronized (pauseLock) {
                    while (paused) {
                        pauseLock.wait();
                    }
                }
                FileObject file = FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString()));
                // Decodes at about size by size; for example, size 200 asks for a 200 by 200
                // thumbnail.
                Bitmap bitmap = new ThumbnailGenerator().createImageThumbnail2(file, size, size);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                // Stored from the worker thread, so later loadImage calls for this URI hit the
                // cache.
                if (imageCache != null) {
                    imageCache.put(uri.toString(), drawable);
                }
                return drawable;
            } catch (Exception e) {
                // Any failure, including resolve or decode errors, is kept for onPostExecute to
                // pass to onImageLoadFailed.
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            // A cancelled task gets onCancelled instead, so the tag cleared here is this task's
            // own.
            imageView.setTag(null);
            // Looked up again rather than captured, so a listener removed or replaced during the
            // load is the one that hears the result.
            ImageLoadCallback listener = listeners.get(imageView);
            if (drawable == null) {
                if (listener != null) {
                    listener.onImageLoadFailed(imageView, error);
                }
                return;
            }
            if (fadeIn) {
                // Cross-fades from transparent to the image over 200 ms.
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), drawable});
                imageView.setImageDrawable(transition);
                transition.startTransition(200);
            } else {
                imageView.setImageDrawable(drawable);
            }
            if (listener != null) {
                listener.onImageLoaded(imageView, drawable);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable) {
            // Cancellation only reports that loading stopped; nothing is set on the view.
            ImageLoadCallback listener = listeners.get(imageView);
            if (listener != null) {
                listener.onLoadingHidden();
            }
        }
    }
}
