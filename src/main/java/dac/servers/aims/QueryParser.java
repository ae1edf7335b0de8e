/*
 * Splits a raw URL query into percent-decoded name/value pairs held in a map and answers lookups
 * by name. A caller constructs it, calls parse, then reads values with getValue, and each parse
 * first clears earlier results.
 */
package dac.servers.aims;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class QueryParser {
    private String rawQuery;
    private HashMap<String, String> queryPairs = new HashMap<String, String>();

    public QueryParser (URI uri) {
        this(uri.getRawQuery());
    }

    public QueryParser (String query) {
        rawQuery = query;
    }

    public void reset() {
        queryPairs.clear();
    }

    public String getValue(String name) {
        String value = queryPairs.get(name);
        if (value == null)
            return "";
        return value;
    }

    /**
     * Returns the fallback when the name is missing, empty or not an int. For example, "Qty=12"
     * gives 12, while "Qty=abc" keeps the default.
     */
    public int getValue(String name, int value) {
        String str = queryPairs.get(name);
        if (str == null || str.length() <= 0)
            return value;
        try {
            value = Integer.parseInt(str);
        } catch (NumberFormatException e) {}
        return value;
    }

    private void addPair(String name, String value) {
        try {
            name = URLDecoder.decode(name, StandardCharsets.UTF_8.name());
            value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            queryPairs.put(name, value);
        } catch (UnsupportedEncodingException e) {}
    }

    /**
     * Reads the URL parameters into an associative array.
     */
    public boolean parse() {
        reset();
        if (rawQuery == null || rawQuery.length() == 0)
            return true;
        // Duplicate names keep the last value, so "a=1&a=2" maps a to "2". A piece with no '='
        // fails the whole parse, though pairs read before it stay in the map.
        for (String pair : rawQuery.split("&")) {
            int ix = pair.indexOf('=');
            if (ix < 0)
                return false;
            addPair(pair.substring(0, ix), pair.substring(ix + 1));
        }
        return true;
    }
}
