/*
 * Builds and synchronously runs GET requests on OkHttp. The constructor fills Accept-Language and
 * User-Agent from process-wide cached defaults and computes them once if they are empty. build()
 * copies the headers, appends the params to baseUrl as a query string and builds a client from
 * HttpClient's shared builder. When the request has its own interceptors, build() adds them to a
 * copy of that client before executing.
 */
package app.http.request;

import android.os.Build;
import android.text.TextUtils;

import app.http.HttpClient;
import app.http.header.HttpHeaders;
import app.http.header.HttpParams;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base request whose constructor fills default Accept-Language and User-Agent headers; build()
 * adds the query string and returns the executed call's response.
 */
public abstract class BaseRequest<R extends BaseRequest> {
    public HttpParams params; //添加的param
    public HttpHeaders headers;//添加的header
    public List<Interceptor> interceptors;//添加的拦截器
    public List<Interceptor> networkInterceptors;//添加的网络拦截器
    public Request request;

    /**
     * baseUrl keeps the URL given to the constructor, and build() rewrites url from it, so calling
     * build() twice does not append the params twice.
     */
    public String baseUrl;
    public String url;

    public BaseRequest(String url) {
        this.url = url;
        this.baseUrl = url;
        HttpClient inter = HttpClient.getInstance();
        params = new HttpParams();
        headers = new HttpHeaders();
        interceptors = new ArrayList<>();
        networkInterceptors = new ArrayList<>();


        // The value is cached in the static field, so it is computed only for the first request in
        // the process; e.g. locale en_US gives "en-US,en;q=0.8", and a locale with no country
        // gives just "en".
        String acceptLanguage = HttpHeaders.acceptLanguage;
        if (TextUtils.isEmpty(acceptLanguage)) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            StringBuilder acceptLanguageBuilder = new StringBuilder(language);
            if (!TextUtils.isEmpty(country))
                acceptLanguageBuilder.append('-').append(country).append(',').append(language).append(";q=0.8");
            acceptLanguage = acceptLanguageBuilder.toString();
            HttpHeaders.acceptLanguage = acceptLanguage;
        }
        // If the locale has neither language nor country the value is empty and no Accept-Language
        // header is sent.
        if (!TextUtils.isEmpty(acceptLanguage)) headers.headersMap.put("Accept-Language", acceptLanguage);


        // Like Accept-Language, the user agent is built once and cached in HttpHeaders.userAgent
        // for every later request.
        String userAgent = HttpHeaders.userAgent;
        if (!TextUtils.isEmpty(userAgent)) {
            userAgent = HttpHeaders.userAgent;
        } else {
            try {
                Class<?> wrapperClass = Class.forName("com.android.internal.R$string");
                Field webUserAgent = wrapperClass.getDeclaredField("web_user_agent");
                Integer resId = (Integer) webUserAgent.get(null);
                // always ends up in the default user agent built below
                throw new IllegalStateException("请先在全局Application中调用 OkHttpUtils.init() 初始化！");
            } catch (Exception e) {
                String defaultUserAgent = null;
                if (TextUtils.isEmpty(defaultUserAgent)) {
                    defaultUserAgent = "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/5.0 %sSafari/533.1";
                }
                Locale locale = Locale.getDefault();
                StringBuffer buffer = new StringBuffer();
                String version = Build.VERSION.RELEASE;
                // An empty release string falls back to "1.0".
                buffer.append(version.length() > 0 ? version : "1.0").append("; ");

                final String language = locale.getLanguage();
                if (language != null) {
                    buffer.append(language.toLowerCase(locale));
                    final String country = locale.getCountry();
                    if (!TextUtils.isEmpty(country)) {
                        buffer.append("-").append(country.toLowerCase(locale));
                    }
                } else {
                    buffer.append("en");
                }
                // The device model is added only on release builds, where the codename is "REL".
                if ("REL".equals(Build.VERSION.CODENAME)) {
                    final String model = Build.MODEL;
                    if (model.length() > 0) buffer.append("; ").append(model);
                }
                final String id = Build.ID;
                if (id.length() > 0) buffer.append(" Build/").append(id);

                // Example: Android 13, locale en_US, model M1, build id AB1 gives "Mozilla/5.0
                // (Linux; U; Android 13; en-us; M1 Build/AB1) AppleWebKit/533.1 (KHTML, like
                // Gecko) Version/5.0 Mobile Safari/533.1".
                userAgent = String.format(defaultUserAgent, buffer, "Mobile ");
                HttpHeaders.userAgent = userAgent;
            }
        }
        if (!TextUtils.isEmpty(userAgent)) headers.headersMap.put("User-Agent", userAgent);

    }


    /**
     * Blocks the calling thread until the response arrives, and throws IOException on network
     * failure; the caller owns the returned Response and must close it.
     */
    public Response build() throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        if (!headers.headersMap.isEmpty()) {
            Headers.Builder builder = new Headers.Builder();
            try {
                Set<Map.Entry<String, String>> entries = headers.headersMap.entrySet();
                // Headers are added in the map's insertion order; if OkHttp rejects a name or
                // value, the exception ends the loop, and only the headers added before it are
                // sent.
                for (Map.Entry<String, String> item : entries) {
                    builder.add(item.getKey(), item.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            requestBuilder.headers(builder.build());

        }
        // The cast means only a GetRequest can be built, and the method is always GET with no
        // body.
        GetRequest getRequest = (GetRequest) this;
        getRequest.url = appendUrlGet(getRequest.baseUrl, getRequest.params.paramsMap);
        requestBuilder.method("GET", null);
        requestBuilder.url(getRequest.url);

        requestBuilder.tag(null);
        Request request = requestBuilder.build();

        this.request = request;
        //构建网络请求
        final Call call;
        final OkHttpClient.Builder clientBuilder;
        // Each call builds a new client from the shared builder; a request's own interceptors
        // go on a copy of it.
        if (networkInterceptors.size() == 0 && interceptors.size() == 0) {
            clientBuilder = HttpClient.getInstance().clientBuilder;
            OkHttpClient client = clientBuilder.build();
            call = client.newCall(request);
        } else {
            clientBuilder = HttpClient.getInstance().clientBuilder;
            OkHttpClient client = clientBuilder.build();
            OkHttpClient.Builder tBuilder = client.newBuilder();
            // Network interceptors go on first, then application interceptors, each list in the
            // order it was filled.
            if (networkInterceptors.size() > 0) {
                for (Interceptor item : networkInterceptors) {
                    tBuilder.addNetworkInterceptor(item);
                }
            }
            if (interceptors.size() > 0) {
                for (Interceptor item : interceptors) {
                    tBuilder.addInterceptor(item);
                }
            }
            call = tBuilder.build().newCall(request);
        }
        return call.execute();

    }

    //针对get请求时，参数拼装方式
    private String appendUrlGet(String url, Map<String, List<String>> params) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            // A "?" or "&" after the first character means a query already exists, so the new
            // pairs are joined with "&".
            if ((url.indexOf('&') > 0) || (url.indexOf('?') > 0)) {
                sb.append("&");
            } else {
                sb.append("?");
            }

            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                final List<String> values = entry.getValue();
                for (String item : values) {
                    // Only values are form-encoded as UTF-8 (a space becomes "+"); keys are
                    // appended as they are.
                    final String value = URLEncoder.encode(item, "UTF-8");
                    sb.append(entry.getKey()).append("=").append(value);
                    sb.append("&");
                }
            }
            // drop the trailing separator
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 encoding throws, and then the URL is returned without params.
        return url;
    }


}
