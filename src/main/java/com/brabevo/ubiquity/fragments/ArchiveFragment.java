/*
 * Creates a file-listing fragment for an archive location from a name, data URI and breadcrumb
 * URI, accepting any MIME type with roots hidden, and shows the archive intro empty state whenever
 * the view updates.
 */
package com.brabevo.ubiquity.fragments;

import android.net.Uri;
import android.os.Bundle;

import com.brabevo.ubiquity.R;

public class ArchiveFragment extends ViewFilesFragment
{
	public static ArchiveFragment newInstance(String name, Uri data, Uri breadcrumbs)
	{
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putParcelable("breadcrumbs", breadcrumbs);
		args.putParcelable("data", data);
		args.putString("type", "*/*");
		args.putBoolean("view_roots", false);

		ArchiveFragment fragment = new ArchiveFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void onUpdateView()
	{
		showEmptyView(R.string.archive_intro_title, R.string.archive_intro_description, R.drawable.ic_archive_library);
	}
}
