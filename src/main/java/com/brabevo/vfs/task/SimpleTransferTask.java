package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;

import java.io.IOException;
import java.net.URI;

/**
 * Transfer implementation that deletes all files selected in a tree.
 * 
 */
public class SimpleTransferTask extends TransferTask {
    
    /**
     * There is no target: every file and folder under the sources is deleted.
     */
    public SimpleTransferTask(URI[] sources) {
        super(sources);
    }
    
    /**
     * Deletes the file.
     */
    @Override
    protected void transferFile(FileObject fo) throws IOException {
        
        // When we begin working on a file, call beginFile() to update state.
        this.beginFile(fo);
        
        // beginFile runs first, so progress names and counts the file before it is gone.
        fo.delete();
    }
    
    // We receive a callback for each directory and delete it after its
    // children, unless the task was cancelled.
    @Override
    protected void transferDirectory(FileObject fo) throws IOException {
        
        // Let TransferTask transfer the children ...
        super.transferDirectory(fo);
        
        // ... then delete the folder too.
        if (!this.isCancelled()) fo.delete();
    }
    
}
