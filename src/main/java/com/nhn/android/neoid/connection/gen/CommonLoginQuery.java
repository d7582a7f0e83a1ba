package com.nhn.android.neoid.connection.gen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Base of the query generators: turns a parameter map into a query string.
 */
public class CommonLoginQuery {

    /**
     * Builds "key1=value1&key2=value2..." with keys and values URL-encoded as UTF-8, in the map's
     * iteration order. A null value (e.g. the idNo of a non-guest) is sent
     * as an empty value; an empty map gives "".
     */
    protected String getQueryParameter(Map<String, String> paramArray) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : paramArray.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
