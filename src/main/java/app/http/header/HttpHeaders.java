/*
 * Keeps one request's headers in insertion order, and BaseRequest copies them into the OkHttp
 * request in that order. The static userAgent and acceptLanguage fields cache defaults that every
 * request shares.
 */
package app.http.header;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class HttpHeaders implements Serializable {
    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

    public LinkedHashMap<String, String> headersMap;

    public static String userAgent;//用户代理
    public static String acceptLanguage;//web客户端支持的语言

    public HttpHeaders() {
        headersMap = new LinkedHashMap<>();
    }

    @Override
    public String toString() {
        return "HttpHeaders{" +
                "headersMap=" + headersMap +
                '}';
    }
}
