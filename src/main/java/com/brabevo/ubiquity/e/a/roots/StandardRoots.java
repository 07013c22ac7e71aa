/*
 * Builds the list of standard local storage locations shown as the children of a single virtual
 * entry. Each call to getChildren probes a fixed sequence of directories: music, movies, camera
 * photos, documents, downloads, the external storage root, the system directory and the filesystem
 * root. It wraps each directory that currently exists in a LocalFileObject with a localized title
 * from the app's resources. Nothing is cached, so the result reflects the disk state at the time
 * of the call. The entry itself reports that it does not exist and has zero length.
 */
package com.brabevo.ubiquity.e.a.roots;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.ubiquity.R;
import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.provider.local.LocalFileObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StandardRoots extends AbstractFileObject {
    public StandardRoots(final Uri uri) {
        super(uri);
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public FileObject[] getChildren() {
        // Titles come from the application context, so labels follow the current locale each time
        // the list is rebuilt.
        Resources res = DiagnosticApplication.getAppContext().getResources();
        List<FileObject> fileObjects = new ArrayList<>();

        // Each candidate is added only if it exists; missing folders are skipped rather than shown
        // empty, and the list keeps this fixed order.
        File fileObject = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC);
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(fileObject,
                    res.getString(R.string.directory_music), false));
        }

        fileObject = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES);
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(
                    fileObject, res.getString(R.string.directory_movies), false));
        }

        fileObject = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(fileObject,
                    res.getString(R.string.directory_photos), false));
        }

        // Environment.DIRECTORY_DOCUMENTS is only available from KitKat on; older devices fall
        // back to a "Documents" folder directly under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fileObject = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS);
        } else {
            fileObject = new File(Environment.getExternalStorageDirectory(), "Documents");
        }
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(fileObject,
                    res.getString(R.string.directory_documents), false));
        }

        fileObject = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(fileObject,
                    res.getString(R.string.directory_downloads), false));
        }

        // The last constructor argument is false for the five named media folders above and true
        // for the three broad roots from here on.
        fileObject = Environment.getExternalStorageDirectory();
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(fileObject,
                    res.getString(R.string.directory_external), true));
        }

        fileObject = Environment.getRootDirectory();
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(fileObject,
                    res.getString(R.string.directory_system), true));
        }

        // The filesystem root is probed like the others, so it too is listed only when File.exists
        // reports true.
        fileObject = new File("/");
        if (fileObject.exists()) {
            fileObjects.add(new LocalFileObject(fileObject,
                    res.getString(R.string.directory_root), true));
        }

        // Passing a presized array lets toArray fill it in place; with no existing directories the
        // result is an empty array.
        return fileObjects.toArray(new FileObject[fileObjects.size()]);
    }
}
