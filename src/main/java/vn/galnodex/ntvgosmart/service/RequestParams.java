/*
 * Collects request parameters and turns them into one application/x-www-form-urlencoded string,
 * which ApiClient uses both as a GET query and as a POST body.
 */
package vn.galnodex.ntvgosmart.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of an ApiClient request, sent URL-encoded in the order they were put.
 */
public class RequestParams {
    /**
     * LinkedHashMap keeps insertion order. Putting a key again replaces its value but keeps the
     * key's first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    /**
     * A null value is sent empty.
     */
    String encode() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
            // Keys and values are encoded as UTF-8, with spaces becoming +. For example, q = "a b"
            // and n = null give q=a+b&n=, and an empty map gives an empty string.
            builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }
}
