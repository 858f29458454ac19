/*
 * Robolectric tests of library-level code. They run GetRequest and the HttpClient singleton
 * against real local HTTP and HTTPS servers on free ports, check the lifecycle observer's dispose
 * on and off the main thread, check killSelfService's relaunch, and check the StringUtils builder
 * and logging helpers. The tests share the JVM's system properties and the HttpClient singleton,
 * so each one resets what it changes.
 */
package app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.util.Xml;
import androidx.recyclerview.widget.*;
import app.http.HttpClient;
import app.http.request.GetRequest;
import app.text.util.StringUtils;
import cn.alrolin.screentranslate.MainActivity;
import com.sun.net.httpserver.*;
import com.uber.autodispose.android.lifecycle.LifecycleEventsObservable$ArchLifecycleObserver;
import com.youyouxuexi.ltlibrary.andutils.killSelfService;
import java.io.*;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;
import okhttp3.Response;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.xmlpull.v1.XmlPullParser;

/** Library parts: the GET client, disposal on the main thread, the app's restart, the string helpers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Proxy properties persist in the JVM; WelcomeTranslateTest sets http.proxyPort, and a
     * leftover proxy would send these local requests elsewhere.
     */
    @Before
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void getWithParamsHeadersAndInterceptors() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 picks a free port; for each request the handler records the raw query,
        // Accept-Language, User-Agent and the two custom headers, joined by "|".
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            Headers h = x.getRequestHeaders();
            seen.add(x.getRequestURI().getRawQuery() + "|" + h.getFirst("Accept-Language") + "|"
                    + h.getFirst("User-Agent") + "|" + h.getFirst("X-App") + h.getFirst("X-Net"));
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        s.start();
        GetRequest r = new GetRequest("http://127.0.0.1:" + s.getAddress().getPort() + "/t?a=1");
        // The two q values become two q pairs after the URL's own a=1, in insertion order: a space
        // encodes as +, & as %26, and 中 as its UTF-8 bytes %E4%B8%AD.
        r.params.paramsMap.put("q", List.of("a b&c", "中"));
        r.params.paramsMap.put("to", List.of("zh"));
        List<Integer> timeouts = new ArrayList<>();
        // This application interceptor records the connect, read and write timeouts of each call
        // and adds X-App to the request.
        r.interceptors.add(c -> {
            timeouts.addAll(List.of(c.connectTimeoutMillis(), c.readTimeoutMillis(), c.writeTimeoutMillis()));
            return c.proceed(c.request().newBuilder().header("X-App", "1").build());
        });
        // The first build runs without the network interceptor, so X-Net is absent and the first
        // record ends in "1null".
        try (Response a = r.build()) {
            // Added after one build and still applied to the next, so the interceptor lists are
            // read each time build runs.
            r.networkInterceptors.add(c -> c.proceed(c.request().newBuilder().header("X-Net", "2").build()));
            assertEquals("ok", r.build().body().string());
        } finally {
            s.stop(0);
        }
        Locale l = Locale.getDefault();
        // The expected headers follow the default Locale: for en_US, Accept-Language is
        // "en-US,en;q=0.8", and the User-Agent copies an Android browser string filled in with the
        // build's release, model and id.
        String q = "a=1&q=a+b%26c&q=%E4%B8%AD&to=zh|" + l.getLanguage() + "-" + l.getCountry() + "," + l.getLanguage()
                + ";q=0.8|Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + l.toLanguageTag().toLowerCase()
                + "; " + Build.MODEL + " Build/" + Build.ID + ") AppleWebKit/533.1 (KHTML, like Gecko) Version/5.0 Mobile Safari/533.1|1";
        assertEquals(List.of(q + "null", q + "2"), seen);
        // Two builds times three timeouts each gives six values, all 60000 ms.
        assertEquals(Collections.nCopies(6, 60000), timeouts);
    }

    @Test
    public void httpsAsksThePlatformHostnameVerifier() throws Exception {
        // The empty temp file is deleted so keytool creates a new store instead of trying to read
        // an empty one; keytool must exit with 0.
        File f = File.createTempFile("key", ".p12");
        f.delete();
        f.deleteOnExit();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                f.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                .start().waitFor());
        char[] pw = "secret".toCharArray();
        KeyStore k = KeyStore.getInstance("PKCS12");
        k.load(new FileInputStream(f), pw);
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(k, pw);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as key and trust material, so the client trusts the server's
        // self-signed certificate.
        tm.init(k);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.start();
        // The device trusts the certificate (its SAN is 127.0.0.1); its own verifier refuses the host.
        HttpClient.getInstance().clientBuilder.sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) tm.getTrustManagers()[0]);
        HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
        List<String> asked = new ArrayList<>();
        // The verifier records the host and then refuses it, since add returns true and && false
        // gives false.
        HttpsURLConnection.setDefaultHostnameVerifier((h, ses) -> asked.add(h) && false);
        try {
            new GetRequest("https://127.0.0.1:" + s.getAddress().getPort() + "/").build();
            fail("hostname accepted");
        } catch (SSLPeerUnverifiedException e) {
            // The handshake succeeds, but the host is refused after exactly one query to the
            // default verifier of HttpsURLConnection, which GetRequest's client therefore
            // consults.
            assertEquals(List.of("127.0.0.1"), asked);
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(before);
            HttpClient.instance = null;
            s.stop(0);
        }
    }

    @Test
    public void disposesOnceOnTheMainThread() throws Exception {
        List<Thread> runs = new ArrayList<>();
        // The subclass records the thread that each onDispose runs on.
        class Observer extends LifecycleEventsObservable$ArchLifecycleObserver {
            @Override
            protected void onDispose() {
                runs.add(Thread.currentThread());
            }
        }
        Observer a = new Observer(), b = new Observer();
        // Disposing twice on the main thread runs onDispose once, immediately.
        a.dispose();
        a.dispose();
        assertTrue(a.isDisposed());
        assertEquals(List.of(Thread.currentThread()), runs);
        // From another thread, dispose marks b as disposed at once, but onDispose waits for the
        // main looper, and the second call adds nothing.
        Thread t = new Thread(() -> { b.dispose(); b.dispose(); });
        t.start();
        t.join();
        assertTrue(b.isDisposed());
        assertEquals(1, runs.size());
        // Idling the main looper runs b's pending onDispose once, on the main thread.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), runs);
    }

    @Test
    public void restartLaunchesTheAppAndKillsTheProcess() {
        Intent i = new Intent().putExtra("PackageName", app.getPackageName());
        // Flags 0 and start id 1; the PackageName extra names the app whose MainActivity is
        // expected to start.
        Robolectric.buildService(killSelfService.class, i).create().startCommand(0, 1);
        // Idling lets any work posted to the main looper run before the started activity and the
        // killed pid are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void stringHelpers() throws Exception {
        assertEquals("a1", StringUtils.concatInt("a", 1));
        assertEquals("ab", StringUtils.concat("a", "b"));
        assertEquals("abc", StringUtils.concat3("a", "b", "c"));
        StringBuilder b = StringUtils.newBuilder("x");
        // appendTwo appends both strings to b and returns the builder's whole text, so b now holds
        // "xab".
        assertEquals("xab", StringUtils.appendTwo(b, "a", "b"));
        String url = "xabhttps://developer.umeng.com/docs/66632/detail/67?um_channel=sdk";
        // appendUrl appends a fixed link ending in the given id to the same builder and returns
        // all of its content, which still starts with "xab".
        assertEquals(url, StringUtils.appendUrl("67", b));
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader("<a>\n <b/></a>"));
        p.nextTag();
        // The first nextTag lands on <a>, and the second skips the whitespace to <b/>, whose
        // position description is appended with the "!" suffix.
        p.nextTag();
        url += p.getPositionDescription() + "!";
        assertEquals(url, StringUtils.appendPosition(p, b, "!"));
        // All three append calls wrote into the one builder b.
        assertEquals(url, b.toString());
        RecyclerView v = new RecyclerView(app);
        // RecyclerView's private exceptionLabel is reached through reflection so the helper's
        // output can be compared with it, first with no adapter or layout manager and then with
        // both.
        Method label = RecyclerView.class.getDeclaredMethod("exceptionLabel");
        label.setAccessible(true);
        assertEquals("e" + label.invoke(v), StringUtils.appendExceptionLabel(v, new StringBuilder("e")));
        v.setAdapter(new ConcatAdapter());
        v.setLayoutManager(new LinearLayoutManager(app));
        assertEquals("e" + label.invoke(v), StringUtils.appendExceptionLabel(v, new StringBuilder("e")));
        StringUtils.logError("bad ", new IllegalStateException("x"), "T");
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("T").get(0);
        // The message is the prefix followed by the exception's toString, and no throwable is
        // attached to the log entry.
        assertEquals("bad java.lang.IllegalStateException: x", log.msg);
        assertNull(log.throwable);
    }
}
