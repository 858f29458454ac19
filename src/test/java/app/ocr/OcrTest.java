/*
 * Robolectric tests with native graphics that draw known text into a bitmap and run it through
 * OcrManager's worker and PaddleOcrEngine. Settings are written to the default shared preferences
 * before the engine is obtained or reloadIfChanged is called, so the engine reads them. The tests
 * check line text and order, box positions, selection of a tapped line, rejection of bad input
 * settings, switching languages, and how boxes are joined into lines.
 */
package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import app.ocr.predictor.OcrModel;
import app.ocr.predictor.TextBox;

import cn.alrolin.screentranslate.Host;
import cn.alrolin.screentranslate.R;

import com.baidu.paddle.lite.demo.ocr.OCRPredictorNative;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** OCR through OcrManager, PaddleOcrEngine and the Tesseract stand-in, on text drawn here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {
    /**
     * The two lines drawn on the page, from top to bottom.
     */
    static final String[] TEXT = {"Hello world", "Good morning"};
    final Context ctx = RuntimeEnvironment.getApplication();
    final Rect[] drawn = new Rect[2];

    @Before
    public void freshProcess() throws Exception {
        Host.freshProcess();
    }

    /** Two lines of large black text on white; drawn[i] is where line i's letters lie. */
    Bitmap page() {
        Bitmap b = Bitmap.createBitmap(640, 260, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(56);
        for (int i = 0; i < 2; i++) {
            drawn[i] = new Rect();
            p.getTextBounds(TEXT[i], 0, TEXT[i].length(), drawn[i]);
            drawn[i].offset(40, 90 + 110 * i);
            c.drawText(TEXT[i], 40, 90 + 110 * i, p);
        }
        return b;
    }

    /** The source-language choice as FanyiService's watcher stores it. */
    void set(String lang) {
        // An unknown language gives null from the maps, and put turns null into removing the key.
        put(R.string.REC_MODEL_KEY, PaddleOcrEngine.recModelFiles.get(lang));
        put(R.string.LABEL_PATH_KEY, PaddleOcrEngine.labelFiles.get(lang));
    }

    void put(int key, String value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        (value == null ? e.remove(ctx.getString(key)) : e.putString(ctx.getString(key), value)).commit();
    }

    @Test
    public void readsLinesInOrderAndTheTappedLine() {
        set("en");
        OcrManager ocr = OcrManager.getInstance(ctx);
        Bitmap page = page();
        // A null point reads the whole page.
        OcrResult all = ocr.worker.process(page, null);
        assertEquals(2, all.lines.size());
        for (int i = 0; i < 2; i++) {
            TextLine line = all.lines.get(i);
            assertEquals(TEXT[i], line.text);
            List<Point> q = line.points;
            // Corners 0 and 2 are the top-left and bottom-right, and each edge must lie within 8
            // px of the drawn bounds.
            Rect box = new Rect(q.get(0).x, q.get(0).y, q.get(2).x, q.get(2).y);
            assertTrue(box + " around " + drawn[i], Math.abs(box.left - drawn[i].left) < 8
                    && Math.abs(box.top - drawn[i].top) < 8 && Math.abs(box.right - drawn[i].right) < 8
                    && Math.abs(box.bottom - drawn[i].bottom) < 8);
        }
        // recognize may run the lines together with no newline (its first-commit joining)
        assertEquals(TEXT[0] + TEXT[1], all.text.replace("\n", ""));

        OcrResult tapped = ocr.worker.process(page, new Point(drawn[1].centerX(), drawn[1].centerY()));
        assertEquals(1, tapped.lines.size());
        assertEquals(TEXT[1], tapped.text);
    }

    @Test
    public void rejectedSettingsLeaveModelUnloadedAndLanguageSwitchReloads() {
        int[] keys = {R.string.INPUT_SHAPE_KEY, R.string.INPUT_COLOR_FORMAT_KEY, R.string.INPUT_MEAN_KEY, R.string.INPUT_STD_KEY};
        String[] bad = {"1,3", "RGB", "0.5,0.5", "0.2"};
        PaddleOcrEngine engine = null;
        // Each pass clears the previous bad key and sets the next one, so exactly one setting is
        // bad at a time: a two-entry shape, the RGB color format, a two-value mean and a one-value
        // std. Pass 4 sets none, and the model loads.
        for (int i = 0; i <= 4; i++) {
            if (i > 0) put(keys[i - 1], null);
            if (i < 4) put(keys[i], bad[i]);
            OcrManager ocr = OcrManager.getInstance(ctx);
            engine = (PaddleOcrEngine) ocr.engine;
            engine.reloadIfChanged(ctx);
            if (i == 4) break;
            // A rejected setting leaves the model unloaded with no native predictor, and
            // processing yields empty text instead of failing.
            assertFalse(bad[i], engine.predictor.loaded);
            assertNull(engine.predictor.nativePredictor);
            assertEquals("", ocr.worker.process(page(), null).text);
        }
        assertTrue(engine.predictor.loaded);
        // Without a call to set, the labels come from the default language's label file, which has
        // 3879 entries.
        assertEquals(3879, engine.predictor.labels.size());

        OCRPredictorNative zh = engine.predictor.nativePredictor;
        set("en");
        engine.reloadIfChanged(ctx);
        assertTrue(engine.predictor.loaded);
        // Switching to English releases the previous native predictor, whose pointer is then 0,
        // and loads the 94 English labels.
        assertEquals(0, zh.nativePointer);
        assertEquals(94, engine.predictor.labels.size());
        OcrResult r = OcrManager.getInstance(ctx).worker.process(page(), null);
        assertEquals(TEXT[0], r.lines.get(0).text);
        assertEquals(TEXT[1], r.lines.get(1).text);
    }

    @Test
    public void oneChannelModelReadsTheScaledImage() {
        // A one-channel shape is accepted when mean and std each hold a single value.
        put(R.string.INPUT_SHAPE_KEY, "1,1,960");
        put(R.string.INPUT_MEAN_KEY, "0.5");
        put(R.string.INPUT_STD_KEY, "0.5");
        PaddleOcrEngine engine = (PaddleOcrEngine) OcrManager.getInstance(ctx).engine;
        // The model loads while OcrManager builds the engine, and a blank image yields no text.
        assertTrue(engine.predictor.loaded);
        // 20x20 is scaled up to 32x32
        assertEquals("", engine.recognize(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), null).text);
    }

    /** Boxes (left, top) 30 high: a line breaks only where its box stands in from the leftmost by more than that. */
    @Test
    public void linesBreakWhereABoxStandsIn() {
        // A fresh OcrModel with three hand-made boxes means recognize only joins their text, with
        // neither a bitmap nor a native predictor.
        PaddleOcrEngine engine = new PaddleOcrEngine();
        engine.predictor = new OcrModel();
        int[][] at = {{40, 300}, {40, 350}, {100, 400}};
        for (int[] p : at) {
            TextBox box = new TextBox();
            box.points.addAll(Arrays.asList(new Point(p[0], p[1]), new Point(400, p[1]), new Point(400, p[1] + 30), new Point(p[0], p[1] + 30)));
            box.text = "" + p[1];
            engine.predictor.boxes.add(box);
        }
        // The boxes start at left 40, 40 and 100: the second shares the leftmost edge and joins
        // "300" directly, while the third stands in 60 px, more than its 30 px height, so a
        // newline comes before "400".
        assertEquals("300350\n400", engine.recognize(null, null).text);
    }
}
