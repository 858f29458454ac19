package app.http.request;

import android.os.Build;
import android.text.TextUtils;

import app.http.HttpClient;
import app.http.header.HttpHeaders;
import app.http.header.HttpParams;

import e.i;
import e.o;
import e.p;
import e.q;
import e.s;
import e.u;
import e.v;
import e.x;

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
 * adds the query string and returns the result of call.a().
 */
public abstract class BaseRequest<R extends BaseRequest> {
    public HttpParams params; //添加的param
    public HttpHeaders headers;//添加的header
    public List<q> interceptors;//添加的拦截器
    public List<i> networkInterceptors;//添加的网络拦截器
    public v request;

    public String baseUrl;
    public String url;

    public BaseRequest(String url) {
        this.url = url;
        this.baseUrl = url;
        p.b_2 urlBuilder = new p.b_2();
        if (urlBuilder.e(null, url) == p.b_2.a_2.SUCCESS) {
            urlBuilder.a();
        }
        HttpClient inter = HttpClient.getInstance();
        params = new HttpParams();
        headers = new HttpHeaders();
        interceptors = new ArrayList<>();
        networkInterceptors = new ArrayList<>();


        // Example: locale zh_CN gives "zh-CN,zh;q=0.8", and a locale with no country gives just
        // "zh". The value is cached in the static field for later requests.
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
        // If even the language is empty, no Accept-Language header is added.
        if (!TextUtils.isEmpty(acceptLanguage)) headers.headersMap.put("Accept-Language", acceptLanguage);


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
                // Example: release "11", locale en_US, release build, model "X1", id "AB12" gives
                // "Mozilla/5.0 (Linux; U; Android 11; en-us; X1 Build/AB12) AppleWebKit/533.1
                // (KHTML, like Gecko) Version/5.0 Mobile Safari/533.1".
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
                // The model is added only on release builds, where CODENAME is "REL".
                if ("REL".equals(Build.VERSION.CODENAME)) {
                    final String model = Build.MODEL;
                    if (model.length() > 0) buffer.append("; ").append(model);
                }
                final String id = Build.ID;
                if (id.length() > 0) buffer.append(" Build/").append(id);

                userAgent = String.format(defaultUserAgent, buffer, "Mobile ");
                HttpHeaders.userAgent = userAgent;
            }
        }
        if (!TextUtils.isEmpty(userAgent)) headers.headersMap.put("User-Agent", userAgent);

    }


    public x build() {
        final BaseRequest baseRequest = this;

        HttpHeaders headers = baseRequest.headers;
        v.b_2 requestBuilder = new v.b_2();
        if (!headers.headersMap.isEmpty()) {
            o.b_2 builder = new o.b_2();
            try {
                Set<Map.Entry<String, String>> entries = headers.headersMap.entrySet();
                for (Map.Entry<String, String> item : entries) {
                    builder.a(item.getKey(), item.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            requestBuilder.c_4 = builder.c().c();

        }
        // This cast means build() only works when the request is a GetRequest; any other subclass
        // fails with ClassCastException.
        GetRequest getRequest = (GetRequest) baseRequest;
        // The URL is rebuilt from baseUrl each time, so calling build() again does not append the
        // parameters twice.
        getRequest.url = appendUrlGet(getRequest.baseUrl, getRequest.params.paramsMap);
        requestBuilder.c("GET", null);
        requestBuilder.d(getRequest.url);

        requestBuilder.e_4 = null;
        v request = requestBuilder.a();

        baseRequest.request = request;
        //构建网络请求
        final u call;
        final s.b_2 clientBuilder;
        // Each call builds a new s from the shared builder.
        if (baseRequest.networkInterceptors.size() == 0) {
            clientBuilder = HttpClient.getInstance().clientBuilder;
            s client = new s(clientBuilder);
            call = new u(client, request);
        } else {
            clientBuilder = HttpClient.getInstance().clientBuilder;
            s client = new s(clientBuilder);
            s.b_2 tBuilder = new s.b_2(client);
            if (baseRequest.networkInterceptors.size() > 0) {
                HttpClient.getInstance();
                // network interceptors always end in a NullPointerException here
                throw null;
            }
            List<q> interceptors = baseRequest.interceptors;
            if (interceptors.size() > 0) {
                for (q item : interceptors) {
                    tBuilder.e_4.add(item);
                }
            }
            call = new u(new s(tBuilder), request);
        }
        x realResponse = call.a();
        return realResponse;

    }

    //针对get请求时，参数拼装方式
    private String appendUrlGet(String url, Map<String, List<String>> params) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            if ((url.indexOf('&') > 0) || (url.indexOf('?') > 0)) {
                sb.append("&");
            } else {
                sb.append("?");
            }

            // Keys go in unencoded and values are UTF-8 URL-encoded. With no params, the separator
            // just added is the one deleted, so the URL comes back unchanged.
            for (Map.Entry<String, List<String>> item2 : params.entrySet()) {
                final List<String> value2 = item2.getValue();
                for (String item : value2) {
                    final String value = URLEncoder.encode(item, "UTF-8");
                    sb.append(item2.getKey()).append("=").append(value);
                    sb.append("&");
                }
            }
            // drop the trailing separator
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 is reported unsupported; the URL is returned without parameters.
        return url;
    }


}
