package app.http;

import android.os.Handler;
import android.os.Looper;

import e.s;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Process-wide holder of one shared client builder and a main-thread Handler; requests read the
 * builder through getInstance().
 */
public class HttpClient {

    public s.b_2 clientBuilder;

    public Handler mainHandler;
    public static HttpClient instance = null;

    public class CheckingHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public HttpClient() {
        clientBuilder = new s.b_2();
        clientBuilder.m = new CheckingHostnameVerifier();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // The same 60000 ms (60 seconds) is passed to a, b and c.
        long timeout = 60000;
        clientBuilder.a(timeout,unit);
        clientBuilder.b(timeout,unit);
        clientBuilder.c(timeout,unit);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The second null check inside the lock stops two racing first callers from each creating an
     * instance.
     */
    public static HttpClient getInstance(){
        if(instance == null){
            synchronized (HttpClient.class){
                if(instance == null){
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

}
