/*
 * Marker interface with no methods; FileSystem.openHandle returns this type.
 */
package com.brabevo.vfs;

public interface FileHandle {

}
