/*
 * A local file system that lets Android's media scanner index the files it writes. Writes go
 * through MediaWriteStream. scanFile forwards a path to MediaScannerConnection only when the MIME
 * type derived from the path is audio, video or image. Successful deletions are reported to the
 * registered file system.
 */
package com.brabevo.vfs.provider.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.local.LocalFileObject;
import com.brabevo.vfs.provider.local.LocalFileSystem;
import com.brabevo.vfs.util.UriUtils;

import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreProvider extends LocalFileSystem {
    private Context context;

    public MediaStoreProvider(Context context) {
        super();
        this.context = context;
    }

    private void scanMedia(String path, String mimeType) {
        String[] paths = new String[]{path};
        String[] mimeTypes = new String[]{mimeType};
        // With a null callback, completion of the asynchronous scan is never observed.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
    }

    /**
     * Example: "image/png" has the prefix "image" and passes, "text/plain" fails on its prefix,
     * and "png" has no slash and fails outright.
     */
    private boolean isMediaType(String mimeType) {
        boolean result = true;
        int slash = mimeType.indexOf('/');
        if (slash != -1) {
            switch (mimeType.substring(0, slash)) {
                case "audio":
                case "video":
                case "image":
                    break;
                default:
                    result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void scanFile(String path) {
        String mimeType = UriUtils.getMimeType(path);
        if (mimeType != null && isMediaType(mimeType)) {
            this.scanMedia(path, mimeType);
        }
    }

    @Override
    public OutputStream openOutputStream(FileObject fileObject, String mode) {
        // The mode argument becomes the stream's second constructor argument.
        return new MediaWriteStream(fileObject, mode);
    }

    @Override
    protected void deleteFile2(FileObject fileObject) throws IOException {
        // Any object that is not a LocalFileObject fails with ClassCastException. A false result
        // from File.delete becomes an IOException and skips the flag value 3 report.
        LocalFileObject localFile = (LocalFileObject) fileObject;
        if (!localFile.file.delete()) {
            throw new IOException("Unable to delete file");
        } else {
            FileSystemRegistry.getFileSystem().setFlags(localFile, 3);
        }
    }
}
