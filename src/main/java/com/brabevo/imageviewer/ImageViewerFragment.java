/*
 * Shows one image from the URI passed as the "data" argument and offers share, rotate, delete,
 * open-with, background and wallpaper actions on it. The host must be an ImageViewerActivity:
 * onActivityCreated gets an ImageLoader from its applyTheme, registers this fragment as the
 * listener for the ImageView and starts the load. The loader's callbacks switch between the
 * loading indicator, the error text and the loaded image. A successful load creates the
 * PhotoViewAttacher, and most menu actions need that attacher. onDestroy releases the ImageView
 * from the loader and removes the listener.
 */
package com.brabevo.imageviewer;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.util.ShareHelper;
import com.brabevo.ubiquity.dialogs.DeleteDialog;
import com.brabevo.util.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerFragment extends Fragment
        implements ImageLoader.ImageLoadCallback {

    private ImageViewerActivity activity;
    /**
     * Null until onImageLoaded runs, so rotate, open-with, background and wallpaper do nothing
     * before the image has loaded or after a failed load.
     */
    private PhotoViewAttacher attacher;
    private Uri imageUri;
    private ImageView imageView;

    /**
     * The URI is stored under "data", the key onCreate reads back; fragment arguments are kept
     * when the framework recreates the fragment.
     */
    public static ImageViewerFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("data", uri);

        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getFileExtensionFromUrl returns an empty string rather than null when there is no extension,
     * so an unknown type reaches the caller as a null MIME type from getMimeTypeFromExtension.
     */
    private String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    private void shareImage() {
        final Uri[] uris = new Uri[]{imageUri};
        new ShareHelper(getContext()).share(uris);
    }

    private void rotateImage() {
        if (null != attacher) {
            // setRotationBy adds to the current rotation, so each press turns the image a further
            // quarter; four presses bring it back to the start.
            attacher.setRotationBy(90.0f);
        }
    }

    private void deleteImage() {
        // Deletion is handed to the dialog, which gets a one-element array holding the current
        // URI.
        DeleteDialog.newInstance(new Uri[]{ imageUri })
            .show(getFragmentManager(),null);
    }

    private void openWith() {
        if (null != attacher) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, getMimeType(imageUri));

            Intent chooser = Intent.createChooser(intent, "Open with...");
            // The check is made on the plain intent, not the chooser, so when no app can view this
            // URI and type nothing starts and no message is shown.
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(chooser);
            }
        }
    }

    private void setAsBackground() {
        if (null != attacher) {
            try {
                // The bitmap covers only the part of the image now on screen, after any zoom, pan
                // and rotation.
                Bitmap b = attacher.getVisibleRectangleBitmap();
                // MODE_PRIVATE replaces any earlier "background.jpg" in the app's private files;
                // the bitmap is written as JPEG at quality 90.
                FileOutputStream fos = getContext().openFileOutput("background.jpg",
                        Context.MODE_PRIVATE);
                b.compress(Bitmap.CompressFormat.JPEG,90,fos);
                fos.close();
                Toast.makeText(getContext(),"Background changed",Toast.LENGTH_SHORT)
                        .show();
            } catch (IOException e) {
                Toast.makeText(getContext(),"Unable to set background",Toast.LENGTH_SHORT)
                        .show();
                e.printStackTrace();
            }
        }
    }

    private void setAsWallpaper() {
        if (null != attacher) {
            // Like setAsBackground, this uses only the visible rectangle, so the wallpaper matches
            // what the user has zoomed to.
            WallpaperManager wManager = WallpaperManager.getInstance(getContext());
            try {
                wManager.setBitmap(attacher.getVisibleRectangleBitmap());
                Toast.makeText(getContext(),"Wallpaper changed",Toast.LENGTH_SHORT)
                        .show();
            } catch (IOException e) {
                Toast.makeText(getContext(),"Unable to set wallpaper",Toast.LENGTH_SHORT)
                        .show();
                e.printStackTrace();
            }
        }
    }

    // Implemented ImageLoad callbacks

    @Override
    public void onLoadingShown() {
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    @Override
    public void onImageLoaded(ImageView imageView, Drawable drawable) {
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
        // The attacher wraps the ImageView passed to the callback and brings in the zoom, pan and
        // tap handling that the menu actions rely on.
        attacher = new PhotoViewAttacher(imageView);
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ((ImageViewerActivity) getActivity()).refreshFullscreen();
            }
        });
    }

    @Override
    public void onImageLoadFailed(ImageView view, Exception e) {
        final View v = getView();
        v.findViewById(R.id.loading).setVisibility(View.GONE);
        TextView errorView = (TextView) v.findViewById(R.id.error);
        // The exception's toString text is shown as it is; tapping it calls the same
        // refreshFullscreen as tapping a loaded image.
        errorView.setText(e.toString());
        errorView.setVisibility(View.VISIBLE);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ImageViewerActivity) getActivity()).refreshFullscreen();
            }
        });
    }

    @Override
    public void onLoadingHidden() {
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
    }


    // Android lifecycle functions

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // applyTheme and the load run only when the host is an ImageViewerActivity; under any
        // other host the view stays in its inflated state.
        if(ImageViewerActivity.class.isInstance(getActivity())) {
            // Send loading progress updates
            final ImageLoader imageLoader = ((ImageViewerActivity) getActivity()).applyTheme();
            // The listener is added before loadImage starts, so callbacks fired by this load reach
            // the fragment. imageView must already be set by onCreateView.
            imageLoader.addListener(imageView, this);
            imageLoader.loadImage(imageUri, imageView);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (ImageViewerActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(null != getArguments()) {
            // Without arguments imageUri stays null, and that null is then passed to loadImage and
            // to every action.
            imageUri = getArguments().getParcelable("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.imageviewer_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != imageView) {
            // Release the loader's hold on the ImageView and clear it
            ImageLoader.release(imageView);
            imageView.setImageDrawable(null);
            // Unregister loading progress updates
            if(ImageViewerActivity.class.isInstance(getActivity())) {
                ((ImageViewerActivity) getActivity()).applyTheme().removeListener(imageView);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_share:
                shareImage();
                break;
            case R.id.action_rotate:
                rotateImage();
                break;
            case R.id.action_delete:
                deleteImage();
                break;
            case R.id.action_open_with:
                openWith();
                break;
            case R.id.action_set_as_background:
                setAsBackground();
                break;
            case R.id.action_set_as_wallpaper:
                setAsWallpaper();
                break;
            default:
                // Ids this fragment does not handle go to the superclass, which decides whether
                // they count as consumed.
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
