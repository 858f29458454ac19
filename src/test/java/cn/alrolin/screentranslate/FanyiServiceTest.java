/*
 * Tests the floating translation service as it is started from the main screen. Each test presses
 * Start with both grants given, builds FanyiService from the queued intent, and drives its overlay
 * windows with synthetic touches. The main looper is paused, so Host.idle decides when posted
 * layouts and timed work run; that is why tap idles between touch-down and lift. Host.freshProcess
 * clears statics but not preferences, which is how the guide and hint flags are seen to persist
 * into a new service.
 */
package cn.alrolin.screentranslate;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.screen.ScreenCapture;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** FanyiService from the main screen's start button, driven by touches on its own windows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LatestImageReaderShadow.class)
public class FanyiServiceTest {
    /**
     * Together these flags keep the selection window from taking touches. shut() returns 0 in
     * translate mode and SHUT outside it.
     */
    static final int SHUT = FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        // A null dir starts no server, and the HTTP proxy points at loopback port 1 rather than at
        // a started server.
        Host.server(null, 0, "", "");
    }

    static FanyiService start() throws Exception {
        FanyiService s = Host.startService(Host.pressStart());
        // idle(0) runs work that is already due, such as layouts posted while the service was
        // created, so window sizes are known.
        Host.idle(0);
        return s;
    }

    /** A tap lasts a frame or so: the layout the touch-down asked for happens before the lift. */
    static void tap(View v, int x, int y) {
        Host.touch(v, ACTION_DOWN, x, y);
        Host.idle(0);
        Host.touch(v, ACTION_UP, x, y);
    }

    static int shut(FanyiService s) {
        return s.selectionWindow.layoutParams.flags & SHUT;
    }

    static int icon(FanyiService s) {
        // The resource id the tray icon's drawable was built from, compared against R.drawable
        // ids.
        return shadowOf(s.trayIcon.getDrawable()).getCreatedFromResId();
    }

    static void noGuide() {
        // commit writes synchronously, so the service started next reads guide as false and skips
        // the guide.
        App.instance.preferences.edit().putBoolean("guide", false).commit();
    }

    /** The guide's window among those shown. */
    static View guide(FanyiService s) {
        // The shadow window manager lists every added view. The guide is the one holding
        // textView_guide, and null means it is gone.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(s.trayWindow.windowManager)).getViews()) {
            if (v.findViewById(R.id.textView_guide) != null) return v;
        }
        return null;
    }

    @Test
    public void startButtonStartsServiceWithCaptureTrayAndOverlay() throws Exception {
        MainActivity main = Host.pressStart();
        Intent intent = shadowOf(main).peekNextStartedService();
        assertEquals(FanyiService.class.getName(), intent.getComponent().getClassName());
        // The grant intent stored by the capture request is passed on as key_result, and the main
        // screen finishes.
        assertSame(App.instance.intent, intent.getParcelableExtra("key_result"));
        assertTrue(main.isFinishing());

        FanyiService s = Host.startService(main);
        ScreenCapture c = ScreenCapture.instance;
        VirtualDisplay display = c.virtualDisplay;
        assertSame(c, s.capture);
        assertTrue(c.isReady && display != null);
        assertTrue(s.selectionWindow.isShowing() && s.trayWindow.isShowing());
        assertEquals(50, s.trayWindow.layoutParams.x);
        assertEquals(50, s.trayWindow.layoutParams.y);

        // A second start command with the same intent must reuse the existing capture and its
        // virtual display rather than build new ones.
        s.onStartCommand(intent, 0, 2);
        assertSame(c, ScreenCapture.instance);
        assertSame(display, c.virtualDisplay);
    }

    @Test
    public void trayDragStaysOnScreenAndTapTogglesTranslateMode() throws Exception {
        noGuide();
        FanyiService s = start();
        View hint = s.trayView.findViewById(R.id.textView_startguide);
        var p = s.trayWindow.layoutParams;
        // A down at (60, 60) followed by a move to (80, 90) is a shift of (20, 30), which takes
        // the tray from (50, 50) to (70, 80).
        Host.touch(s.trayIcon, ACTION_DOWN, 60, 60);
        Host.touch(s.trayIcon, ACTION_MOVE, 80, 90);
        assertEquals(70, p.x);
        assertEquals(80, p.y);
        // Far moves clamp: the tray's right and bottom edges stop at the display's edges, and a
        // far negative move stops at 0.
        Host.touch(s.trayIcon, ACTION_MOVE, 5000, 5000);
        assertEquals(s.displayMetrics.widthPixels - s.trayView.getWidth(), p.x);
        assertEquals(s.displayMetrics.heightPixels - s.trayView.getHeight(), p.y);
        Host.touch(s.trayIcon, ACTION_MOVE, -5000, -5000);
        Host.touch(s.trayIcon, ACTION_UP, -5000, -5000);
        assertEquals(0, p.x);
        assertEquals(0, p.y);
        // A drag never toggles the mode, and the start hint stays visible.
        assertFalse(s.translateMode);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // A tap without movement enters translate mode: the icon becomes the stop icon, the flags
        // clear so the selection window takes touches, the hint hides and its clicked flag is
        // stored.
        tap(s.trayIcon, 10, 10);
        assertTrue(s.translateMode);
        assertEquals(R.drawable.ic_stop, icon(s));
        assertEquals(0, shut(s));
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(App.instance.preferences.getBoolean("start_guid_clicked", false));

        tap(s.trayIcon, 10, 10);
        assertFalse(s.translateMode);
        assertEquals(R.drawable.ic_translate, icon(s));
        assertEquals(SHUT, shut(s));

        // Preferences survive freshProcess, so a new service starts with the hint already hidden.
        Host.freshProcess();
        assertEquals(View.GONE, start().trayView.findViewById(R.id.textView_startguide).getVisibility());
    }

    @Test
    public void guideShowsFourMessagesAndHoldsBackTranslateMode() throws Exception {
        // Without noGuide, the guide window opens with its first message.
        FanyiService s = start();
        TextView text = guide(s).findViewById(R.id.textView_guide);
        assertEquals("点击图标『译』开始翻译模式", text.getText().toString());
        // While the guide is active, a tap only shows a toast and leaves the mode and icon
        // unchanged.
        tap(s.trayIcon, 10, 10);
        assertEquals("请先完成下面的引导", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_translate, icon(s));
        assertFalse(s.translateMode);

        View next = guide(s).findViewById(R.id.imageView_next);
        next.performClick();
        assertEquals("点击文字或划区域均可实现翻译", text.getText().toString());
        // The second and third clicks pass the third message unchecked. The fourth message stays
        // open until the fourth click removes the guide.
        next.performClick();
        next.performClick();
        assertEquals("将图标『译』拖动到退出按钮上面可以退出翻译", text.getText().toString());
        assertNotNull(guide(s));
        next.performClick();
        assertNull(guide(s));

        tap(s.trayIcon, 10, 10);
        assertTrue(s.translateMode);
        assertEquals(R.drawable.ic_stop, icon(s));

        Host.freshProcess();
        // Finishing the guide is remembered across a new process: the new service has guideActive
        // false and no guide window.
        FanyiService again = start();
        assertFalse(again.guideActive);
        assertNull(guide(again));
    }

    /** The service's clock is the looper's, so only the test's idling parts the taps. */
    @Test
    @Config(instrumentedPackages = "cn.alrolin.screentranslate")
    public void doubleTapOnOverlayLeavesTranslateMode() throws Exception {
        // Instrumenting the app's package lets Robolectric's controlled clock answer time calls in
        // the service, so only Host.idle moves time between touches.
        noGuide();
        FanyiService s = start();
        tap(s.trayIcon, 10, 10);
        // A drag from (20, 20) to (120, 80), with a frame between, marks a box, and the lift shows
        // the result window.
        Host.touch(s.selectionImage, ACTION_DOWN, 20, 20);
        Host.touch(s.selectionImage, ACTION_MOVE, 120, 80);
        Host.idle(0);
        Host.touch(s.selectionImage, ACTION_UP, 120, 80);
        assertTrue(s.resultWindow.isShowing());
        // 300 ms of looper time keeps the drag's lift apart from the taps that follow.
        Host.idle(300);
        tap(s.selectionImage, 50, 50);
        // A second touch-down with no time passed since the tap counts as a double tap and leaves
        // translate mode at once.
        Host.touch(s.selectionImage, ACTION_DOWN, 50, 50);
        assertFalse(s.translateMode);
        assertEquals(R.drawable.ic_translate, icon(s));
        assertEquals(SHUT, shut(s));
        // The result window is hidden after a further 300 ms.
        Host.idle(300);
        assertFalse(s.resultWindow.isShowing());
    }

    @Test
    public void dragOntoExitTearsDownAndANewStartSetsUpAgain() throws Exception {
        noGuide();
        FanyiService s = start();
        tap(s.trayIcon, 10, 10);
        ScreenCapture c = s.capture;
        ImageReader reader = c.imageReader;
        VirtualDisplay display = c.virtualDisplay;
        Host.touch(s.trayIcon, ACTION_DOWN, 60, 60);
        // Idling lets the exit window be laid out before its bounds are read.
        Host.idle(0);
        Rect exit = s.exitWindow.getBounds();
        // Dropping the tray 10 px inside the exit window's top-left corner tears everything down:
        // the windows, the projection, the reader surface and the virtual display.
        Host.touch(s.trayIcon, ACTION_MOVE, exit.left + 10, exit.top + 10);
        Host.touch(s.trayIcon, ACTION_UP, exit.left + 10, exit.top + 10);
        assertFalse(s.translateMode);
        assertFalse(s.selectionWindow.isShowing() || s.trayWindow.isShowing() || s.exitWindow.isShowing());
        assertEquals(SHUT, shut(s));
        assertNull(c.mediaProjection);
        assertFalse(c.isReady);
        assertFalse(reader.getSurface().isValid());
        assertFalse(display.getDisplay().isValid());

        // A new start command with a fresh grant reuses the same ScreenCapture but gives it a new
        // projection and a new virtual display.
        s.onStartCommand(shadowOf(Host.pressStart()).getNextStartedService(), 0, 2);
        assertSame(c, ScreenCapture.instance);
        assertTrue(c.isReady && c.mediaProjection != null);
        assertNotSame(display, c.virtualDisplay);
        assertTrue(s.selectionWindow.isShowing() && s.trayWindow.isShowing());
        Host.drawScreen(c, canvas -> canvas.drawColor(Color.RED));
        // The rebuilt pipeline delivers frames: red drawn on the reader comes back at pixel (1,
        // 1).
        assertEquals(Color.RED, c.captureBitmap(1000).getPixel(1, 1));
    }

    @Test
    public void captureBitmapReturnsTheScreenAndRebuildsOnRotation() throws Exception {
        ScreenCapture c = start().capture;
        // The portrait screen is 320 by 470, white everywhere except a blue rectangle from (10,
        // 20) to (30, 40).
        Host.drawScreen(c, canvas -> {
            canvas.drawColor(Color.WHITE);
            canvas.clipRect(10, 20, 30, 40);
            canvas.drawColor(Color.BLUE);
        });
        Bitmap b = c.captureBitmap(1000);
        assertEquals(470, b.getHeight());
        assertEquals(Color.BLUE, b.getPixel(15, 25));
        assertEquals(Color.WHITE, b.getPixel(319, 469));

        // After switching to landscape, the red frame goes into the portrait reader. captureBitmap
        // then rebuilds the reader at 470 by 320 and releases the old surface.
        RuntimeEnvironment.setQualifiers("+land");
        Host.drawScreen(c, canvas -> canvas.drawColor(Color.RED));
        ImageReader portrait = c.imageReader;
        b = c.captureBitmap(1000);
        assertFalse(portrait.getSurface().isValid());
        assertEquals(470, c.imageReader.getWidth());
        assertEquals(320, c.imageReader.getHeight());
        assertEquals(320, b.getHeight());

        // rotated back, and the time runs out as the stale frame is dropped
        RuntimeEnvironment.setQualifiers("+port");
        Host.drawScreen(c, canvas -> canvas.drawColor(Color.RED));
        // With a limit of 2, the rebuild back to portrait may run out of time, so either null or a
        // bitmap 470 high is accepted.
        b = c.captureBitmap(2);
        assertTrue(b == null || b.getHeight() == 470);
    }

    /** Fingers at raw (x, y) pairs, pointer i at index i. */
    static void fingers(View v, int action, int... xy) {
        // xy holds x, y pairs, so the pointer count is half its length, and an odd trailing value
        // is ignored.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are
        // all 0, and x and y precision are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A second finger moves the box by its own moves, also after a gesture whose first finger lifted first. */
    @Test
    @Config(instrumentedPackages = "cn.alrolin.screentranslate")
    public void secondFingerMovesTheBox() throws Exception {
        noGuide();
        FanyiService s = start();
        for (int i = 0; i < 2; i++) {
            // 300 ms of looper time between rounds keeps their touch-downs apart in time.
            Host.idle(300);
            fingers(s.selectionImage, ACTION_DOWN, 50, 50);
            // A pointer-down with index 1 shifted into the action: the second finger lands while
            // the first stays down.
            fingers(s.selectionImage, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 50, 50, 200 + 100 * i, 200);
            // On each axis the first finger moves 100 px and the second 10 px. Only the second
            // finger's move counts, which puts the box at 60, 60 in both rounds.
            fingers(s.selectionImage, ACTION_MOVE, 150, 150, 210 + 100 * i, 210);
            assertEquals(60, s.selectionWindow.layoutParams.x);
            assertEquals(60, s.selectionWindow.layoutParams.y);
            // The pointer-up carries index 0, so the first finger lifts first and the second ends
            // the gesture alone. The second round checks that moves still work after that.
            fingers(s.selectionImage, ACTION_POINTER_UP, 150, 150, 210 + 100 * i, 210);
            fingers(s.selectionImage, ACTION_UP, 210 + 100 * i, 210);
        }
    }
}
