/*
 * Shows one image full-screen in a swipeable pager, with a horizontal thumbnail strip of the other
 * images in the same folder, sorted by the sort key and order passed in the intent extras. On
 * create it sets up an ImageLoader with a memory cache and starts an ImageListLoader, which lists
 * the folder of the intent's data URI. When that list arrives, the pager and strip are built over
 * it and the page whose path matches the opened image is selected. Pager swipes and thumbnail taps
 * drive the same selection, so the two stay in step. The overlay controls follow the system bars:
 * a visibility listener shows them when the bars reappear, and a delayed task hides the bars again
 * three seconds after the last touch.
 */
package com.brabevo.imageviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.brabevo.task.BackgroundTask;
import com.brabevo.ui.ThemeActivity;
import com.brabevo.util.FileSortComparator;
import com.brabevo.util.ImageCache;
import com.brabevo.util.ImageLoader;
import com.brabevo.util.MimeTypes;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.PreferencesActivity;
import com.brabevo.ubiquity.activities.ViewHtmlActivity;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;
import static android.view.View.SYSTEM_UI_FLAG_VISIBLE;

public class ImageViewerActivity extends ThemeActivity implements LoaderManager.LoaderCallbacks<List<Uri>> {

    public static final String TAG2 = ImageViewerActivity.class.getSimpleName();
    /**
     * Read once when the class loads; the system UI helpers branch on it to pick flags the running
     * platform supports.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    private ImageLoader imageLoader;
    /**
     * Ordered image URIs of the folder as last delivered by the loader; null until the first load
     * finishes.
     */
    private List<Uri> imageUris;
    /**
     * Index in imageUris of the opened image, or -1 when no path matched or the loader has been
     * reset.
     */
    private int currentIndex;
    private Uri dataUri;
    private ViewPager pager;
    /**
     * Sort key and direction copied from the intent extras and forwarded to the loader; both
     * default to 0.
     */
    private int sortBy = 0, sortOrder = 0;

    private RecyclerView thumbnailStrip;
    private Toolbar toolbar;
    /**
     * Overlay controls; showControls and hideControls check it for null before changing its
     * visibility.
     */
    private View controlsView;
    private Handler handler;
    /**
     * Posted on handler to hide the system bars; the resulting visibility change then hides the
     * controls through the listener set in onCreate.
     */
    private Runnable hideControlsTask;
    /**
     * Gates dispatchTouchEvent, so touches only postpone hiding while the controls are on screen.
     */
    private boolean controlsVisible = true;

    /**
     * Lets content lay out behind the status and navigation bars without hiding them, so later
     * hiding or showing of the bars does not resize the pager. Below Jelly Bean, setFlags keeps
     * only the masked bits of the inverted value, so FLAG_LAYOUT_IN_SCREEN ends up set and
     * FLAG_FULLSCREEN cleared.
     */
    private void enableLayoutFullscreen(){
        final View view = getWindow().getDecorView();
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            view.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            view.setSystemUiVisibility(0);
            getWindow().setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
    }


    /**
     * Hides as much system UI as the platform allows. KitKat and later use non-sticky immersive
     * mode, so a swipe brings the bars back. Jelly Bean hides the status bar and dims navigation,
     * Ice Cream Sandwich adds the window fullscreen flag to low profile, and older versions set
     * only the window flag. Each branch that sets visibility flags includes FULLSCREEN or
     * LOW_PROFILE, which the listener in onCreate reads as hidden.
     */
    private void hideSystemUi() {
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    SYSTEM_UI_FLAG_IMMERSIVE
                            | SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | SYSTEM_UI_FLAG_FULLSCREEN
                            | SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View decorView = getWindow().getDecorView();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Replaces every visibility flag with LOW_PROFILE alone, dropping the layout flags set
     * earlier; the listener counts the dimmed state as hidden and hides the controls.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void dimSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Clears all visibility flags; with FULLSCREEN and LOW_PROFILE both off, the listener shows
     * the controls and starts the three-second hide countdown.
     */
    private void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
    }


