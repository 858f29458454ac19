/*
 * Holds one process-wide OkHttp client builder, preset with a 60 second connect, read and write
 * timeout and a hostname verifier that defers to the platform's default HTTPS check. getInstance
 * creates the holder lazily, and requests build their clients from its shared builder, so any
 * later change to that builder reaches every later request.
 */
package app.http;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpClient {

    public OkHttpClient.Builder clientBuilder;

    public Handler mainHandler;
    public static volatile HttpClient instance = null;

    public class CheckingHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public HttpClient() {
        clientBuilder = new OkHttpClient.Builder();
        clientBuilder.hostnameVerifier(new CheckingHostnameVerifier());
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // The same 60000 ms (60 seconds) is the connect, read and write timeout.
        long timeout = 60000;
        clientBuilder.connectTimeout(timeout,unit);
        clientBuilder.readTimeout(timeout,unit);
        clientBuilder.writeTimeout(timeout,unit);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see only a fully
     * built instance, and the second check inside the lock stops two racing threads from each
     * creating one.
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
