/*
 * Callback receiving a changed file object and an integer event code.
 */
package com.brabevo.vfs;

public interface FileListener {
    void fileChanged(FileObject fileObject, int events);
}