    /**
     * From API 16 (Jelly Bean) it sets FULLSCREEN alone, replacing any layout flags; earlier
     * versions fall back to the window fullscreen flag.
     */
    private void hideStatusBar() {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(
                    SYSTEM_UI_FLAG_FULLSCREEN
            );
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Hides both bars without immersive mode, so the system brings them back on the next touch.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void hideNavigation() {
        getWindow().getDecorView().setSystemUiVisibility(
                SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * Uses the same flags as the KitKat branch of hideSystemUi; it is reached from the options
     * menu.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * In sticky immersive mode a swipe reveals the bars only for a moment. The method also removes
     * the toolbar from the layout.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(
                SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        View decorView = findViewById(R.id.toolbar);
        if (decorView != null)
            decorView.setVisibility(View.GONE);

    }

    /**
     * Keeps the layout-behind-bars flags but clears the hiding ones, so the bars return over the
     * content and the listener shows the controls.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void disableImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Removing before posting leaves at most one pending hide, so each call restarts the
     * three-second countdown instead of adding a second one.
     */
    private void scheduleHideControls() {
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3000);
    }


    /**
     * Called from the visibility listener when the bars come back; it starts the countdown that
     * hides them again.
     */
    private void showControls() {
        controlsVisible = true;
        if (controlsView != null) {
            controlsView.setVisibility(View.VISIBLE);
        }

        scheduleHideControls();
    }

    /**
     * Leaves the system bars alone; it runs from the listener after they have already been hidden
     * or dimmed.
     */
    private void hideControls() {
        controlsVisible = false;
        if (controlsView != null) {
            controlsView.setVisibility(View.GONE);
        }
    }

    /**
     * Matches the opened image by URI path only, so the scheme or query need not match; with no
     * match, currentIndex stays -1. Each delivery replaces both the pager and the strip adapters
     * with new ones built over the delivered list.
     */
    public void onImagesLoaded(Loader<List<Uri>> loader, List<Uri> uris) {

        currentIndex = -1;

        for (int i = 0; i < uris.size(); i++) {
            if (dataUri.getPath().equals(uris.get(i).getPath())) {
                currentIndex = i;
                break;
            }
        }

        imageUris = uris;

        ImagePagerAdapter pageAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageUris);
        pager.setAdapter(pageAdapter);
        // The page listener is added after this call, so selecting the initial page does not reach
        // it; the explicit select at the end highlights the starting thumbnail instead.
        pager.setCurrentItem(currentIndex);
        // Keeps the thumbnail highlight in step with swipes; thumbnail taps also end up here
        // through pager.setCurrentItem.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ((ThumbnailAdapter) thumbnailStrip.getAdapter()).select(position);
            }
        });

        thumbnailStrip.setAdapter(new ThumbnailAdapter(uris));
        thumbnailStrip.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        ((ThumbnailAdapter) thumbnailStrip.getAdapter()).select(currentIndex);
    }


    /**
     * Sees every touch before the views do. While the controls are up, a finger down cancels the
     * pending hide, and lifting or cancelling restarts the three-second countdown, so the bars
     * stay while the user is touching. The event always continues to the normal dispatch.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (controlsVisible)
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handler.removeCallbacks(hideControlsTask);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    scheduleHideControls();
                    break;
            }

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Builds one ImageViewerFragment per URI; as a FragmentStatePagerAdapter it destroys pages
     * that leave the offscreen range and keeps only their saved state.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private List<Uri> uris;

        public ImagePagerAdapter(FragmentManager fm, List<Uri> data) {
            super(fm);
            uris = data;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page instead of
            // reusing existing fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // With no list yet, it falls back to the intent's own URI, which matches the count of
            // 1 below.
            Uri uri = uris != null ? uris.get(position) : getIntent().getData();
            return ImageViewerFragment.newInstance(uri);
        }

        @Override
        public int getCount() {
            return uris != null ? uris.size() : 1;
        }
    }

    /**
     * selectedIndex starts at 0, so the first thumbnail is highlighted until select is called with
     * another position.
     */
    public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

        private List<Uri> uris;
        private int selectedIndex;

        public class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public View thumbnail;

            public ThumbnailViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView;
                thumbnail.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                onThumbnailClick(this, getAdapterPosition());
            }
        }


        public ThumbnailAdapter(List<Uri> uris) {
            this.uris = uris;
        }

        /**
         * onCreateViewHolder passes the view type into the parameter named position; it is not
         * used here.
         */
        public ThumbnailViewHolder createThumbnailHolder(ViewGroup parent, int position) {
            ImageView view = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.imageviewer_thumbnail, parent, false);
            ThumbnailViewHolder holder = new ThumbnailViewHolder(view);
            return holder;
        }

        /**
         * Loads the thumbnail through the activity's ImageLoader and gives the selected cell a
         * light blue background and every other cell black. Each bind sets one of the two colours,
         * since a recycled view may still carry the other.
         */
        public void bindThumbnail(ThumbnailViewHolder vh, int position) {
            Uri uri = uris.get(position);
            ImageView v = (ImageView) vh.thumbnail;
            applyTheme().loadImage(uri, v);
            if (position == selectedIndex)
                v.setBackgroundColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.primary_blue_light));
            else
                v.setBackgroundColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.black));
        }

        @Override
        public int getItemCount() {
            return uris.size();
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createThumbnailHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ThumbnailViewHolder vh, int position) {
            bindThumbnail(vh, position);
        }

        /**
         * Only moves the pager; the pager's page listener then calls select, so the highlight
         * changes in one place.
         */
        public void onThumbnailClick(ThumbnailViewHolder vh, int position) {
            pager.setCurrentItem(position);
        }

        /**
         * Rebinds the old and the new position so their backgrounds swap, and scrolls the strip so
         * the new cell is visible. A call with the current index does nothing: with selectedIndex
         * 0, select(0) neither scrolls nor rebinds.
         */
        public void select(int position) {
            if (position != selectedIndex) {

                // The old position is rebound and, no longer equal to selectedIndex, is drawn
                // black.
                thumbnailStrip.getAdapter().notifyItemChanged(selectedIndex);

                selectedIndex = position;

                thumbnailStrip.scrollToPosition(position);

                thumbnailStrip.getAdapter().notifyItemChanged(selectedIndex);


            }
        }
    }


    /**
     * Returns the single ImageLoader created in onCreate; the thumbnail adapter loads every
     * thumbnail through it.
     */
    public ImageLoader applyTheme() {
        return imageLoader;
    }

    /**
     * Public entry point that reapplies the layout-behind-bars flags set in onCreate.
     */
    public void refreshFullscreen() {
        enableLayoutFullscreen();
    }


    /**
     * Must run after setContentView, since it finds the RecyclerView in the inflated layout; the
     * adapter is attached only once the images are loaded.
     */
    void setupThumbnailStrip() {
        thumbnailStrip = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        thumbnailStrip.setLayoutManager(lm);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.image_viewer_title);

        // The opened image; the loader lists its parent folder.
        dataUri = getIntent().getData();

        Bundle args = getIntent().getExtras();
        if (args != null) {
            sortBy = args.getInt("sortBy", 0);
            sortOrder = args.getInt("sortOrder", 0);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // The thumbnail size is a quarter of the longer screen side; for example, 1920×1080 gives
        // 480 px.
        int longer = h > w ? h : w;
        int logicalSize = longer / 4;
        ImageCache.ImageCacheConfig cacheParams =
                new ImageCache.ImageCacheConfig(this, "images");
        cacheParams.setMemoryCachePercent(0.25f);

        imageLoader = new ImageLoader(this, logicalSize);
        imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
        imageLoader.setImageFadeIn(false);

        handler = new Handler();
        // Hides the system bars; the visibility listener registered below then hides the controls.
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                hideSystemUi();
            }
        };

        // The layout must be inflated before the findViewById calls that follow.
        setContentView(R.layout.imageviewer_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        controlsView = findViewById(R.id.fullscreen_content_controls);

        setSupportActionBar(toolbar);

        pager = (ViewPager) findViewById(R.id.pager);

        // An offscreen limit of 1 keeps one page alive on each side, so the neighbouring images
        // are ready when swiping.
        if (pager != null) {
            int pageMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            pager.setPageMargin(pageMargin);
            pager.setOffscreenPageLimit(1);
        }

        // Initialises the ad SDK in doInBackground and requests the banner in onPostExecute, after
        // the initialisation call has returned.
        new BackgroundTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Log.d(TAG2, "onCreate 5");
                AdView mAdView = (AdView) findViewById(R.id.adView);

                Log.d(TAG2, "onCreate 6");
                AdRequest adRequest = new AdRequest.Builder().build();

                mAdView.loadAd(adRequest);
            }
        }.execute();

        Log.d(TAG2, "created");

        setupThumbnailStrip();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // ORing the two masked values gives zero only when both flags are clear.
                        // After dimSystemUi (LOW_PROFILE only) the controls hide; after
                        // showSystemUi (0) they show.
                        if (((visibility & SYSTEM_UI_FLAG_FULLSCREEN) | (visibility & SYSTEM_UI_FLAG_LOW_PROFILE)) == 0) {
                            // system bars are fully shown
                            showControls();
                        } else {
                            // system bars are hidden or dimmed
                            hideControls();
                        }
                    }
                });


        // Applied before any hiding, so content already sits behind the bars when they are first
        // hidden.
        enableLayoutFullscreen();


        // The loader arguments carry the opened URI and the sort settings. initLoader reuses an
        // existing loader with id 0, for example across configuration changes, and then ignores
        // these arguments and delivers the cached list again.
        Bundle params = new Bundle();
        params.putParcelable("data", dataUri);
        params.putInt("sortBy", sortBy);
        params.putInt("sortOrder", sortOrder);

        getSupportLoaderManager().initLoader(0, params, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_viewer_options_release, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the cache attached by addImageCache in onCreate.
        imageLoader.closeCache();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_help:
                Intent helpIntent = new Intent(this, ViewHtmlActivity.class);
                helpIntent.setData(Uri.parse("file:///android_asset/help.html"));
                startActivity(helpIntent);
                return super.onOptionsItemSelected(item);
            case R.id.dim_system_ui:
                dimSystemUi();
                return true;
            case R.id.hide_status_bar:
                hideStatusBar();
                return true;
            case R.id.hide_system_ui:
                hideNavigation();
                return true;
            case R.id.enable_immersive:
                enableImmersive();
                return true;
            case R.id.enable_immersive_sticky:
                enableImmersiveSticky();
                return true;
            case R.id.disable_immersive:
                disableImmersive();
                return true;
            case R.id.show_system_ui:
                showSystemUi();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<List<Uri>> onCreateLoader(final int id, final Bundle args) {
        return new ImageListLoader(this, args);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // While the activity is not in front, loading is paused and the cache flushed; onResume
        // lifts the pause.
        imageLoader.setPaused(true);
        imageLoader.flushCache();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, when handler and hideControlsTask already exist.
        super.onPostCreate(savedInstanceState);

        // hide the system UI shortly after the activity has been created
        scheduleHideControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.setPaused(false);
    }

    @Override
    public void onLoadFinished(Loader<List<Uri>> loader, List<Uri> uris) {
        onImagesLoaded(loader, uris);
    }

    @Override
    public void onLoaderReset(Loader<List<Uri>> loader) {
        // Only the index is invalidated; the list reference stays as it was.
        currentIndex = -1;
    }

    /**
     * Static, so it holds no reference to the activity. It keeps the last list in cachedUris, so a
     * restarted loader can deliver it without listing the folder again.
     */
    private static class ImageListLoader extends AsyncTaskLoader<List<Uri>> {

        private List<Uri> cachedUris = null;
        private Uri dataUri;
        private int sortBy, sortOrder;

        public ImageListLoader(Context context, Bundle params) {
            super(context);
            dataUri = params.getParcelable("data");
            sortBy = params.getInt("sortBy", 0);
            sortOrder = params.getInt("sortOrder", 0);
        }

        /**
         * Lists the siblings of dataUri: it resolves the parent through the registry, keeps
         * children whose media type is image, sorts them with FileSortComparator and converts each
         * java.net.URI to an android Uri. A child whose type lookup throws IOException is skipped.
         * Any other failure is printed and the list built so far is returned, possibly empty, so
         * the result is never null.
         */
        public List<Uri> loadUris() {

            List<Uri> uris = new ArrayList<Uri>();

            try {
                // Converts android.net.Uri to java.net.URI by way of a string; URI.create throws
                // on a malformed string, which the outer catch handles.
                URI parentUri = URI.create(UriUtils.getParentUri(dataUri).toString());

                FileObject folderObject = FileSystemRegistry.getFileSystem().resolve(parentUri);
                FileObject[] children = folderObject.getChildren();

                LinkedList<FileObject> filteredChildren = new LinkedList<FileObject>();

                for (FileObject child : children) {
                    try {
                        if (MimeTypes.getMediaType(child.getName()).equals("image"))
                            filteredChildren.add(child);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }


                Collections.sort(filteredChildren, new FileSortComparator(sortBy, sortOrder));

                for (FileObject o : filteredChildren) {
                    uris.add(Uri.parse(o.getUri().toString()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return uris;
        }


        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        public void deliverUris(List<Uri> data) {
            if (isReset()) {
                // The loader has been reset, the result is not needed.
                return;
            }

            // The list is cached even while the loader is stopped, so onStartLoading can deliver
            // it later.
            cachedUris = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }
        }


        @Override
        public List<Uri> loadInBackground() {
            // AsyncTaskLoader calls this on its worker thread, not the main thread.
            return loadUris();
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            // Stops first, so any running load is cancelled before the cache is cleared.
            onStopLoading();

            cachedUris = null;
        }


        /**
         * Overrides Loader.deliverResult, so every result, including the one from the background
         * load, passes through the reset and started checks in deliverUris.
         */
        public void deliverResult(List<Uri> uris) {
            deliverUris(uris);
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {

            Log.d(TAG2, "onStartLoading " + dataUri);

            if (cachedUris != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverUris(cachedUris);
            }

            // A fresh loader has no cache, so it loads. A restarted loader delivers its cache and
            // loads again only if onContentChanged was called in the meantime.
            if (takeContentChanged() || cachedUris == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }


        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();

        }
    }
}
