package com.brabevo.vfs.provider.media;

import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.local.LocalFileObject;
import com.brabevo.vfs.provider.local.LocalFileOutputStream;

import java.io.IOException;

public class MediaWriteStream extends LocalFileOutputStream {

    /**
     * The file system that handles the written file.
     */
    protected FileHandle provider;

    /**
     * @param fileObject The file to write.
     */
    public MediaWriteStream(FileObject fileObject, String localPath) {
        super((LocalFileObject) fileObject, localPath);
        provider = FileSystemRegistry.getFileSystem().openHandle(fileObject.getUri());
    }

    /**
     * Closes the stream and lets the media scanner index the written file.
     */
    @Override
    public void close() throws IOException {
        // The stream is closed before the scan so the scanner reads complete file contents. The
        // cast assumes the registry maps this URI to a MediaStoreProvider.
        super.close();
        ((MediaStoreProvider) provider).scanFile(entry.file.getPath());
    }
}
