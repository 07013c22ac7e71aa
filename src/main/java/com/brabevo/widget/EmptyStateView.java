/*
 * Looks up the header views once in the constructor and wires the bar's click to itself. setUri
 * stores the URI and shows its path segments joined by " / ". A tap then builds a popup with one
 * item per segment, using the segment's index as the item id, and onMenuItemClick passes that id
 * to the listener.
 */
package com.brabevo.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brabevo.ubiquity.R;

import java.util.List;

/**
 * Binds the location header of a screen's root view: an icon (location_icon), the path of a
 * location (location_path) and a subtitle (location_subtitle). A tap on the header (location_bar)
 * pops up the path's segments; the chosen segment's index goes to the listener.
 */
public class EmptyStateView implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    public interface OptionsWidgetListener {
        void onPopupItemSelected(EmptyStateView view, int item);
    }

    private final Context context;
    private final View bar;
    private final ImageView iconView;
    private final TextView pathView;
    private final TextView subtitleView;
    private Uri uri;
    private OptionsWidgetListener listener;

    public EmptyStateView(Context context, View root) {
        this.context = context;
        bar = root.findViewById(R.id.location_bar);
        iconView = (ImageView) root.findViewById(R.id.location_icon);
        pathView = (TextView) root.findViewById(R.id.location_path);
        subtitleView = (TextView) root.findViewById(R.id.location_subtitle);
        bar.setOnClickListener(this);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        // For example, the path /music/rock/live shows "music / rock / live".
        pathView.setText(TextUtils.join(" / ", uri.getPathSegments()));
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        // Made visible on every call, including one with an empty subtitle.
        subtitleView.setVisibility(View.VISIBLE);
    }

    public void setListener(OptionsWidgetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With no listener or no URI yet, a tap does nothing.
        if (listener != null && uri != null) {
            PopupMenu popup = new PopupMenu(context, bar);
            List<String> segments = uri.getPathSegments();
            for (int i = 0; i < segments.size(); i++) {
                // Id and order are both the index, so items appear in path order and the first
                // segment gives 0; in the example above, tapping "rock" gives 1.
                popup.getMenu().add(Menu.NONE, i, i, segments.get(i));
            }
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        listener.onPopupItemSelected(this, item.getItemId());
        return true;
    }
}
