/*
 * Secure-library screen: a file list fragment that always shows its intro panel in place of an
 * empty view, whatever folder it is opened on.
 */
package com.brabevo.ubiquity.fragments;

import android.net.Uri;
import android.os.Bundle;

import com.brabevo.ubiquity.R;

public class SecureFragment extends ViewFilesFragment {

    public static SecureFragment newInstance(String name, Uri uri, Uri breadcrumbs) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putParcelable("breadcrumbs", breadcrumbs);
        args.putParcelable("data", uri);
        args.putString("type", "*/*");
        args.putBoolean("view_roots", false);

        SecureFragment secure = new SecureFragment();
        secure.setArguments(args);

        return secure;
    }

    @Override
    protected void onUpdateView() {
        // No breadcrumb check is made here, unlike the photo and video screens, so the same intro
        // appears on every update.
        showEmptyView(
                R.string.secure_intro_title,
                R.string.secure_intro_description,
                R.drawable.ic_secure_library);
    }
}
