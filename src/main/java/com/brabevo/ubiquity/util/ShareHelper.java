/*
 * Shares file URIs through an Android share intent, doing the work on a background task.
 * collectUris sorts each URI by scheme: local files become content URIs in localUris, while Drive,
 * OneDrive and Dropbox entries are resolved through the file system registry into link URIs in
 * remoteUris. Remote links are written as lines of the share text, and only local files are
 * attached as streams. The number of local files picks a text-only, single-file or multi-file
 * intent, and any exception along the way is kept and shown as a toast when the task ends.
 */
package com.brabevo.ubiquity.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brabevo.content.FileProvider;
import com.brabevo.task.BackgroundTask;
import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.drive.DriveFile2;
import com.brabevo.vfs.provider.dropbox.DropboxFile2;
import com.brabevo.vfs.provider.onedrive.OneDriveFile;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * ShareHelper builds and starts share intents for local files and cloud file links
 *
 */
public class ShareHelper {

	/**
	 * TAG
	 */
	@SuppressWarnings("unused")
	private final static String TAG = ShareHelper.class.getSimpleName();
	
	/**
	 * Content URIs of local files to attach. The list is created on first use, so null means no
	 * local file was collected.
	 */
	private ArrayList<Uri> localUris;
	/**
	 * Cloud links, written into the share text rather than attached.
	 */
	private ArrayList<Uri> remoteUris;
	
	/**
	 * Used for the package manager lookup, the package name in the footer and startActivity.
	 */
	private Context		context;
	
	/**
	 * recipeints for contact
	 */
	private String[] recipeints = {
		"support@mail.example"
	};
	
	/**
	 * @param context Context
	 */
	public ShareHelper(Context context) {
		this.context = context;
	}

	/**
	 * Text-only share used when nothing local is attached; fileName is not read, and remote links
	 * reach the recipient only through shareText.
	 */
	private Intent singleIntent(String fileName) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText());
        shareIntent.setType("text/plain");
        return shareIntent;
	}
	
	private Intent multipleIntent(ArrayList<Uri> uris) {
        String mimeType = mimeForList(uris);
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject(mimeType));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText());
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType(mimeType);
        return shareIntent;
    }
	
	/**
	 * Sends only the first URI; share calls this only when the list holds exactly one.
	 */
	private Intent fileIntent(List<Uri> uris) {
		
		Uri uri = uris.get(0);
		
        String mimeType = mimeType(uri);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject(mimeType));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText());
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(mimeType);
        return shareIntent;
    }
	
	private String mimeForList(@SuppressWarnings("unused") List<Uri> uris) {
		String mimeType = "*/*";
		return mimeType;
	}
	
	
	private String subject(@SuppressWarnings("unused") String mimeType) {
		String subject = "Shared files";
		return subject;
	}
	
	private String mimeType(@SuppressWarnings("unused") Uri uri) {
		String mimeType = "*/*";
		return mimeType;
	}
	

	private void addDriveUri(Uri uri) throws IOException {
		if (remoteUris == null)
			remoteUris = new ArrayList<>();
		// The resolved file is cast to the Drive type, so a drive URI that resolves to another
		// type throws ClassCastException, which share reports as a toast.
		DriveFile2 driveFile = (DriveFile2)FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString()));
		remoteUris.add(driveFile.getNameUri());
	}
	
	private void addDropboxUri(Uri uri) throws IOException {
		if (remoteUris == null)
			remoteUris = new ArrayList<>();
		DropboxFile2 remoteFile = (DropboxFile2)FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString()));
		remoteUris.add(remoteFile.fetchMetadata());
	}

	private void addOneDriveUri(Uri uri) throws IOException {
		if (remoteUris == null)
			remoteUris = new ArrayList<>();
		OneDriveFile remoteFile = (OneDriveFile)FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString()));
		remoteUris.add(remoteFile.getContentUri());
	}

	/**
	 * Checks the schemes in the order file, drive, onedrive, dropbox, and any other scheme aborts
	 * the share. Entries handled before a failing one stay in the lists. A URI without a scheme
	 * makes getScheme return null, and the equals call throws. The input array is returned
	 * unchanged.
	 */
	private Uri[] collectUris(Uri[] uris) throws IOException {
		for (Uri uri : uris) {
			if (uri.getScheme().equals("file")) {
				if (localUris == null)
					localUris = new ArrayList<>();
				// A local folder stops the whole share with an exception before any intent is
				// built.
				if (FileSystemRegistry.getFileSystem().resolve(URI.create(uri.toString())).isFolder())
					throw new UnsupportedOperationException("Can't share directories from local device");
				localUris.add(FileProvider.toContentUri(uri));
				
			} else if (uri.getScheme().equals("drive")) {
				addDriveUri(uri);
				
			} else if (uri.getScheme().equals("onedrive")) {
				addOneDriveUri(uri);
				
			} else if (uri.getScheme().equals("dropbox")) {
				addDropboxUri(uri);
				
			} else
				throw new UnsupportedOperationException("Can't share from remote device or server");
		}
		return uris;
	}

	/**
	 * Remote links come first, each on its own line after a leading newline, followed by a fixed
	 * footer that ends with this app's package name. For example, links A and B give "\nA\nB\n"
	 * before the footer.
	 */
	private String shareText() {
		StringBuffer shareText = new StringBuffer();
		if (remoteUris != null) {
			shareText.append("\n");
			for (Uri uri : remoteUris) {
				shareText.append(uri.toString());
				shareText.append("\n");
			}
			
		}
		shareText.append("\nShared by Ubiquity File Manager")
		.append("\n\t\"browse, stream and share from device, network or cloud\"")
		.append("\nhttps://play.google.com/store/apps/details?id=")
		.append(context.getPackageName());

		return shareText.toString();
	}

	/**
	 * @param uris Uri[]
	 */
	public void share(final Uri[] uris) {
		new BackgroundTask<Void, Void, Void>() {

			private Exception error;
			
			@Override
			protected Void doInBackground(Void... param) {
				try {
					
					// Must run first, because both the choice of intent and shareText read the
					// lists it fills.
					collectUris(uris);
					
					Intent shareIntent = null;
					// With no local file, all links go out as text; one file uses ACTION_SEND; two
					// or more use ACTION_SEND_MULTIPLE.
					if (localUris == null || localUris.size() == 0)
						shareIntent = singleIntent(null);
					else if (localUris.size() == 1)
						shareIntent = fileIntent(localUris);
					else
						shareIntent = multipleIntent(localUris);
					
					// When no app can take the intent, this raises an exception, which is then
					// reported through the same toast as any other failure.
					if (shareIntent.resolveActivity(context.getPackageManager()) == null)
						throw new UnsupportedOperationException();

					// Lets the receiving app read the attached content URIs.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.startActivity(shareIntent);
				} catch (Exception ex) {
					error = ex;
				}
				return null;
			}

			@Override
			protected 
			void onPostExecute(Void result) {
				// Runs after doInBackground. The text comes from Exception.toString, so the toast
				// shows the exception class as well as its message.
				if (error != null)
					Toast.makeText(DiagnosticApplication.getAppContext(), error.toString(), Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
	
}
