package com.brabevo.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevo.ubiquity.R;

/**
 * Binds the info line of a fragment's root view: an icon (info_icon) and a text (info_text).
 */
public class InfoPanel {

    private final ImageView iconView;
    private final TextView textView;

    public InfoPanel(Context context, View root) {
        iconView = (ImageView) root.findViewById(R.id.info_icon);
        textView = (TextView) root.findViewById(R.id.info_text);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
