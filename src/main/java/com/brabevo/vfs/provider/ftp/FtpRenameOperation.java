package com.brabevo.vfs.provider.ftp;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.task.MirrorTask;

import java.io.IOException;
import java.net.URI;

public class FtpRenameOperation extends MirrorTask {
    public FtpRenameOperation(URI[] sourceList, URI targetUri) {
        super(sourceList, targetUri);
    }

    /**
     * Moves by renaming on the server. The source name is joined directly to target.getPath(), so
     * that path needs a trailing '/'.
     */
    @Override
    protected void copyTree(FileObject source, FileObject target, FileObject[] list)
            throws IOException
    {
        // Moves the source into the target folder by renaming it on the server.
        source.rename(target.getPath() + source.getName());
    }
}
