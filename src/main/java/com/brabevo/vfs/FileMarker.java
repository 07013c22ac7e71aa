/*
 * Marker interface with no methods; implementing it adds only a type.
 */
package com.brabevo.vfs;

public interface FileMarker {
}
