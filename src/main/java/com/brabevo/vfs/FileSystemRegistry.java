/*
 * Holds one process-wide FileSystem in a static field; getFileSystem returns null until
 * setFileSystem runs.
 */
package com.brabevo.vfs;

public class FileSystemRegistry {

    static FileSystem fileSystem;

    public static FileSystem getFileSystem() {
        return fileSystem;
    }

    public static void setFileSystem(FileSystem fileSystem) {
        FileSystemRegistry.fileSystem = fileSystem;
    }

}
