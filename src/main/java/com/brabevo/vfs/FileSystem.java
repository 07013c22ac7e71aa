package com.brabevo.vfs;

import java.net.URI;

/**
 * One instance can be held process-wide through FileSystemRegistry.
 */
public interface FileSystem {

  FileHandle openHandle(URI uri);

  /**
   * Obtains a file object for the given URI
   *
   * @param uri the uri of the file
   * @return the file
   */
  FileObject resolve(URI uri);

  /**
   * Resolves a directory for the given URI
   *
   * @param uri the uri of the directory
   * @return the file
   */
  FileObject resolveDirectory(URI uri);

  void setFlags(FileObject file, int flags);
}
