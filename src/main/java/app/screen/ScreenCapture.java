/*
 * Mirrors the screen into an ImageReader through MediaProjection and turns frames into Bitmaps.
 * setUpVirtualDisplay must run before captureBitmap, since it creates the reader, the virtual
 * display and the projection, which it gets once from the stored permission result. captureBitmap
 * polls the reader until a frame arrives whose orientation matches the display, and rebuilds the
 * reader and display on a format error or an orientation mismatch. The switch to RGB_888 made on a
 * format error stays in pixelFormat, so every later rebuild uses it.
 */
package app.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.util.Utils;

import java.nio.ByteBuffer;

public class ScreenCapture {
    public static ScreenCapture instance;
    public MediaProjectionManager projectionManager;
    public Intent resultData;

    /**
     * Both branches of setUpVirtualDisplay leave screenWidth equal to windowWidth and screenHeight
     * equal to windowHeight, so both scales come out 1.0; e.g. a 1080x2400 display gives 1080x2400
     * and 1.0, 1.0.
     */
    public int windowWidth = 0;
    public int windowHeight = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int dpi = 0;
    public float widthScale = 0;
    public float heightScale = 0;

    public ImageReader imageReader = null;
    public MediaProjection mediaProjection = null;
    public VirtualDisplay virtualDisplay = null;
    public boolean isReady;
    // ImageReader pixel format
    public int pixelFormat = PixelFormat.RGBA_8888;

    /**
     * resultData must be the data returned when the user granted screen capture; the Handler
     * created here needs a Looper on the calling thread.
     */
    public ScreenCapture(Context context, Intent resultData) {
        this.context = context;
        this.resultData = resultData;
        new Handler();
    }

    public Context context;

    /**
     * timeOut is in milliseconds; the method sleeps 200 ms between empty polls, so a 1000 ms
     * timeout gives about five tries, and it returns null if no matching frame arrives in time.
     */
    public Bitmap captureBitmap(int timeOut) throws InterruptedException {
        Image image = null;

        long begin = System.currentTimeMillis();
        while (System.currentTimeMillis() - begin < timeOut) {
            try {
                // acquireLatestImage returns the newest frame and drops older ones, or null when
                // none is ready.
                image = imageReader.acquireLatestImage();
            } catch (UnsupportedOperationException e) {
                Utils.log("Yp-Log", "UnsupportedOperationException recreate virtualdisplay....");
                pixelFormat = PixelFormat.RGB_888;
                virtualDisplay.release();
                imageReader.close();
                setUpVirtualDisplay();
            }
            if (image == null) {
                Utils.log("Yp-Log", "captureRawScreen sleeping.....");
                Thread.sleep(200);
            } else {
                final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                final int widthPixels = metrics.widthPixels;
                final int heightPixels = metrics.heightPixels;
                // Compares whether the display and the frame are each wider than tall; e.g. a
                // 2400x1080 display with a 1080x2400 frame means the reader was sized before a
                // rotation.
                if ((widthPixels > heightPixels) == (image.getWidth() > image.getHeight())) {
                    // orientation matches
                    break;
                } else {
                    //Image and screen orientation do not match, recreate the virtual display
                    Utils.log("Yp-Log","recreate virtualdisplay....");
                    image.close();
                    image = null;
                    virtualDisplay.release();
                    imageReader.close();
                    setUpVirtualDisplay();
                }
            }
        }

        if (image == null)
            return null;

        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        final int pixelStride = planes[0].getPixelStride();
        final int rowStride = planes[0].getRowStride();
        // Rows can carry padding bytes; e.g. width 1080, pixelStride 4 and rowStride 4352 give 32
        // bytes, so the bitmap is 1088 wide, letting copyPixelsFromBuffer take each row's padding
        // as 8 extra columns that stay in the result.
        final int rowPadding = rowStride - pixelStride * image.getWidth();
        Bitmap bmp = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
        // A 4-byte stride means RGBA_8888, which matches the ARGB_8888 bitmap's memory layout, so
        // the buffer is copied as is.
        if (pixelStride != 3) {
            bmp.copyPixelsFromBuffer(buffer);
        } else {
            // RGB_888: three bytes a pixel, which copyPixelsFromBuffer can't read
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            for (int row = 0; row < image.getHeight(); row++) {
                for (int col = 0; col < image.getWidth(); col++) {
                    // Indexing by rowStride skips each row's padding, and the 0xff masks turn
                    // Java's signed bytes into channel values from 0 to 255.
                    int i = row * rowStride + col * pixelStride;
                    pixels[row * image.getWidth() + col] = Color.rgb(buffer.get(i) & 0xff, buffer.get(i + 1) & 0xff, buffer.get(i + 2) & 0xff);
                }
            }
            bmp.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        long end = System.currentTimeMillis();
        Utils.log("Yp-Log","capture mat use:" + (end - begin));
        // Closing the frame frees its slot; the reader holds at most 3 frames, and acquiring fails
        // once all are held.
        image.close();
        return bmp;
    }

    /**
     * Reads the real display size and density, creates a reader for up to 3 frames in pixelFormat,
     * and mirrors the display onto its surface; a rebuild replaces only the reader and the virtual
     * display and keeps the existing projection.
     */
    public final void setUpVirtualDisplay() {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        dpi = metrics.densityDpi;
        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;
        if (windowWidth > windowHeight) {
            // LAND Default
            screenWidth = Math.max(windowWidth, windowHeight);
            screenHeight = Math.min(windowWidth, windowHeight);
        } else {
            // port Default
            screenWidth = Math.min(windowWidth, windowHeight);
            screenHeight = Math.max(windowWidth, windowHeight);
        }
        // Calculate the ratio of the current target screen
        widthScale = 1.0f * windowWidth / screenWidth;
        heightScale = 1.0f * windowHeight / screenHeight;
        Utils.log( "Yp-Log","windowWidth:  " + windowWidth + " ScreenWidth:" + screenWidth + " xscale:" + widthScale);
        Utils.log("Yp-Log","windowHeight:  " + windowHeight + " mScreenHeight:" + screenHeight + " xscale:" + heightScale);
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, pixelFormat, 3);
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjection == null) {
            // The projection is taken only once from resultData and then reused by every rebuild.
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, resultData);
            // From Android 14 a projection needs a callback before it starts a capture.
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, new Handler());
        }
        Utils.log("Yp-Log","virtualDisplay:" + dpi);
        // AUTO_MIRROR makes the virtual display show the default display's content, and each frame
        // lands in the reader's surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth, screenHeight, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }
}
