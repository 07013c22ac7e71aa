/*
 * Opens a file for viewing by choosing an activity from its MIME type and the user's preferences,
 * then records the file in the recent-files list. openFile works out the type, falling back first
 * to the file name and then to plain text. It then either resolves Drive documents on a background
 * task or builds a view intent. The built-in viewer preferences are read once in the constructor,
 * so later changes apply only to new instances. Streamable audio and video go to external apps
 * through a local http URL, and other types through a content URI.
 */
package com.brabevo.ubiquity.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.brabevo.content.FileProvider;
import com.brabevo.task.BackgroundTask;
import com.brabevo.imageviewer.ImageViewerActivity;
import com.brabevo.musicplayer.MusicPlayerActivity;
import com.brabevo.texteditor.TextEditorActivity;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.activities.ViewFileActivity;
import com.brabevo.ubiquity.activities.ViewFilesActivity;
import com.brabevo.util.MimeTypes;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.cache.CacheFileObject;
import com.brabevo.vfs.provider.drive.DriveFile;

import java.net.URI;

public class FileOpener {
	private Context context;
	private boolean useInternalImageViewer;
	private boolean useInternalMusicPlayer;
	private boolean useInternalTextViewer;
	public static final String TAG = FileOpener.class.getSimpleName();

	public FileOpener(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		useInternalImageViewer = prefs.getBoolean("pref_use_internal_image_viewer", true);
		useInternalMusicPlayer = prefs.getBoolean("pref_use_internal_music_player", true);
		useInternalTextViewer = prefs.getBoolean("pref_use_internal_text_viewer", true);
	}

	/**
	 * Branch order decides the target: enabled built-in viewers come first, then plain file URIs,
	 * then the PDF and Word types, then any external app. For example, "audio/mpeg" with the music
	 * player preference off falls past the first three branches. mimeType must be non-null.
	 */
	private Intent buildViewIntent(Uri uri, String mimeType, Bundle extras) {
		Intent intent;
		if (useInternalImageViewer && mimeType.startsWith("image")) {
			intent = new Intent(context, ImageViewerActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			intent.putExtras(extras);
		}
		else if (useInternalMusicPlayer && isAudio(mimeType)) {
			intent = new Intent(context, MusicPlayerActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			intent.putExtras(extras);
		}
		else if (useInternalTextViewer && mimeType.startsWith("text/")) {
			intent = new Intent(context, TextEditorActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
		}
		else if (uri.getScheme().equals("file") && uri.getFragment() == null && uri.getQueryParameter("fs") == null && uri.getQueryParameter("w") == null) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(resolveUri(uri, mimeType), mimeType);
		}
		else if (mimeType.equals("application/pdf") || mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			intent = new Intent(context, ViewFileActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
		}
		else {

			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(resolveUri(uri, mimeType), mimeType);
		}

		return intent;
	}

	private Uri resolveUri(Uri uri, String mimeType) {
		return canStream(mimeType) ? LocalUriServer.toLocalUri(uri, mimeType) : FileProvider.toContentUri(uri);
	}

	/**
	 * Returns the part before the first slash, so "image/png" gives "image". "application/ogg"
	 * maps to "audio", and null input or a type without a slash gives null.
	 */
	private String getMediaType(String mimeType) {

		String mediaType = null;

		if (mimeType == null)
			return null;

		switch (mimeType) {
		case "application/ogg":
			mediaType = "audio";
			break;
		default:

			int firstSlash = mimeType.indexOf('/');
			if (firstSlash != -1)
				mediaType = mimeType.substring(0, firstSlash);

			break;
		}

		return mediaType;
	}

	private void openGoogleDoc(Uri uri) {

		new BackgroundTask<Uri, Void, Intent>() {
			private Exception exception;

			@Override
			protected Intent doInBackground(Uri... uris) {

				// The cache wrapper is removed so the instanceof check sees the underlying
				// DriveFile, whose name URI becomes the view intent's data.
				URI uri = URI.create(uris[0].toString());

				FileObject f = FileSystemRegistry.getFileSystem().resolve(uri);
				if (f instanceof CacheFileObject)
					f = ((CacheFileObject) f).getSourceFile();

				Intent intent = null;
				if (f instanceof DriveFile) {
					try {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(((DriveFile) f).getNameUri());
					} catch (Exception ex) {
						exception = ex;
					}
				}

				return intent;
			}

			@Override
			protected void onPostExecute(Intent result) {
				// An exception from building the intent is shown as a toast instead of starting an
				// activity.
				if (exception != null) {
					Toast.makeText(context, exception.toString(), Toast.LENGTH_SHORT).show();
					return;
				}

				context.startActivity(result);
			}
		}.execute(uri);
	}

	private boolean canStream(String mimeType) {

		boolean result = true;
		if (mimeType.equals("application/ogg"))
			return true;

		String mediaType = getMediaType(mimeType);
		if (mediaType == null)
			FirebaseCrash.log("canStream: null mediaType: " + mimeType);

		if (mediaType == null)
			return false;
		else {
			switch (mediaType) {
			case "audio":
			case "video":
				break;
			default:
				result = false;

			}
		}
		return result;
	}

	private boolean isAudio(String mimeType) {

		return mimeType.startsWith("audio/") || mimeType.equals("application/ogg");
	}

	/**
	 * @param ignoreRecents
	 *            true iff the file will not be recorded in the recents list
	 */
	public void openFile(String filename, String mimeType,
			Uri uri, Bundle extras, boolean ignoreRecents) {
		Bundle b = new Bundle();
		b.putString("content", filename);
		b.putString("content_type", mimeType);
		ViewFilesActivity.analytics.logEvent(
				"select_content",
				b);

		// With no type given, it is guessed from the name after stripping ".aes" and then ".gz".
		// For example, "notes.txt.gz" becomes "notes.txt", and "a.gz.aes" becomes "a".
		if (mimeType == null) {

			// Strip the encryption suffix if it's present
			if (filename.endsWith(".aes"))
				filename = filename.substring(0, filename.length()
						- ".aes".length());

			if (filename.endsWith(".gz"))
				filename = filename.substring(0, filename.length() - 3);

			mimeType = MimeTypes.getMimeType(filename);

		}

		if (mimeType == null) {
			// fall back to plain text when the type is unknown
			mimeType = "text/plain";
		}
		else if (mimeType.startsWith("video/"))
			mimeType = "video/*";

		if (mimeType.startsWith("application/vnd.google-apps.")) {
			// view Google documents through Drive
			openGoogleDoc(uri);
		}
		else {

			try {
				Intent intent = buildViewIntent(uri, mimeType, extras);
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, R.string.no_view_activity, Toast.LENGTH_SHORT).show();
			}
		}

		// The file is recorded even when no activity was found. extras is read here, so it must be
		// non-null unless ignoreRecents is true; a missing length counts as 0.
		if (!ignoreRecents) {
			long length = extras.getLong("length", 0);
			FileStore.getInstance().recordRecentFile(uri, filename, length);
		}

	}




}
