/*
 * Writes a new item through the owner's source file and records it when closed. Under the owner's
 * per-URI lock, close closes the inner stream and finds the written source file. It takes that
 * file from the inner stream when the stream can report it, otherwise it looks it up by name. It
 * then exposes the file as a CacheFileObject and, if the owner has a cache entry, creates a cache
 * child of the same name and moves it to that file. Writes and flush pass straight through.
 */
package com.brabevo.vfs.provider.cache;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.provider.sqlite.SqliteFile;

import java.io.IOException;
import java.io.OutputStream;

public class CacheOutputStream extends FileObjectOutputStream {
    public static final String TAG = CacheOutputStream.class.getSimpleName();
    private OutputStream stream;
    private CacheFileObject owner;
    CacheFileProvider provider;
    private SqliteFile cacheFile;
    private String name;
    private CacheFileObject resultFile;

    public CacheOutputStream(FileObject filObject, String childItem) throws IOException {
        // Throws ClassCastException unless the owner is a CacheFileObject.
        this.owner = (CacheFileObject)filObject;
        this.name = childItem;
        this.provider = this.owner.getProvider();
        // The source stream is opened here, so the owner's source file is resolved at
        // construction.
        this.stream = this.openStream(this.owner, childItem);
    }

    private OutputStream openStream(CacheFileObject fileObject, String name) throws IOException {
        return fileObject.getSourceFile().openOutputStream(name);
    }

    @Override
    public FileObject getFileObject() {
        // Null until close has completed.
        return this.resultFile;
    }

    @Override
    public void close() throws IOException {
        synchronized(this.provider.lockFor(this.owner)) {
            this.stream.close();
            FileObject resultSourceFile = null;
            if(this.stream instanceof FileObjectOutputStream) {
                resultSourceFile = ((FileObjectOutputStream)this.stream).getFileObject();
            }

            if(resultSourceFile == null) {
                // Used when the inner stream cannot report its file; the item is found by name
                // under the owner's source.
                resultSourceFile = this.owner.getSourceFile().getChild(this.name);
            }

            this.resultFile = new CacheFileObject(resultSourceFile);
            SqliteFile ownerCache = this.owner.getCacheFile();
            if(ownerCache != null) {
                // A cache entry is created only when the owner has one.
                this.cacheFile = (SqliteFile)ownerCache.createFile(this.name);
            }

            if(this.cacheFile != null) {
                this.cacheFile.moveTo(resultSourceFile);
            }

            this.provider.releaseLock(this.owner);
        }
    }

    @Override
    public void flush() throws IOException {
        this.stream.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        this.stream.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        this.stream.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        this.stream.write(buffer, offset, count);
    }
}
