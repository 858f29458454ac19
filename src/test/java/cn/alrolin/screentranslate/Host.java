/*
 * Acts for the device and the user in tests. It grants permissions through Robolectric shadows,
 * builds the media projection grant, paints the capture reader, points HTTP at a local server,
 * resets statics, builds screens and services, and runs the main looper. Tests call freshProcess
 * first and server before building any screen, since server sets the proxy properties the app's
 * HTTP then uses.
 */
package cn.alrolin.screentranslate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ocr.OcrManager;
import app.ocr.PaddleOcrEngine;
import app.screen.ScreenCapture;
import app.server.StandInServer;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The host's part, as a device gives it: the user's grants, the screen's content, the servers. */
public class Host {
    public static final String APPID = "20200101000000001", KEY = "screentranslate-key";

    public static void grantRuntime() {
        // The two runtime permissions MainActivity asks for before it shows its start button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    public static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The capture dialog's answer: an Intent carrying a media projection binder. */
    public static Intent projectionGrant() throws Exception {
        // IMediaProjection is not in the public SDK, so it is loaded by name and proxied. asBinder
        // returns the binder, and every other call returns true, 0 or null according to its return
        // type.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) ->
                m.getName().equals("asBinder") ? binder : m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        // attachInterface makes the binder hand the proxy back locally, so the platform uses it
        // without any remote call.
        binder.attachInterface((android.os.IInterface) proxy, type.getName());
        Bundle extras = new Bundle();
        // The extra that MediaProjectionManager reads when it turns the capture dialog's result
        // into a projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Draws the screen's content onto the mirrored display's reader, as the display would. */
    public static void drawScreen(ScreenCapture capture, Consumer<Canvas> painter) {
        Surface surface = capture.imageReader.getSurface();
        // Locking and posting one canvas queues one frame in the reader, which captureBitmap then
        // reads.
        Canvas canvas = surface.lockHardwareCanvas();
        painter.accept(canvas);
        surface.unlockCanvasAndPost(canvas);
    }

    /** Starts the stand-in server and points the app's HTTP at it; a null dir means no server. */
    public static StandInServer server(File dir, int level, String changelog, String welcome) throws Exception {
        StandInServer server = new StandInServer(0, dir, level, changelog, welcome, APPID, KEY);
        // start returns the port it listens on. Without a dir no server runs, and the proxy points
        // at port 1.
        int port = dir == null ? 1 : server.start();
        // HttpURLConnection sends every http request through these properties whatever host the
        // URL names, so the app's update URLs reach this server. A later call replaces them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return server;
    }

    /** A new process: nothing is left in the app's static fields (nor FileProvider's cached roots). */
    public static void freshProcess() throws Exception {
        ScreenCapture.instance = null;
        OcrManager.instance = null;
        PaddleOcrEngine.sharedInstance = null;
        // FileProvider caches path roots per authority in this private static map. Clearing it
        // makes each test resolve its cache directories again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The main screen with the runtime permissions granted, and, with grants, both grants given. */
    public static MainActivity mainScreen(boolean grants) throws Exception {
        grantRuntime();
        if (grants) {
            grantOverlay();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (grants) {
            // Request code 1 is the capture request, so this stores the grant the way the user's
            // answer would.
            main.ensurePermissions();
            main.onActivityResult(1, Activity.RESULT_OK, projectionGrant());
        }
        return main;
    }

    /** The main screen with both grants given and its start button pressed. */
    public static MainActivity pressStart() throws Exception {
        MainActivity main = mainScreen(true);
        main.findViewById(R.id.button_start).performClick();
        return main;
    }

    /** The user pressing one of a dialog's buttons. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as a following dialog, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android starting the service that the main screen asked for. */
    public static FanyiService startService(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedService();
        // The service is created, then started with flags 0 and start id 1; tests send later
        // commands with id 2.
        return Robolectric.buildService(FanyiService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds, for background work to come back. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling plus a 20 ms sleep, about 6 s in all. A timeout is not
        // reported here, only by the caller's next assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs what the background work posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time passing on the main thread: what is due by then runs. */
    public static void idle(long ms) {
        // The looper clock moves forward by ms, and tasks due by then run; 0 runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger on the screen, at raw screen coordinates. */
    public static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The texts a view tree shows, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Walks the tree depth first and skips TextViews with empty text. Buttons are TextViews,
        // so their labels count.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
