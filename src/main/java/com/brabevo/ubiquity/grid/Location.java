/*
 * Immutable holder pairing a display title with a primary URI and an alternate URI.
 */
package com.brabevo.ubiquity.grid;

import java.net.URI;

public class Location {
    public final String title;
    public final URI uri;

    public final URI alternateUri;

    public Location(String title, URI uri, URI alternateUri) {
        this.title = title;
        this.uri = uri;
        this.alternateUri = alternateUri;
    }
}
