/*
 * Static helpers that join, split and percent-encode URI paths and parse query strings.
 * resolvePath and resolveUri rebuild a URI from the original scheme and authority plus a new path,
 * dropping any query or fragment.
 */
package com.brabevo.vfs.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// URI               = scheme ":"     "//" authority path        ["?" query] ["#" fragment]
// hierpart          = "//" authority path-abempty
//					/ path-absolute
//					/ path-rootless
//					/ path-empty
public class UriHelper {
	public static String SEPARATOR = "/";
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encode(String uriStr) {
		return encode(uriStr, null);
	}

	public static String joinPath(String parent, String child) {
		String extra = child;
		// A null or empty parent yields a root path, so joinPath("", "a") gives "/a", while
		// parents "/x/" and "/x" both give "/x/a".
		if(parent == null) 
			return SEPARATOR + extra;
		else if(parent.length() == 0)
			return SEPARATOR + extra;
		else if(parent.charAt(parent.length() - 1) == '/')
			return parent + extra;
		else
			return parent + "/" + extra;
	}

	public static URI parentUri(URI uri) {
		// A folder URI needs ".." to reach its parent, so "/a/b/" and "/a/b" both resolve to
		// "/a/".
		if (uri.getPath().endsWith("/")) {
			return uri.resolve("..");
		} else {
			return uri.resolve(".");
		}
	}

	public static URI resolvePath(URI uri, String path) throws URISyntaxException {
		if (!path.startsWith("/")) {
			// A relative path replaces the last segment through appendPath, so "/a/b" with "c"
			// becomes "/a/c".
			path = UriHelper.appendPath(uri.getPath(), path);
		}
		return new URI(uri.getScheme(), uri.getRawAuthority(), path, null, null);
	}

	private static boolean isUnreserved(char c, String allow) {
		// Letters, digits and _-!.~'()* pass through unencoded. Anything else, including '/', is
		// escaped unless it is listed in allow.
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || // digit
				"_-!.~'()*".indexOf(c) != -1 || // mark
				allow != null && allow.indexOf(c) != -1; // other
														 // allowed
														 // characters
	}

	public static String appendPath(String parentPath, String child) {
		String extra = child;
		String parent = UriUtils.getParentPath(parentPath);
		String uri = parent + extra;
		// A trailing slash on the input is carried over: appendPath("/a/b/", "c") gives "/a/c/".
		if (parentPath.endsWith(SEPARATOR) && !uri.endsWith(SEPARATOR)) {
			uri += SEPARATOR;
		}
		return uri;
	}

	public static String getName(URI uri) {
		String uriPath = uri.getPath();
		int length = uriPath.length();
		// Expects a non-empty path. One trailing slash is ignored, so "/a/b/" gives "b", and a
		// path with no slash gives null.
		if (uriPath.charAt(length - 1) == '/')
			length--;
		int slashIndex = uriPath.lastIndexOf('/', length - 1);
		String name = null;
		if (slashIndex != -1) {
			name = uriPath.substring(slashIndex + 1, length);
		}
		return name;
	}

	public static URI resolveUri(URI uri, String path) throws URISyntaxException {
		URI u;
		path = joinPath(uri.getPath(), path);
		u = new URI(uri.getScheme(), uri.getRawAuthority(), path, null, null);
		return u;
	}

	public static String encode(String uriStr, String codesToLeaveUntouched) {
		String escaped;
		if (uriStr != null) {
			StringBuilder buffer = null;
			int pos = 0;
			final int uriLen = uriStr.length();
			int i;
			while (pos < uriLen) {
				i = pos;
				while (i < uriLen && isUnreserved(uriStr.charAt(i), codesToLeaveUntouched)) {
					i++;
				}
				// no char needs to be escaped so take a shortcut and avoid
				// stringbuider allocation
				if (i == uriLen) {
					escaped = uriStr;
					if (pos != 0) {
						escaped = buffer.append(uriStr, pos, uriLen).toString();
					}

					return escaped;
				}

				if (buffer == null) {
					buffer = new StringBuilder();
				}

				if (i > pos) {
					buffer.append(uriStr, pos, i);
				}

				pos = i + 1;
				// Collects the whole run of characters to escape, so that multi-char sequences
				// such as surrogate pairs are encoded to UTF-8 together.
				while (pos < uriLen && !isUnreserved(uriStr.charAt(pos), codesToLeaveUntouched)) {
					pos++;
				}
				
				String segment = uriStr.substring(i, pos);
				try {
					byte[] bytes = segment.getBytes("UTF-8");
					for (byte b : bytes) {
						// Each byte becomes %XX in uppercase hex, with the sign masked off; for
						// example, a space gives %20 and é gives %C3%A9.
						buffer.append('%').append(HEX_DIGITS[(b & 0xF0) >> 4])
								.append(HEX_DIGITS[b & 0x0F]);
					}
				} catch (UnsupportedEncodingException e) {
					// for some reason we completly miss utf-8, this must be the
					// end of the world
					throw new AssertionError(e);
				}
			}

			escaped = buffer != null ? buffer.toString() : uriStr;
		} else {
			escaped = null;
		}

		return escaped;
	}

	public static Map<String, List<String>> parseQuery(URI uri) {
		Map<String, List<String>> queryPairs = new LinkedHashMap<String, List<String>>();
		final String query = uri.getQuery();
		if (query != null) {
			final String[] pairs = query.split("&");
			for (String pair : pairs) {
				final int idx = pair.indexOf("=");
				// A pair without '=', or one that starts with it, is kept whole as the key. The
				// value is null when '=' is missing, first or last. For example, "a=1&a=2&b" gives
				// a=[1, 2] and b=[null].
				final String key = idx > 0 ? pair.substring(0, idx) : pair;
				final String value = idx > 0 && idx < pair.length() - 1 ? pair.substring(idx + 1) : null;
				if (!queryPairs.containsKey(key)) {
					queryPairs.put(key, new LinkedList<String>());
				}
				final List<String> values = queryPairs.get(key);
				values.add(value);
			}
		}
		return queryPairs;
	}

	public static List<String> splitPath(URI uri) {
		// String.split drops trailing empty strings but keeps the leading one, so "/a/b/" gives
		// ["", "a", "b"].
		return Arrays.asList(uri.getPath().split("/"));
	}

}
