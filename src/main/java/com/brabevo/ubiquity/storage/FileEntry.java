/*
 * Describes one storage entry by name, read and write flags, and URI. Equality and hashing use
 * only the URI, so entries with the same URI but different names or flags are equal.
 */
package com.brabevo.ubiquity.storage;

import java.net.URI;

public class FileEntry
{

	private String name;
	private boolean readable;
	private boolean writable;
	private URI uri;
	
	public FileEntry(String name, boolean readable, boolean writable, URI uri) {
		this.name = name;
		this.readable = readable;
		this.writable = writable;
		this.uri = uri;
	}
	
	public URI getUri() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileEntry && uri.equals(((FileEntry) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

}
