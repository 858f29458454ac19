/*
 * Keeps one process-wide manager that owns the shared Paddle engine and a background worker
 * thread, and runs each recognition request on that thread while the caller blocks. getInstance
 * must come first: it creates the engine if needed, applies current settings through
 * reloadIfChanged and starts the worker. Worker.process then hands over a bitmap and waits for the
 * OcrResult.
 */
package app.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class OcrManager {

    public OcrEngine engine;
    public Worker worker;
    public static OcrManager instance;

    /**
     * Builds the manager on the first call only; later calls return it without re-reading
     * settings, so later preference changes are not applied here.
     */
    public static OcrManager getInstance(Context context) {
        if (instance == null) {
            instance = new OcrManager();
            if (PaddleOcrEngine.sharedInstance == null) {
                PaddleOcrEngine.sharedInstance = new PaddleOcrEngine();
            }
            ((PaddleOcrEngine) PaddleOcrEngine.sharedInstance).reloadIfChanged(context);
            instance.engine = PaddleOcrEngine.sharedInstance;
            instance.worker = instance.new Worker();
        }
        return instance;
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect textRect) {
        // Only width and height are checked against the bitmap, so left and top must also keep the
        // rect inside or createBitmap throws; an empty or oversized rect gives null.
        if (textRect.width() <= bitmap.getWidth() && textRect.height() <= bitmap.getHeight() && textRect.width() > 0 && textRect.height() > 0)
            return Bitmap.createBitmap(bitmap, textRect.left, textRect.top, textRect.width(), textRect.height());
        return null;
    }

    public class Worker implements Runnable {
        public Bitmap pendingBitmap;
        public Point pendingSize;
        public Object lock = new Object();
        public OcrResult result;
        public int requestCount = 0;
        public Thread thread;

        public Worker() {
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            while (true) {
                synchronized (this) {
                    while (pendingBitmap == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Recognition runs while the worker monitor is held, so a new process call
                    // blocks in its first synchronized block until this one finishes.
                    result = ((PaddleOcrEngine) OcrManager.this.engine).recognize(pendingBitmap, pendingSize);
                    pendingBitmap = null;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }

        /**
         * Publishes the request under the worker monitor, wakes run, then waits on lock until run
         * has stored a non-null result.
         */
        public OcrResult process(Bitmap bitmap, Point size) {
            synchronized (this) {
                result = null;
                pendingBitmap = bitmap;
                pendingSize = size;
                requestCount++;
                notify();
            }
            synchronized (lock) {
                while (result == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        }
    }
}
