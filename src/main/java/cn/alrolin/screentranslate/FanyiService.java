/*
 * Runs a floating screen-translation overlay: a draggable tray icon switches translate mode, which
 * makes a full-screen selection window take touches. Gestures on that window either drag out a
 * rectangle, with a zoomed preview cut from a screenshot taken at touch-down, or tap a single
 * point. Both paths capture the screen, run OCR, and put the text into a result window. An edit
 * there starts a debounced background translation. The shared main-looper handler, the
 * translateMode flag and the window flags have to stay in step, and onStartCommand must run before
 * any touch, because it creates the tray and sets capture.
 */
package cn.alrolin.screentranslate;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.translate.BaiduTranslateTask;
import app.translate.GuideClickListener;
import app.translate.ImageClearTask;
import app.translate.TranslateObserver;

import app.ocr.OcrManager;
import app.ocr.OcrResult;
import app.ocr.PaddleOcrEngine;
import app.ocr.TextLine;

import app.screen.FloatingWindow;
import app.screen.ScreenCapture;

import app.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class FanyiService extends Service {

    // normal member variables
    public boolean translateMode = false;
    /**
     * Real (full-screen) metrics of the default display. They are refreshed on touch-down events
     * and give the limits for the selection size, the preview position and clampRect.
     */
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public int counter = 0;
    public FloatingWindow trayWindow;
    public FloatingWindow resultWindow;
    public FloatingWindow selectionWindow;
    public View trayView;
    public View resultView;
    public TextView translatedText;
    public EditText sourceEdit;
    public ImageView trayIcon;
    public ImageView selectionImage;
    /**
     * Time in milliseconds of the last touch-down on the selection window. The next touch-down
     * compares against it to spot a double tap.
     */
    public long lastClickTime;
    public View syncButton;
    /**
     * Main-looper handler shared by the tap-OCR delay and the translation debounce.
     * removeCallbacksAndMessages(null) on it cancels every pending runnable of both kinds at once.
     */
    public Handler handler;

    /**
     * Set while a second finger is down. In that state ACTION_MOVE shifts the whole selection by
     * that finger's movement, while the first finger still sets its size.
     */
    public boolean secondPointerDown = false;

    /**
     * Pointer index of the finger that moves the selection. touchStart keeps that finger's last
     * raw position, so each move adds only the change since the previous event.
     */
    public int activePointerIndex;
    public Point touchStart;
    /**
     * While true, tapping the tray shows a toast instead of entering translate mode. It is set
     * here when the guide preference is on.
     */
    public boolean guideActive = false;
    public FloatingWindow cropWindow;
    public View cropView;
    public ImageView cropImage;
    public FloatingWindow exitWindow;
    public View exitView;
    public String srcLang;
    public String targetLang;
    public TextView srcLangView;
    public TextView targetLangView;
    public View copyButton;
    public View switchButton;
    public View closeButton;
    public ScreenCapture capture;
    /**
     * Screenshot taken at the latest touch-down. ACTION_MOVE crops it for the zoom preview and
     * stays null-checked because the capture runs in a later main-thread message.
     */
    public Bitmap screenshot;

    // 只调用一次用来做一次性初始化的方法
    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化displayMetrics
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);

        handler = new Handler(this.getMainLooper());

        // 创建拖拽退出的按钮
        exitWindow = new FloatingWindow(this);
        exitView = LayoutInflater.from(this).inflate(R.layout.view_exitview, null);
        exitWindow.resetSize();

        // 放大窗口
        cropWindow = new FloatingWindow(this);
        cropView = LayoutInflater.from(this).inflate(R.layout.view_cropview, null);
        cropImage = cropView.findViewById(R.id.imageView_crop);
        cropWindow.resetSize();

        // 创建选框
        selectionWindow = new FloatingWindow(this);
        selectionImage = new ImageView(this);

        // The guide is shown at x 100 and three quarters down the screen. Integer division comes
        // first, so a height of 2401 gives 2401/4 = 600, times 3 = 1800.
        boolean showGuide = App.instance.preferences.getBoolean("guide", true);
        if (showGuide) {
            guideActive = true;
            final FloatingWindow guidewin = new FloatingWindow(this);
            final View guideView = LayoutInflater.from(this).inflate(R.layout.view_guide, null);
            int x = 100;
            int y = displayMetrics.heightPixels / 4 * 3;
            guidewin.resetSize();
            guidewin.showAt(x, y, guideView);

            final String[] messages = {
                    "点击图标『译』开始翻译模式",
                    "点击文字或划区域均可实现翻译",
                    "双击屏幕或点击停止按钮可回到手机操作",
                    "将图标『译』拖动到退出按钮上面可以退出翻译" };

            final TextView textView = guideView.findViewById(R.id.textView_guide);
            final ImageView nextBtn = guideView.findViewById(R.id.imageView_next);
            nextBtn.setOnClickListener(new GuideClickListener(this, messages, guidewin, textView, nextBtn));
        }

        // 初始化选择框
        selectionImage.setImageResource(0);
        // The selection window starts at 1x1 px at the origin with no image, so it cannot be seen
        // until a gesture sets the outline drawable and resizes it.
        selectionWindow.setSize(1, 1);
        selectionWindow.showAt(0, 0, selectionImage);
        // FLAG_LAYOUT_IN_SCREEN places the window against the whole screen, so its layout x/y are
        // in the same space as the raw touch coordinates used below.
        selectionWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        selectionImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();

                // The masked action is needed for pointer events because getAction() also holds
                // the pointer index bits. The second switch below sees only single-finger DOWN,
                // MOVE and UP, whose index bits are zero.
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Utils.log("Yp-Log", "pointer down.....");
                        if (!secondPointerDown) {
                            activePointerIndex = event.getActionIndex();
                            touchStart = new Point();
                            touchStart.x = (int) event.getRawX(activePointerIndex);
                            touchStart.y = (int) event.getRawY(activePointerIndex);
                            secondPointerDown = true;
                        }

                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Only lifting the tracked finger ends the move mode. Lifting some other
                        // extra finger leaves it running.
                        if (event.getActionIndex() == activePointerIndex) {
                            secondPointerDown = false;
                        }

                        break;
                }

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new gesture starts with one finger down.
                        secondPointerDown = false;
                        long clickTime = System.currentTimeMillis();
                        // A second touch-down within 200 ms counts as a double tap. It cancels the
                        // pending handler work, restores the tray icon, makes the selection window
                        // not touchable again and leaves translate mode.
                        if (clickTime - lastClickTime <= 200) {
                            handler.removeCallbacksAndMessages(null);
                            trayIcon.setImageResource(R.drawable.ic_translate);
                            selectionWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                            selectionWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            resultWindow.remove();
                            translateMode = false;
                            return false;
                        }

                        lastClickTime = clickTime;

                        // reset selection rectangles
                        selectionImage.setImageResource(R.drawable.shape_rect);
                        selectionWindow.setSize(1, 1);
                        selectionWindow.moveTo(x, y);

                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        display.getRealMetrics(displayMetrics);

                        final Handler mainHandler = new Handler(FanyiService.this.getMainLooper());
                        // The screenshot is taken in a later main-thread message, not inside this
                        // touch event, so the first ACTION_MOVE events may still find screenshot
                        // null. On interruption the previous screenshot is left in place.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    screenshot = capture.captureBitmap(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // decide whether selection rectangle should be moved or resized
                        final int sx = selectionWindow.layoutParams.x;
                        final int sy = selectionWindow.layoutParams.y;
                        // The size is measured from the window's top-left to the finger and kept
                        // between 1 and the screen size. With sx = 100 and x = 350, w = 250; with
                        // x = 90, w would be -10 and becomes 1.
                        int w = x - sx;
                        if (w <= 1) w = 1;
                        int h = y - sy;
                        if (h <= 1) h = 1;
                        if (w > displayMetrics.widthPixels) w = displayMetrics.widthPixels;
                        if (h > displayMetrics.heightPixels) h = displayMetrics.heightPixels;

                        Utils.log("Yp-Log", "secondPressed:" + secondPointerDown);
                        int dx = 0;
                        int dy = 0;
                        if (secondPointerDown) {
                            // Guards getRawX(index) when the tracked pointer's index is no longer
                            // in range for this event.
                            if (event.getPointerCount() > activePointerIndex) {
                                Point to = new Point();
                                to.x = (int) event.getRawX(activePointerIndex);
                                to.y = (int) event.getRawY(activePointerIndex);
                                dx = to.x - touchStart.x;
                                dy = to.y - touchStart.y;
                                touchStart = to;
                            }
                        }
                        selectionWindow.setSize(w, h);
                        // For example, if the second finger goes from (500,800) to (520,790), dx =
                        // 20 and dy = -10, so the window shifts by that amount. touchStart then
                        // becomes (520,790), so the next move adds only further changes.
                        selectionWindow.moveTo(sx + dx, sy + dy);

                        if (screenshot != null) {
                            final Rect selection = selectionWindow.getBounds();
                            int pos = 0;
                            // When the selection starts in the top third of the screen, the
                            // preview goes to the bottom (pos = height minus the selection height)
                            // so it does not cover the selection. Otherwise it sits at y 0. With a
                            // height of 2400 and top 500 < 800, a 200 px selection puts it at
                            // 2200.
                            if (selection.top < displayMetrics.heightPixels / 3) {
                                pos = displayMetrics.heightPixels - selection.height();
                            }

                            // 限制在截图范围内
                            if (selection.left < 0) selection.left = 0;
                            if (selection.top <= 0) selection.top = 0;
                            if (selection.right > screenshot.getWidth()) {
                                selection.right = screenshot.getWidth();
                            }
                            if (selection.bottom > screenshot.getHeight()) {
                                selection.bottom = screenshot.getHeight();
                            }

                            Bitmap zoomed = OcrManager.cropBitmap(screenshot, selection);
                            cropImage.setImageBitmap(zoomed);
                            // The preview window is reused in place while its y still matches pos.
                            // Otherwise showAt moves it to the new spot.
                            if (cropWindow.isShowing() && cropWindow.layoutParams.y == pos) {
                                cropWindow.updateLayout();
                            } else {
                                cropWindow.showAt(0, pos, cropView);
                            }
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        selectionImage.setImageResource(0);
                        if (translateMode) {
                            final Rect selection = selectionWindow.getBounds();
                            // A rectangle wider or taller than 2 px is translated as a region. A
                            // plain tap leaves the 1x1 selection and goes to the point-OCR branch.
                            if (selection.width() > 2 || selection.height() > 2) {
                                translateRegion(FanyiService.this, selection);
                            } else {
                                // The 250 ms delay runs on the shared handler, so a double tap or
                                // an edit to sourceEdit inside that window cancels it.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Point location = new Point(selection.left, selection.top);

                                        if (!resultWindow.isShowing()) {
                                            resultWindow.attach(resultView);
                                        }
                                        final OcrManager ocr = OcrManager.getInstance(FanyiService.this);
                                        OcrResult result = null;
                                        try {
                                            Bitmap bitmap = capture.captureBitmap(1000);
                                            if (bitmap != null) {
                                                // Here OCR runs on the full screenshot with the tap
                                                // point as location, unlike translateRegion, which
                                                // crops first and passes null.
                                                result = ocr.worker.process(bitmap, location);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        translatedText.setText("");
                                        if (result == null) {
                                            sourceEdit.setText("");
                                            sourceEdit.setHint(R.string.no_string_detected);
                                        } else {
                                            // setText on sourceEdit fires its TextWatcher, which
                                            // starts the debounced translation.
                                            sourceEdit.setText(normalizeText(result.text));

                                            // The 9999/0 starting values let the first line's
                                            // corners replace them through min/max. Each line's
                                            // left and top come from point 0, right from point 1
                                            // and bottom from point 3.
                                            int left = 9999;
                                            int top = 9999;
                                            int right = 0;
                                            int bottom = 0;

                                            for (TextLine line : result.lines) {
                                                int l = line.points.get(0).x;
                                                int r = line.points.get(1).x;
                                                int t = line.points.get(0).y;
                                                int b = line.points.get(3).y;
                                                left = Math.min(left, l);
                                                right = Math.max(right, r);
                                                top = Math.min(top, t);
                                                bottom = Math.max(bottom, b);
                                            }

                                            Rect rect = new Rect(left, top, right, bottom);
                                            // The selection outline is then redrawn around the
                                            // union of all detected lines, so the user sees which
                                            // text was read.
                                            selectionWindow.setSize(rect.width(), rect.height());
                                            selectionWindow.moveTo(rect.left, rect.top);
                                            selectionImage.setImageResource(R.drawable.shape_rect);
                                            new Handler(Looper.myLooper()).postDelayed(new ImageClearTask(FanyiService.this), 500);

                                            translatedText.setHint(R.string.translating);
                                        }
                                    }
                                }, 250);
                            }
                        }
                        cropWindow.remove();
                        break;
                }

                return false;
            }
        });

        // 初始化结果窗口
        resultWindow = new FloatingWindow(this);
        // Assigning replaces all flags with FLAG_NOT_TOUCH_MODAL, so touches outside the result
        // window reach the windows beneath it.
        resultWindow.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        resultView = LayoutInflater.from(this).inflate(R.layout.view_detectresult, null);
        sourceEdit = resultView.findViewById(R.id.editTextText_src);
        translatedText = resultView.findViewById(R.id.textView_translated);
        closeButton = resultView.findViewById(R.id.imageView_close);
        copyButton = resultView.findViewById(R.id.imageView_copy);

        syncButton = resultView.findViewById(R.id.imageView_sync);
        srcLangView = resultView.findViewById(R.id.textView_src);
        targetLangView = resultView.findViewById(R.id.textView_target);
        switchButton = resultView.findViewById(R.id.imageView_switch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both codes are saved before any setText, because setting srcLangView fires its
                // watcher and changes srcLang. The target view must then get the old source
                // language.
                String source = srcLang;
                String target = targetLang;
                srcLangView.setText(LANGUAGES.get(target));
                targetLangView.setText(LANGUAGES.get(source));
            }
        });

        srcLangView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showPicker(srcLangView, LANGUAGES.values());
            }
        });

        targetLangView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showPicker(targetLangView, LANGUAGES.values());
            }
        });

        srcLangView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reverse lookup from display name to language code. If no value matches, srcLang
                // keeps its previous value.
                for (Map.Entry<String, String> entry : LANGUAGES.entrySet()) {
                    if (entry.getValue().equals(s.toString())) {
                        srcLang = entry.getKey();
                        break;
                    }
                }

                // 切换识别模型
                OcrManager ocr = OcrManager.getInstance(FanyiService.this);
                // The cast requires the OCR engine to be a PaddleOcrEngine. commit() writes
                // synchronously, so the paths are stored before reloadIfChanged is called.
                PaddleOcrEngine engine = (PaddleOcrEngine) ocr.engine;
                // The recognition model and label paths for the new source language are looked up
                // by its code in the engine's static maps.
                String modelPath = PaddleOcrEngine.recModelFiles.get(srcLang);
                String labelPath = PaddleOcrEngine.labelFiles.get(srcLang);
                SharedPreferences.Editor modelEditor = PreferenceManager.getDefaultSharedPreferences(engine.context).edit();
                modelEditor.putString(engine.context.getString(R.string.REC_MODEL_KEY), modelPath);
                modelEditor.putString(engine.context.getString(R.string.LABEL_PATH_KEY), labelPath);
                modelEditor.commit();
                engine.reloadIfChanged(engine.context);

                // The chosen code is stored under LAN_SRC, and commit() writes it at once.
                SharedPreferences.Editor editor = App.instance.preferences.edit();
                editor.putString("LAN_SRC", srcLang);
                editor.commit();
            }
        });

        targetLangView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same reverse lookup as for the source language. Only the LAN_TARGET preference
                // is updated; the OCR model is left alone.
                for (Map.Entry<String, String> entry : LANGUAGES.entrySet()) {
                    if (entry.getValue().equals(s.toString())) {
                        targetLang = entry.getKey();
                        break;
                    }
                }

                SharedPreferences.Editor editor = App.instance.preferences.edit();
                editor.putString("LAN_TARGET", targetLang);
                editor.commit();
            }
        });

        // The text watchers are already registered, so these setText calls also run them: at
        // startup they write the model paths, reload the engine and store both preferences again.
        srcLang = App.getSourceLanguage();
        targetLang = App.getTargetLanguage();
        srcLangView.setText(LANGUAGES.get(srcLang));
        targetLangView.setText(LANGUAGES.get(targetLang));

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editable = sourceEdit.getText();
                // Only non-empty source text is copied. The clip has no label.
                if (!TextUtils.isEmpty(editable)) {
                    ClipboardManager clipboard = (ClipboardManager) FanyiService.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, editable.toString()));
                    Toast.makeText(FanyiService.this, R.string.copyed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Rect region = selectionWindow.getBounds();
                // Selections under 2 px in either direction, including the 1x1 reset state, are
                // ignored.
                if (region.width() < 2 || region.height() < 2) {
                    return;
                }

                // The outline flashes for 500 ms and is cleared before translateRegion captures
                // the screen.
                selectionImage.setImageResource(R.drawable.shape_rect);
                new Handler(FanyiService.this.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectionImage.setImageResource(0);
                        translateRegion(FanyiService.this, region);
                    }
                }, 500);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultWindow.remove();
            }
        });

        resultView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches on the result panel go to its FloatingWindow, which decides how to
                // handle them.
                return resultWindow.onTouch(motionEvent);
            }
        });


        sourceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change cancels all pending work on the shared handler, so repeated
                // edits leave only the run posted by the last afterTextChanged. Translation
                // therefore starts 500 ms after the last edit.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Empty text clears the translating hint and posts nothing, so clearing the field
                // cancels any translation still waiting.
                if (editable == null || TextUtils.isEmpty(editable.toString())) {
                    translatedText.setHint("");
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 在后台翻译, 结果回到主线程
                            BaiduTranslateTask task = new BaiduTranslateTask(FanyiService.this, editable.toString());
                            // BaiduTranslateTask runs on the IO scheduler. TranslateObserver gets
                            // its result on the main thread, where it can touch views.
                            Observable.create(task).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new TranslateObserver(FanyiService.this));
                        }
                    }, 500);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns before any setup, so the tray is not built on such a start.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Extra passed to ScreenCapture when it is first created.
        Intent data = intent.getParcelableExtra("key_result");

        // 这部分代码只被执行一次
        if (trayWindow == null) {
            // An existing ScreenCapture is reused, and a new one is made only when the extra is
            // present.
            if (ScreenCapture.instance == null && data != null) {
                ScreenCapture.instance = new ScreenCapture(this, data);
            }
            // The trayWindow null check limits this block to the first start. Later starts only
            // re-arm the capture and show the windows again.
            capture = ScreenCapture.instance;

            // build the floating function tray
            trayWindow = new FloatingWindow(this);
            trayView = LayoutInflater.from(this).inflate(R.layout.view_tray, null);
            trayIcon = trayView.findViewById(R.id.imageView_tray);
            trayWindow.resetSize();

            final View guideHintView = trayView.findViewById(R.id.textView_startguide);
            SharedPreferences preferences = App.instance.preferences;
            // The start-guide hint stays hidden after the first tap has been recorded in
            // preferences.
            if (preferences.getBoolean("start_guid_clicked", false))
                guideHintView.setVisibility(View.GONE);

            trayIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        display.getRealMetrics(displayMetrics);

                        // The exit button is centred on a 50 dp width turned into pixels and
                        // rounded. At density 2.75 that is 50*2.75+0.5 = 138 px, so x = width/2 -
                        // 69.
                        float scale = getResources().getDisplayMetrics().density;
                        int size = (int) (50 * scale + 0.5f);
                        int x = displayMetrics.widthPixels / 2 - size / 2;
                        int y = displayMetrics.heightPixels / 4 * 3;
                        exitWindow.showAt(x, y, exitView);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        Rect trayBounds = trayWindow.getBounds();
                        Rect exitBounds = exitWindow.getBounds();

                        // 判断托盘的任一角是否落在退出按钮区域内, 如果有则关闭
                        boolean leftInside = (trayBounds.left >= exitBounds.left && trayBounds.left <= exitBounds.right);
                        boolean topInside = (trayBounds.top >= exitBounds.top && trayBounds.top <= exitBounds.bottom);
                        boolean rightInside = (trayBounds.right >= exitBounds.left && trayBounds.right <= exitBounds.right);
                        boolean bottomInside = (trayBounds.bottom >= exitBounds.top && trayBounds.bottom <= exitBounds.bottom);
                        if ((leftInside && topInside) || (leftInside && bottomInside)
                                || (rightInside && topInside) || (rightInside && bottomInside)) {
                            // 先关闭选区
                            if (translateMode) {
                                selectionWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                                selectionWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                resultWindow.remove();
                                translateMode = false;
                            }

                            selectionWindow.remove();
                            trayWindow.remove();

                            // 停止屏幕录制
                            MediaProjection projection = capture.mediaProjection;
                            if (projection != null) {
                                projection.stop();
                                capture.mediaProjection = null;
                            }
                            VirtualDisplay virtualDisplay = capture.virtualDisplay;
                            if (virtualDisplay != null) {
                                virtualDisplay.release();
                            }
                            ImageReader imageReader = capture.imageReader;
                            if (imageReader != null) {
                                imageReader.close();
                            }
                            capture.isReady = false;
                        }

                        exitWindow.remove();
                    }

                    // When trayWindow.onTouch reports the event as consumed, the mode toggle below
                    // is skipped.
                    if (trayWindow.onTouch(motionEvent)) {
                        return true;
                    }

                    // Leaving translate mode adds the not-focusable, not-touch-modal and
                    // not-touchable flags back, so touches pass through the selection window to
                    // the apps below.
                    if (translateMode) {
                        trayIcon.setImageResource(R.drawable.ic_translate);
                        selectionWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        selectionWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        resultWindow.remove();
                    } else {
                        if (guideActive) {
                            Toast.makeText(FanyiService.this, "请先完成下面的引导", Toast.LENGTH_SHORT).show();
                        } else {
                            trayIcon.setImageResource(R.drawable.ic_stop);
                            // Entering translate mode clears those flags in two steps, each
                            // applied with updateLayout, so the full-screen selection window
                            // starts taking touches.
                            selectionWindow.layoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                            selectionWindow.updateLayout();
                            selectionWindow.layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                            selectionWindow.updateLayout();
                        }
                    }

                    // The first tap hides the start hint and saves start_guid_clicked, so it stays
                    // hidden at later starts.
                    if (guideHintView.getVisibility() == View.VISIBLE) {
                        guideHintView.setVisibility(View.GONE);
                        SharedPreferences.Editor editor = App.instance.preferences.edit();
                        editor.putBoolean("start_guid_clicked", true);
                        editor.commit();
                    }

                    // While the guide shows, the tap stays out of translate mode.
                    if (!guideActive) translateMode = !translateMode;
                    return false;
                }
            });
        }

        // The virtual display is set up on the first start and again after an exit has cleared
        // isReady.
        if (!capture.isReady) {
            capture.setUpVirtualDisplay();
            capture.isReady = true;
        }
        // The selection window was removed on exit, so it is attached again when it is not
        // showing.
        if (!selectionWindow.isShowing()) {
            selectionWindow.attach(selectionImage);
        }
        trayIcon.setImageResource(R.drawable.ic_translate);
        // Each start shows the tray at (50,50) with the translate icon, out of translate mode.
        trayWindow.showAt(50, 50, trayView);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; it offers no binding.
        return null;
    }

    /**
     * Clamps the region to the display, crops a fresh capture to it and puts the normalized OCR
     * text into sourceEdit, whose watcher then starts translation. Nothing is detected when the
     * capture, the crop or the text is null or empty, and then the field is cleared with a hint.
     */
    public static void translateRegion(FanyiService service, Rect region) {
        if (!service.resultWindow.isShowing()) {
            service.resultWindow.attach(service.resultView);
        }

        final OcrManager ocr = OcrManager.getInstance(service);
        String text = null;
        try {
            Bitmap bitmap = service.capture.captureBitmap(1000);
            if (bitmap != null) {

                // clampRect edits the passed Rect in place, so the caller's region is clamped as
                // well.
                Rect rect = service.clampRect(region);
                Bitmap screenshot = OcrManager.cropBitmap(bitmap, rect);

                if (screenshot != null) {
                    text = ocr.worker.process(screenshot, null).text;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The old translation is cleared before new source text arrives.
        service.translatedText.setText("");

        if (!TextUtils.isEmpty(text)) {
            service.sourceEdit.setText(service.normalizeText(text));
            service.translatedText.setHint(R.string.translating);
        } else {
            service.sourceEdit.setText("");
            service.sourceEdit.setHint(R.string.no_string_detected);
        }
    }

    /**
     * Maps language codes, as stored in LAN_SRC/LAN_TARGET and used as keys of the OCR model maps,
     * to the names shown in the language views. The watchers match those names back to codes.
     */
    public static final Map<String, String> LANGUAGES = new HashMap<String, String>() {{
        put("zh", "中文");
        put("en", "英语");
        put("jp", "日语");
    }};

    /**
     * Only for Japanese source text is one OCR substring replaced, and then the result is trimmed.
     * For example, srcLang "jp" and " 切待を " give "切符を".
     */
    public final String normalizeText(String text) {
        String sourceText = text;
        if ("jp".equals(srcLang) && text.contains("切待")) {
            sourceText = text.replace("切待", "切符");
        }

        sourceText = sourceText.trim();
        return sourceText;
    }

    public final Rect clampRect(Rect rect) {
        // Metrics that are still all zero are loaded here, so clamping does not shrink the
        // rectangle to nothing.
        if (displayMetrics.widthPixels == 0 && displayMetrics.heightPixels == 0) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getRealMetrics(displayMetrics);
        }

        // For example, on a 1080 px wide screen, (-10, 50, 1200, 300) becomes (0, 50, 1080, 300).
        // Width and height are not otherwise checked.
        if (rect.left < 0) rect.left = 0;
        if (rect.top < 0) rect.top = 0;
        if (rect.right > displayMetrics.widthPixels){
            rect.right = displayMetrics.widthPixels;
        }
        if (rect.bottom > displayMetrics.heightPixels){
            rect.bottom = displayMetrics.heightPixels;
        }
        return rect;
    }
}
