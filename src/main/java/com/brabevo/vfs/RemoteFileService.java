/*
 * Bound service that exposes an IRemoteFileService binder to clients. Each call returns a fixed
 * answer: listFiles gives null, getFileSystemId gives 1, getFileSystem gives a new empty
 * FileSystemInfo, the int queries give 0, and the setters and release change nothing.
 */
package com.brabevo.vfs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteFileService extends Service {
    
    /**
     * A single binder instance is created with the service and returned to every client that
     * binds.
     */
    private final IRemoteFileService.Stub binder = new IRemoteFileService.Stub() {
        
        @Override
        public FileSystemInfo[] listFiles(int folder) {
            return null;
        }
        
        @Override
        public int addFileSystem(int mode, String uri) {
            return 0;
        }
        
        @Override
        public void removeFileSystem(int fs) {
        }
        
        @Override
        public int getFileSystemId(String uri) {
            return 1;
        }
        
        @Override
        public FileSystemInfo getFileSystem(int fs) {
            return new FileSystemInfo();
        }
        
        @Override
        public int getStatus(int fs) {
            return 0;
        }
        
        @Override
        public void setName(int fs, String name) {
        }
        
        @Override
        public void setAuthority(int fs, String authority) {
        }
        
        @Override
        public void setFlags(int fs, int flags) {
        }
        
        @Override
        public int updateSize(int fs, long amount) {
            return 0;
        }
        
        @Override
        public void release(int fs) {
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
