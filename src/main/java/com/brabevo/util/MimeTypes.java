package com.brabevo.util;

import android.webkit.MimeTypeMap;

import com.brabevo.vfs.util.UriUtils;

/**
 * File types from file names: extension, MIME type and media type ("image", "audio", ...).
 */
public class MimeTypes {

    /** The text after the last dot, or null when the name has none. */
    public static String getExtension(String name) {
        return UriUtils.getExtension(name);
    }

    /** The MIME type of the name's extension, or null when it is unknown. */
    public static String getMimeType(String name) {
        String extension = getExtension(name);
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
    }

    /** The part of the MIME type before the slash, or "" when the type is unknown. */
    public static String getMediaType(String name) {
        String mimeType = getMimeType(name);
        return mimeType != null ? mimeType.substring(0, mimeType.indexOf('/')) : "";
    }

    public static boolean isAudio(String extension) {
        return getMediaType("." + extension).equals("audio");
    }

    public static boolean isVideo(String extension) {
        return getMediaType("." + extension).equals("video");
    }

    public static boolean isImage(String extension) {
        return getMediaType("." + extension).equals("image");
    }
}
