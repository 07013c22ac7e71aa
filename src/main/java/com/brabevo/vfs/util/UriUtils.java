/*
 * String and Android Uri helpers for path parents, last segments, file extensions and MIME types;
 * the parent and name rules ignore one trailing slash.
 */
package com.brabevo.vfs.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

public class UriUtils {

	public static Uri getParentUri(Uri uri) {
		String path = uri.getEncodedPath();
		int length = path.length();
		if (path.charAt(length - 1) == '/')
			length--;
		// "/a/b/" gives "/a/" and "/a" gives "/", while a path without a slash is kept as is. The
		// query is copied over and any fragment is dropped.
		int slashIndex = (length != 0) ? path.lastIndexOf('/', length - 1) : -1;
		if (slashIndex == 0) {
			path = "/";
		} else if (slashIndex != -1) {
			path = path.substring(0, slashIndex + 1);
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(uri.getScheme());
		builder.encodedAuthority(uri.getEncodedAuthority());
		builder.encodedPath(path);
		builder.encodedQuery(uri.getEncodedQuery());
		return builder.build();
	}

	public static String getMimeType(String fileName) {
		String extension = getExtension(fileName);
		if (extension != null) {
			// MimeTypeMap keys are lower case. An unknown extension gives null, while a name
			// without a dot gives an empty string.
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		return "";
	}

	public static String getExtension(String file) {
		// Returns the text after the last dot, so "a.tar.gz" gives "gz".
		int index = file.lastIndexOf(".");
		if (index != -1) {
			return file.substring(index + 1);
		}
		return null;
	}

	// Returns the last path component
	public static String getName(String path) {
		int length = path.length();
		int firstCharacter = length - 1;
		if (firstCharacter > 0 && path.charAt(firstCharacter) == '/')
			firstCharacter--;

		int slashIndex = path.lastIndexOf('/', firstCharacter);
		String name;
		if (slashIndex == -1) {
			name = path.substring(0, firstCharacter + 1);
		} else {
			name = path.substring(slashIndex + 1, firstCharacter + 1);
		}

		return name;
	}

	public static String getParentPath(String path) {
		int length = path.length();
		int slashIndex = -1;
		int firstCharacter = length - 1;
		if (path.charAt(firstCharacter) == '/') {
			firstCharacter--;
		}
		if (firstCharacter != -1) {
			slashIndex = path.lastIndexOf('/', firstCharacter);
			
		}
		// No slash at all, or the path "/" alone, yields an empty string; "/a" yields "/" and
		// "/a/b/" yields "/a/".
		if (slashIndex == -1) {
			path = "";
		}
		if (slashIndex == 0) {
			path = "/";
		} else if (slashIndex != -1) {
			path = path.substring(0, slashIndex + 1);
		}
		return path;
	}


}
