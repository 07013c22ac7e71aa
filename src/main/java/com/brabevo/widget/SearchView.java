package com.brabevo.widget;

import android.content.Context;

/**
 * The support library's SearchView that also tells whether a query change comes from the user:
 * text applied through setQuery is not interactive.
 */
public class SearchView extends android.support.v7.widget.SearchView {
    private boolean settingQuery;

    public SearchView(Context context) {
        super(context);
    }

    public boolean isInteractive() {
        return !settingQuery;
    }

    @Override
    public void setQuery(CharSequence query, boolean submit) {
        settingQuery = true;
        super.setQuery(query, submit);
        settingQuery = false;
    }
}
