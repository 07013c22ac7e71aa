/*
 * Output stream that can report the FileObject it writes to; subclasses supply both.
 */
package com.brabevo.vfs;

import java.io.OutputStream;

public abstract class FileObjectOutputStream extends OutputStream {
    public abstract FileObject getFileObject();
}
