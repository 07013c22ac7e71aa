/*
 * Binds an array of Location entries to RecyclerView rows. Each row is inflated from the current
 * layout resource, gets an extra thumbnail layout added into its tile frame, and is bound by
 * choosing an icon and tint from the scheme of the location's URI. The adapter registers itself as
 * the click and long-click listener of every row and forwards events to whichever listeners were
 * set, so callers can swap listeners without rebinding. The theme's accent color is read once at
 * construction and passed to every view holder.
 */
package com.brabevo.ubiquity.grid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevo.ubiquity.R;

public class LocationAdapter extends RecyclerView.Adapter implements
                                                              View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Must be non-null before the adapter is attached, since getItemCount reads its length.
     */
    private Location[] locations;
    private final Context context;
    private int accentColor;
    /**
     * Layout used for rows created from now on; setLayoutStyle replaces it without touching rows
     * already inflated.
     */
    private int layoutId;

    // callbacks
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    @Override
    public int getItemCount() {
        return locations.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createLocationViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because every holder comes from createLocationViewHolder.
        bindViewHolder((LocationViewHolder)holder, position);
    }

    public LocationAdapter(final Context context, final Location[] locations,
                           final int layoutId) {
        this.context = context;
        this.locations = locations;
        this.layoutId = layoutId;

        // Reads colorAccent from the context's theme; if the attribute is unset, opaque black
        // (0xff000000) is used.
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        accentColor = a.getColor(0, 0xff000000);
        // The TypedArray must be recycled after use, so the color is copied out first.
        a.recycle();
    }

    public void setOnClickListener(final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(final View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void bindViewHolder(LocationViewHolder holder, int pos) {
        // Every location URI needs a scheme: switching on a null String throws
        // NullPointerException.
        switch (locations[pos].uri.getScheme()) {
            case "documents":
                holder.iconView.setImageResource(R.drawable.ic_documents_library_24dp);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.green));
                break;

            case "photos":
                holder.iconView.setImageResource(R.drawable.ic_photo_library_24dp);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.asha_purple));
                break;

            case "videos":
                holder.iconView.setImageResource(R.drawable.ic_video_library_24dp);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.asha_purple));
                break;

            case "music":
                holder.iconView.setImageResource(R.drawable.ic_music_library_24dp);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.asha_pink));
                break;

            case "archive":
                holder.iconView.setImageResource(R.drawable.ic_archive_library);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.asha_orange));
                break;

            case "secure":
                holder.iconView.setImageResource(R.drawable.ic_secure_library);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.red));
                break;

            // The device and obex icons are drawn untinted.
            case "device":
                holder.iconView.setImageResource(R.drawable.ic_phone_android_24px);
                // Recycled views may still carry a tint from an earlier binding, so the filter is
                // cleared explicitly for untinted icons.
                holder.iconView.clearColorFilter();
                break;

            case "obex":
                holder.iconView.setImageResource(R.drawable.ic_phone_bluetooth);
                holder.iconView.clearColorFilter();
                break;

            case "network":
                holder.iconView.setImageResource(R.drawable.ic_computer);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.asha_dark_grey));
                break;

            case "cloud":
                holder.iconView.setImageResource(R.drawable.ic_cloud);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.asha_dark_grey));
                break;

            case "webserver":
                holder.iconView.setImageResource(R.drawable.ic_public_24dp);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.primary_blue));
                break;
        }

        holder.titleView.setText(locations[pos].title);
    }

    public LocationViewHolder createLocationViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = inflater.inflate(layoutId, parent, false);

        // Add thumbnail tile view
        FrameLayout thumbnailFrameLayout = (FrameLayout) view.findViewById(R.id
                .tile_image_frame_layout);
        View thumbnailView = inflater.inflate(R.layout.grid_thumbnail1b, parent, false);
        thumbnailFrameLayout.addView(thumbnailView);

        // Every row routes its clicks through this adapter, which forwards them to the listener
        // stored at event time.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        return new LocationViewHolder(view, accentColor);
    }

    /**
     * 0 selects the small grid tile and 1 the small list tile; any other value leaves layoutId
     * unchanged.
     */
    public void setLayoutStyle(final int layoutStyle) {
        switch (layoutStyle) {
            case 0:
                layoutId = R.layout.grid_tile_small;
                break;

            case 1:
                layoutId = R.layout.list_tile_small;
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        if (longClickListener != null) {
            return longClickListener.onLongClick(view);
        } else {
            // Returning false leaves the long click unconsumed when no listener is set.
            return false;
        }
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private int accentColor;
        private Drawable background;
        final ImageView iconView;
        final TextView titleView;
        final TextView subtitleView;

        public LocationViewHolder(View itemView, int accentColor) {
            super(itemView);

            this.accentColor = accentColor;

            this.iconView = (ImageView) itemView.findViewById(R.id.image);
            this.titleView = (TextView) itemView.findViewById(R.id.text1);
            // findViewById returns null if the row layout has no text2 view, so subtitleView may
            // be null.
            this.subtitleView = (TextView) itemView.findViewById(R.id.text2);
            this.background = itemView.getBackground();
        }
    }
}
