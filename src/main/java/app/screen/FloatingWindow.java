/*
 * Shows one view as a draggable overlay window through WindowManager. Position and size live in
 * layoutParams, and each change is pushed with updateViewLayout once a view is attached. attach or
 * showAt must run before moveTo or getBounds, because those methods use the view without a null
 * check. onTouch drags the window from raw touch coordinates, keeps it inside the real screen
 * size, and on release reports whether the gesture moved far enough to count as a drag.
 */
package app.screen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FloatingWindow {
    /**
     * The application context is used, so the window manager does not hold on to an activity.
     */
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View view;
    public int screenWidth;
    public int screenHeight;

    // Record the touch point down coord and last move coord
    public int downX;
    public int downY;
    public int lastX;
    public int lastY;

    public FloatingWindow(Context ctx) {
        windowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The window never takes key focus, and touches outside it go to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes system bars, so the limits used when dragging are the full
        // physical display.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public void addFlags(int flag) {
        layoutParams.flags |= flag;
        updateLayout();
    }

    /**
     * Coordinates are layoutParams offsets from the top-left corner set by gravity; the size is
     * 0x0 until the view has been laid out.
     */
    public Rect getBounds() {

        final int x = layoutParams.x;
        final int y = layoutParams.y;
        final int right = x + view.getWidth();
        final int bottom = y + view.getHeight();
        return new Rect(x, y, right, bottom);
    }

    /**
     * Attaching a different view removes the old one first; attaching the same view again only
     * pushes the current layoutParams.
     */
    public void attach(View view) {
        if (this.view != null && this.view != view) {
            remove();
        }
        if (this.view == null) {
            this.view = view;
            windowManager.addView(view, layoutParams);
        }
        windowManager.updateViewLayout(this.view, layoutParams);
    }

    public boolean isShowing() {
        return view != null;
    }

    public void remove() {
        if (view != null) {
            windowManager.removeView(view);
        }
        view = null;
    }

    public void setSize(int width, int height) {
        layoutParams.width = width;
        layoutParams.height = height;
        updateLayout();
    }

    /**
     * The window does not change until the next updateLayout, setSize or move.
     */
    public void resetSize() {
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public void updateLayout() {
        if (view != null) {
            windowManager.updateViewLayout(view, layoutParams);
        }
    }

    public void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(view, layoutParams);
    }

    public void showAt(int x, int y, View view) {
        // The position is set before attach, so the window is added at (x, y) and does not jump
        // after it appears.
        layoutParams.x = x;
        layoutParams.y = y;
        attach(view);
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The screen size is read again on each press, so a rotation since construction is
                // reflected in the drag limits.
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;

                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int movedX = (int) event.getRawX() - lastX;
                int movedY = (int) event.getRawY() - lastY;
                int newX = layoutParams.x + movedX;
                int newY = layoutParams.y + movedY;
                // Clamping keeps the whole view on screen; e.g. a screen 1080 wide with a view 200
                // wide turns newX 950 into 880.
                if (newX < 0) {
                    newX = 0;
                } else if (newX + view.getWidth() > screenWidth) {
                    newX = screenWidth - view.getWidth();
                }
                if (newY < 0) {
                    newY = 0;
                } else if (newY + view.getHeight() > screenHeight) {
                    newY = screenHeight - view.getHeight();
                }
                moveTo(newX, newY);
                break;
            case MotionEvent.ACTION_UP:
                // The distance is measured from the press to the last MOVE, not to the release
                // point; e.g. down (100,100) and last move (105,112) give 12, so true is returned
                // as a drag, while 10 or less returns false.
                final int max = Math.max(Math.abs(lastX - downX), Math.abs(lastY - downY));
                return max > 10;
            default:
                return true;
        }
        lastX = (int) event.getRawX();
        lastY = (int) event.getRawY();
        return true;
    }
}
