/*
 * Public map that GetRequest reads when building a URL: each key's values become repeated
 * name=value pairs placed after any query already in the URL, as LibraryTest shows.
 */
package app.http.header;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Query parameters of a request, in the order they were put; a key may carry several values.
 */
public class HttpParams implements Serializable {
    public LinkedHashMap<String, List<String>> paramsMap = new LinkedHashMap<>();
}
