/*
 * Splits a URI's decoded query into a map from each key to all of its values, in the order the
 * keys first appear.
 */
package com.brabevo.util;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UriQueryParser {


    public static String PATH_SEPARATOR = "/";

    public static Map<String, List<String>> parseQuery(URI uri) {
        Map<String, List<String>> map = new LinkedHashMap<>();

        String query = uri.getQuery();

        // getQuery returns null when the URI has no query, and split then throws
        // NullPointerException.
        for (String token : query.split("&")) {
            int eq = token.indexOf("=");

            String key;
            String value;

            // For example, a=1&a=2&b&c= gives {a:[1,2], b:[null], c:[null]}; a token that starts
            // with =, such as =x, keeps the whole token as the key, with value null.
            if (eq > 0) {
                key = token.substring(0, eq);
            } else {
                key = token;
            }

            if (eq > 0 && eq < (token.length() - 1)) {
                value = token.substring(eq + 1);
            } else
                value = null;

            // Repeated keys share one list, so every value of a repeated parameter is kept in
            // order.
            if (!map.containsKey(key))
                map.put(key, new LinkedList<String>());

            map.get(key).add(value);
        }

        return map;
    }
}
