/*
 * Plain field holder with no logic of its own: whatever loads the model fills the settings and
 * labels, and each recognition overwrites the input and result fields, so they describe only the
 * latest run.
 */
package app.ocr.predictor;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.baidu.paddle.lite.demo.ocr.OCRPredictorNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded OCR model: the native predictor, its labels and input settings, and the last run's
 * input and output.
 */
public class OcrModel {
    public static final String TAG = "OcrModel";

    /**
     * Stays null while no model is loaded; the OCR tests expect null after a rejected setting.
     */
    public OCRPredictorNative nativePredictor;
    public boolean loaded = false;
    public int threadNum = 1;
    public String powerMode = "LITE_POWER_HIGH";
    public String colorFormat = "BGR";
    /**
     * Default input shape; the tests load a one-channel model with "1,1,960", so the second entry
     * is the channel count.
     */
    public long[] shape = new long[]{1, 3, 960};
    public float[] mean = new float[]{};
    public float[] std = new float[]{};
    public List<String> labels = new ArrayList<>();

    public Bitmap inputImage;
    public Point inputPoint;
    public ArrayList<TextBox> boxes = new ArrayList<>();
    public String text = "";
    public long preprocessTime;
    public float inferenceTime;
}
