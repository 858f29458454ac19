package cn.alrolin.screentranslate;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import app.ocr.OcrManager;
import app.ocr.PaddleOcrEngine;
import app.server.StandInServer;

import io.reactivex.internal.operators.observable.ObservableCreate;
import io.reactivex.plugins.RxJavaPlugins;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 7, 8 of the floating translator: region and tap translate, the result window, its languages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LatestImageReaderShadow.class, qualifiers = "w480dp-h800dp", instrumentedPackages = "cn.alrolin.screentranslate")
public class TranslateFlowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StandInServer server;
    FanyiService s;

    @Before
    public void start() throws Exception {
        Host.freshProcess();
        server = Host.server(tmp.getRoot(), 1, "", "");
        // Written before the start button is pressed, so the service starts with the guide flag
        // already false.
        App.instance.preferences.edit().putBoolean("guide", false).commit();
        s = Host.startService(Host.pressStart());
        Host.idle(1000); // the clock past the double-tap window
        // A single tap on the tray icon; every test touches the overlay from the state it leaves.
        Host.touch(s.trayIcon, ACTION_DOWN, 60, 60);
        Host.touch(s.trayIcon, ACTION_UP, 60, 60);
    }

    @After
    public void stop() {
        server.stop();
        // Removes the assembly hook that resultWindowCopiesSyncsEditsClosesAndDrags installs, so
        // it counts nothing in later tests run in the same JVM.
        RxJavaPlugins.reset();
    }

    /** One frame (each capture takes one) of the screen: black lines of text on white, baselines 100, 300, ... */
    void screen(String... lines) {
        // At text size 56 the first line's glyphs rise to about y 60 above baseline 100. A drag
        // from y 40 to 130 therefore frames it, and a tap at y 280 lands on the second line.
        Paint p = new Paint();
        p.setTextSize(56);
        // Tests queue one frame per capture: two before a drag and release, one before a sync.
        Host.drawScreen(s.capture, c -> {
            c.drawColor(Color.WHITE);
            for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 20, 100 + 200 * i, p);
        });
    }

    /**
     * Leaves the finger down at (x1, y1); the caller sends the UP itself, so the zoom window can
     * be checked while the drag is still live.
     */
    void drag(int x0, int y0, int x1, int y1) {
        Host.touch(s.selectionImage, ACTION_DOWN, x0, y0);
        Host.idle(50);
        Host.touch(s.selectionImage, ACTION_MOVE, x1, y1);
        Host.idle(50); // laid out: the next MOVE crops the grown selection
        Host.touch(s.selectionImage, ACTION_MOVE, x1, y1);
        Host.idle(50);
    }

    String src() {
        return s.sourceEdit.getText().toString();
    }

    void translated(String want) throws Exception {
        Host.until(() -> want.contentEquals(s.translatedText.getText()));
        assertEquals(want, s.translatedText.getText().toString());
    }

    /**
     * Opens the language popup by clicking v and checks that it lists exactly the three
     * FanyiService.LANGUAGES names. It then fires the menu's listener for the item titled name; a
     * name not in the menu clicks nothing and fails nothing.
     */
    void pick(View v, String name) {
        v.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = popup.getMenu();
        String names = "";
        for (int i = 0; i < m.size(); i++) names += m.getItem(i).getTitle();
        assertEquals(3, m.size());
        for (String n : FanyiService.LANGUAGES.values()) assertTrue(names.contains(n));
        for (int i = 0; i < m.size(); i++) {
            // The item goes through the listener the shadow stored, not through a click on the
            // menu's view.
            if (name.contentEquals(m.getItem(i).getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
        }
    }

    @Test
    public void dragReadsAndTranslatesTheRegion() throws Exception {
        screen("HELLO", "WORLD");
        screen("HELLO", "WORLD");
        drag(10, 40, 300, 130);
        assertNotNull(s.selectionImage.getDrawable());
        assertTrue(s.cropWindow.isShowing());
        // 800 is the screen height the qualifiers give and 90 the crop height, so the zoom window
        // sits flush with the bottom, clear of a selection near the top.
        assertEquals(800 - 90, s.cropWindow.layoutParams.y);
        Bitmap zoom = ((BitmapDrawable) s.cropImage.getDrawable()).getBitmap();
        // The zoom is the selection at full size: 300 − 10 wide and 130 − 40 high.
        assertEquals(290, zoom.getWidth());
        assertEquals(90, zoom.getHeight());
        int dark = 0;
        // Pixels with red below 100 are text ink on the white frame; more than 500 of them shows
        // the crop holds glyphs and not just background.
        for (int x = 0; x < 290; x++) for (int y = 0; y < 90; y++) if (Color.red(zoom.getPixel(x, y)) < 100) dark++;
        assertTrue(dark > 500);
        Host.touch(s.selectionImage, ACTION_UP, 300, 130);
        assertFalse(s.cropWindow.isShowing());
        assertEquals("HELLO", src());
        // Right after the UP only the translating hint shows; the answer arrives once idling lets
        // the request finish.
        assertEquals(s.getString(R.string.translating), s.translatedText.getHint());
        Host.idle(500);
        translated("[zh] HELLO");

        Host.idle(300);
        // Two blank frames, so the second drag reads nothing and the source box falls back to
        // empty text with the no-string hint.
        screen();
        screen();
        drag(10, 500, 300, 600);
        Host.touch(s.selectionImage, ACTION_UP, 300, 600);
        assertEquals("", src());
        assertEquals(s.getString(R.string.no_string_detected), s.sourceEdit.getHint());
    }

    @Test
    public void tapReadsTheLineUnderTheFinger() throws Exception {
        screen("HELLO", "WORLD");
        screen("HELLO", "WORLD");
        Host.touch(s.selectionImage, ACTION_DOWN, 60, 280);
        Host.idle(50);
        Host.touch(s.selectionImage, ACTION_UP, 60, 280);
        // Nothing has been read 240 ms after the UP, and the line is there 10 ms later, which pins
        // the tap's delay between the two.
        Host.idle(240);
        assertEquals("", src());
        Host.idle(10);
        assertEquals("WORLD", src());
        WindowManager.LayoutParams box = s.selectionWindow.layoutParams;
        // The selection box snaps to the WORLD line: the text starts at x 20 and its glyphs top
        // out below baseline 300, hence x between 15 and 30, y between 250 and 265, and a box 30
        // to 50 high.
        assertTrue(box.x > 15 && box.x < 30 && box.y > 250 && box.y < 265 && box.height > 30 && box.height < 50);
        assertNotNull(s.selectionImage.getDrawable());
        Host.idle(500);
        // The tap's highlight image is cleared again within 500 ms.
        assertNull(s.selectionImage.getDrawable());
        translated("[zh] WORLD");
    }

    @Test
    public void resultWindowCopiesSyncsEditsClosesAndDrags() throws Exception {
        screen("HELLO");
        screen("HELLO");
        drag(10, 40, 300, 130);
        Host.touch(s.selectionImage, ACTION_UP, 300, 130);
        Host.idle(500);
        translated("[zh] HELLO");
        ClipboardManager clip = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        s.copyButton.performClick();
        // Copy puts the source text, not the translation, on the clipboard.
        assertEquals("HELLO", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(s.getString(R.string.copyed), ShadowToast.getTextOfLatestToast());

        screen("WORLD");
        s.syncButton.performClick();
        // Sync reads a new frame only after 500 ms: at 499 the old text stands, and at 500 it is
        // WORLD.
        Host.idle(499);
        assertEquals("HELLO", src());
        Host.idle(1);
        assertEquals("WORLD", src());
        Host.idle(500);
        translated("[zh] WORLD");

        int[] n = {0};
        // Counts every ObservableCreate assembled from here on; the two edits below must lead to
        // exactly one.
        RxJavaPlugins.setOnObservableAssembly(o -> {
            if (o instanceof ObservableCreate) n[0]++;
            return o;
        });
        s.sourceEdit.setText("GOOD");
        Host.idle(300);
        // The second edit comes 300 ms after the first and restarts the wait. At 799 ms after the
        // first edit, and 499 after the second, nothing has been created. One creation follows,
        // for GOOD DAY only.
        s.sourceEdit.setText("GOOD DAY");
        Host.idle(499);
        assertEquals(0, n[0]);
        Host.idle(1000);
        assertEquals(1, n[0]);
        translated("[zh] GOOD DAY");

        // With an empty source, copy does nothing: no toast, and the clipboard keeps HELLO from
        // the first copy.
        s.sourceEdit.setText("");
        int toasts = ShadowToast.shownToastCount();
        s.copyButton.performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("HELLO", clip.getPrimaryClip().getItemAt(0).getText().toString());

        Host.touch(s.resultView, ACTION_DOWN, 3, 3);
        Host.touch(s.resultView, ACTION_MOVE, 53, 83);
        Host.touch(s.resultView, ACTION_UP, 53, 83);
        // (50, 80) is the finger's travel from (3, 3) to (53, 83).
        assertEquals(50, s.resultWindow.layoutParams.x);
        assertEquals(80, s.resultWindow.layoutParams.y);
        assertTrue(s.resultWindow.isShowing());
        s.closeButton.performClick();
        assertFalse(s.resultWindow.isShowing());
    }

    @Test
    public void languagesSwitchTheReadingModel() throws Exception {
        PaddleOcrEngine engine = (PaddleOcrEngine) OcrManager.instance.engine;
        assertEquals(PaddleOcrEngine.recModelFiles.get("en"), engine.recModelPath);
        // Picking a source language swaps the OCR engine's recognition model and label files to
        // match, and App stores the choice.
        pick(s.srcLangView, "日语");
        assertEquals("jp", s.srcLang);
        assertEquals("jp", App.getSourceLanguage());
        assertEquals(PaddleOcrEngine.recModelFiles.get("jp"), engine.recModelPath);
        assertEquals(PaddleOcrEngine.labelFiles.get("jp"), engine.labelPath);
        screen("HELLO");
        screen("HELLO");
        drag(10, 40, 300, 130);
        Host.touch(s.selectionImage, ACTION_UP, 300, 130);
        // With the jp model, HELLO is no longer read back; the test asserts only that it is
        // absent.
        assertFalse(src().contains("HELLO"));

        // Switch swaps the pair: source jp and target zh become source zh and target jp, and the
        // OCR model follows the new source.
        s.switchButton.performClick();
        assertEquals("zh", s.srcLang);
        assertEquals("jp", s.targetLang);
        assertEquals("中文", s.srcLangView.getText().toString());
        assertEquals("日语", s.targetLangView.getText().toString());
        assertEquals("jp", App.getTargetLanguage());
        assertEquals(PaddleOcrEngine.recModelFiles.get("zh"), engine.recModelPath);
        pick(s.targetLangView, "英语");
        // Once the target is en, switching makes en the source again and restores the en labels.
        s.switchButton.performClick();
        assertEquals("en", App.getSourceLanguage());
        assertEquals("zh", App.getTargetLanguage());
        assertEquals(PaddleOcrEngine.labelFiles.get("en"), engine.labelPath);
        screen("HELLO");
        // One frame is enough for a sync; with the en model back, HELLO reads again.
        s.syncButton.performClick();
        Host.idle(500);
        assertEquals("HELLO", src());
    }
}
