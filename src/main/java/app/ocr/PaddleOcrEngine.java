/*
 * Runs on-device text recognition through a native predictor and turns its output into an
 * OcrResult. reloadIfChanged reads model paths, thread count, power mode, color format, input
 * shape, mean, std and score threshold from default shared preferences. Only when one of them
 * differs from the cached fields does it rebuild the native predictor and reload the label list
 * into the shared OcrModel. recognize then reads that model: it resizes the bitmap, normalizes
 * pixels into a planar float array, calls the native forward and decodes boxes and label indexes
 * into text. Finally it sorts the boxes and joins their text into lines.
 */
package app.ocr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import app.text.util.StringUtils;
import app.ocr.predictor.ModelAssets;
import app.ocr.predictor.OcrModel;
import app.ocr.predictor.TextBox;

import cn.alrolin.screentranslate.R;

import com.baidu.paddle.lite.demo.ocr.OCRPredictorNative;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PaddleOcrEngine implements OcrEngine {

    /**
     * Process-wide engine, created and reused by OcrManager.getInstance; null until that first
     * call.
     */
    public static OcrEngine sharedInstance;
    /**
     * Model state filled by reloadIfChanged and read by recognize, which may run on the worker
     * thread; volatile makes the reference written on one thread visible on the other.
     */
    public volatile OcrModel predictor = null;
    /**
     * These fields cache the last applied preference values for comparison in reloadIfChanged. The
     * empty initial inputShape has length zero, while a parsed shape has at least one element, so
     * the first call always sees a change.
     */
    public String modelPath = "";
    public String recModelPath = "";
    public String labelPath = "";
    public int threadNum = 1;
    public String powerMode = "";
    public String colorFormat = "";
    public long[] inputShape = new long[]{};
    public float[] inputMean = new float[]{};
    public float[] inputStd = new float[]{};
    public float scoreThreshold = 0.1f;
    public Context context;

    /**
     * Maps a language code to a recognition model file name; labelFiles below uses the same keys
     * for the matching label list.
     */
    public static final Map<String, String> recModelFiles = new HashMap<String, String>() {
        {
            put("zh", "ch_ppocr_mobile_v1.1_rec_opt.nb");
            put("en", "en_ppocr_mobile_v1.1_rec_infer.nb");
            put("jp", "japan_ppocr_mobile_v1.1_rec_infer.nb");
        }
    };

    public static final Map<String, String> labelFiles = new HashMap<String, String>() {
        {
            put("zh", "labels/ppocr_keys_v1.txt");
            put("en", "labels/en_dict.txt");
            put("jp", "labels/japan_dict.txt");
        }
    };

    /**
     * Runs the model on bitmap, or on the previously stored image and point when bitmap is null,
     * and returns sorted lines plus joined text. If the model is not loaded or preprocessing
     * rejects the input, inference is skipped and the result is built from whatever boxes the
     * model already holds.
     */
    public OcrResult recognize(Bitmap bitmap, Point size) {
        OcrModel ocrModel = predictor;
        // Throws NullPointerException when reloadIfChanged has never run, since only it creates
        // the model.
        Objects.requireNonNull(ocrModel);
        if (bitmap != null) {
            // A mutable ARGB_8888 copy is stored, so later changes to or recycling of the caller's
            // bitmap do not touch the model's input.
            ocrModel.inputImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            ocrModel.inputPoint = size;
        }
        Bitmap inputImage = ocrModel.inputImage;
        // Labeled block: break runModel abandons preprocessing and inference on an unsupported
        // color format or channel count and falls through to the sorting and joining below.
        runModel:
        {
            if (inputImage != null && ocrModel.nativePredictor != null && ocrModel.loaded) {
                // scale so that the longer side fits the configured size, then align both sides to 32
                int maxSideLen = (int) ocrModel.shape[2];
                int width = inputImage.getWidth();
                int height = inputImage.getHeight();
                int maxSide = Math.max(width, height);
                // Example with a max side of 960 and a 1920x1080 image: ratio 0.5 gives 960x540,
                // and aligning down to multiples of 32 gives 960x512.
                if (maxSide > maxSideLen) {
                    float ratio = maxSideLen * 1.0F / maxSide;
                    width = (int) Math.floor(width * ratio);
                    height = (int) Math.floor(ratio * height);
                }
                int alignedWidth = width - width % 32;
                // A side under 32 pixels would align to 0, so it is raised to 32 to keep the
                // scaled bitmap non-empty.
                int newWidth = alignedWidth == 0 ? 32 : alignedWidth;
                int alignedHeight = height - height % 32;
                Bitmap scaledImage = Bitmap.createScaledBitmap(inputImage, newWidth, alignedHeight != 0 ? alignedHeight : 32, true);
                Date preprocessStart = new Date();
                int channels = (int) ocrModel.shape[1];
                int scaledWidth = scaledImage.getWidth();
                int scaledHeight = scaledImage.getHeight();
                Point point = ocrModel.inputPoint;
                int y;
                int x;
                // The point is handed to the native forward call as x and y, with -1, -1 meaning
                // no point was given.
                if (point != null) {
                    x = point.x;
                    y = point.y;
                } else {
                    x = -1;
                    y = -1;
                }
                // Planar CHW layout: all values of plane 0, then plane 1, then plane 2, each
                // planeSize long.
                int inputSize = channels * scaledWidth * scaledHeight;
                float[] inputData = new float[inputSize];
                if (channels == 3) {
                    int[] channelIdx;
                    // channelIdx picks which of red, green and blue fills each plane: RGB keeps
                    // the order, while BGR reverses it so plane 0 holds blue.
                    if (ocrModel.colorFormat.equalsIgnoreCase("RGB")) {
                        channelIdx = new int[]{0, 1, 2};
                    } else {
                        if (!ocrModel.colorFormat.equalsIgnoreCase("BGR")) {
                            Log.i(OcrModel.TAG, StringUtils.appendTwo(StringUtils.newBuilder("Unknown color format "),
                                    ocrModel.colorFormat, ", only RGB and BGR color format is supported!"));
                            break runModel;
                        }
                        channelIdx = new int[]{2, 1, 0};
                    }
                    int[] channelStride = new int[2];
                    int planeSize = scaledWidth * scaledHeight;
                    channelStride[0] = planeSize;
                    channelStride[1] = planeSize * 2;
                    int[] pixels = new int[planeSize * 3];
                    scaledImage.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
                    // Each pixel is scaled to 0..1, normalized per plane as (value - mean[c]) /
                    // std[c] and written at c * planeSize + idx. For example, red 255 with mean
                    // 0.5 and std 0.5 gives (1.0 - 0.5) / 0.5 = 1.0.
                    for (int row = 0; row < scaledHeight; row++) {
                        for (int col = 0; col < scaledWidth; col++) {
                            int idx = row * scaledWidth + col;
                            int color = pixels[idx];
                            float[] rgb = {Color.red(color) / 255.0F, Color.green(color) / 255.0F, Color.blue(color) / 255.0F};
                            inputData[idx] = (rgb[channelIdx[0]] - ocrModel.mean[0]) / ocrModel.std[0];
                            inputData[channelStride[0] + idx] = (rgb[channelIdx[1]] - ocrModel.mean[1]) / ocrModel.std[1];
                            inputData[idx + channelStride[1]] = (rgb[channelIdx[2]] - ocrModel.mean[2]) / ocrModel.std[2];
                        }
                    }
                } else {
                    if (channels != 1) {
                        Log.i(OcrModel.TAG, StringUtils.newBuilder("Unsupported channel size ").append(Integer.toString(channels))
                                .append(",  only channel 1 and 3 is supported!").toString());
                        break runModel;
                    }
                    // One channel: the average of red, green and blue, scaled to 0..1, normalized
                    // with mean[0] and std[0].
                    for (int row = 0; row < scaledHeight; row++) {
                        for (int col = 0; col < scaledWidth; col++) {
                            int color = scaledImage.getPixel(col, row);
                            inputData[row * scaledWidth + col] = ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0F / 255.0F - ocrModel.mean[0]) / ocrModel.std[0];
                        }
                    }
                }
                // Logs sample values from the start, middle and end; every side is at least 32
                // pixels, so the array always has enough elements for these indexes.
                StringBuilder builder = StringUtils.newBuilder("pixels ").append(inputData[0]).append(" ").append(inputData[1]).append(" ")
                        .append(inputData[2]).append(" ").append(inputData[3]).append(" ");
                int half = inputSize / 2;
                Log.i(OcrModel.TAG,
                        builder.append(inputData[half]).append(" ").append(inputData[half + 1]).append(" ").append(inputData[inputSize - 2]).append(" ")
                        .append(inputData[inputSize - 1]).toString());
                // Preprocessing and inference times are stored in milliseconds on the model and
                // logged below.
                ocrModel.preprocessTime = new Date().getTime() - preprocessStart.getTime();
                Date inferenceStart = new Date();
                OCRPredictorNative nativePredictor = ocrModel.nativePredictor;
                Bitmap originImage = ocrModel.inputImage;
                Objects.requireNonNull(nativePredictor);
                Log.i("OCRPredictorNative", "begin to run image " + inputSize + " " + scaledWidth + " " + scaledHeight);
                // Batch 1 followed by channels, height and width, matching the planar layout of
                // inputData.
                float[] dims = {1.0F, channels, scaledHeight, scaledWidth};
                float[] rawResults = nativePredictor.forward(nativePredictor.nativePointer, inputData, dims, originImage, x, y);
                // each record: point count, word count, score, points (x, y pairs), word indexes
                ArrayList<TextBox> results = new ArrayList<>();
                // begin is the offset of the current record in the flat output array.
                int begin = 0;
                while (begin < rawResults.length) {
                    int pointNum = Math.round(rawResults[begin]);
                    int wordNum = Math.round(rawResults[begin + 1]);
                    int current = begin + 2;
                    TextBox textBox = new TextBox();
                    float score = rawResults[current];
                    int pointStart = current + 1;
                    // Point p sits at pointStart + 2p as an x, y pair, rounded to whole pixels.
                    for (int p = 0; p < pointNum; p++) {
                        int idx = p * 2 + pointStart;
                        int px = Math.round(rawResults[idx]);
                        int py = Math.round(rawResults[idx + 1]);
                        Point boxPoint = new Point(px, py);
                        textBox.points.add(boxPoint);
                    }
                    int recordLength = pointNum * 2;
                    int wordStart = pointStart + recordLength;
                    for (int w = 0; w < wordNum; w++) {
                        int wordIdx = Math.round(rawResults[wordStart + w]);
                        textBox.wordIndex.add(wordIdx);
                    }
                    Log.i("OCRPredictorNative", "word finished " + wordNum);
                    recordLength += 3;
                    // A record spans three header values, two floats per point and one per word
                    // index. For example, 4 points and 5 words cover 3 + 8 + 5 = 16 floats, so
                    // begin moves ahead by 16.
                    begin += recordLength + wordNum;
                    results.add(textBox);
                }
                ocrModel.boxes = results;
                ocrModel.inferenceTime = new Date().getTime() - inferenceStart.getTime();
                // Each word index is looked up in the label list loaded by reloadIfChanged. An
                // out-of-range index becomes the placeholder ×, which the result loop below turns
                // into a space.
                for (TextBox textBox : ocrModel.boxes) {
                    StringBuffer word = new StringBuffer();
                    for (Integer index : textBox.wordIndex) {
                        int labelIndex = index;
                        String label;
                        if (labelIndex >= 0 && labelIndex < ocrModel.labels.size()) {
                            label = ocrModel.labels.get(labelIndex);
                        } else {
                            Log.e(OcrModel.TAG, "Word index is not in label list:" + labelIndex);
                            label = "\u00d7";
                        }
                        word.append(label);
                    }
                    textBox.text = word.toString();
                }
                Log.i(OcrModel.TAG,
                        StringUtils.newBuilder("[stat] Preprocess Time: ").append(ocrModel.preprocessTime).append(" ; Inference Time: ")
                        .append(ocrModel.inferenceTime).append(" ;Box Size ").append(ocrModel.boxes.size()).toString());
                // model.text joins box texts in native output order, one per line, before any
                // sorting.
                ArrayList<TextBox> outputs = ocrModel.boxes;
                StringBuffer outputText = new StringBuffer("");
                for (int n = 0; n < outputs.size(); n++) {
                    outputText.append(outputs.get(n).text);
                    outputText.append("\n");
                }
                ocrModel.text = outputText.toString();
            }
        }
        // BoxComparator sorts predictor.boxes in place, so the model's own list is reordered. The
        // list must be non-null, and each box needs at least four points.
        ArrayList<TextBox> sorted = predictor.boxes;
        Collections.sort(sorted, new BoxComparator());
        // min left
        int minx = Integer.MAX_VALUE;
        // max right
        int maxx = 0;
        // height ends up as the vertical extent of the last sorted box, from point 0 to point 3,
        // not a maximum; it serves as the indent threshold below.
        int height = 0;
        for (TextBox textBox : sorted) {
            List<Point> points = textBox.points;
            int x1 = points.get(0).x;
            int x2 = points.get(1).x;
            int y3 = points.get(3).y;
            minx = Math.min(minx, x1);
            maxx = Math.max(maxx, x2);
            height = y3 - points.get(0).y;
        }
        OcrResult result = new OcrResult();
        String text = "";
        // A newline comes before a box only when its left edge lies more than height pixels from
        // minx; boxes near the common left margin are joined with no separator. Example: minx 10
        // and height 40: a box at x 60 is off by 50 and starts a new line, while a box at x 30 is
        // appended directly.
        for (TextBox textBox : sorted) {
            TextLine textLine = new TextLine();
            textLine.points.addAll(textBox.points);
            // Carriage returns left over from the label file are dropped, and the × placeholder
            // becomes a space.
            textLine.text = textBox.text.replaceAll("\r", "").replaceAll("\u00D7", " ");
            // The first box never gets a leading newline.
            if (text.length() != 0) {
                List<Point> points = textBox.points;
                if (Math.abs(points.get(0).x - minx) > height) text = text + "\n";
            }
            text = text + textLine.text;
            result.lines.add(textLine);
        }

        result.text = text;
        return result;
    }

    /**
     * Reads every setting from default shared preferences, falling back to string resource
     * defaults. It rebuilds the native predictor only when at least one differs from the cached
     * fields. Non-numeric thread count, shape or threshold text throws NumberFormatException from
     * the standard parse methods.
     */
    public void reloadIfChanged(Context context) {
        // The model is created once and then changed in place, so recognize keeps working with the
        // same object.
        if (predictor == null) predictor = new OcrModel();
        this.context = context;
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        String modelPath = preferences.getString(context.getString(R.string.MODEL_PATH_KEY),
                context.getString(R.string.MODEL_PATH_DEFAULT));
        String recModelPath = preferences.getString(context.getString(R.string.REC_MODEL_KEY),
                context.getString(R.string.RECT_MODEL_DEFAULT));
        String labelPath = preferences.getString(context.getString(R.string.LABEL_PATH_KEY),
                context.getString(R.string.LABEL_PATH_DEFAULT));
        boolean settingsChanged = false;
        // Strings are compared ignoring case, so a change in case alone does not count as a
        // change.
        settingsChanged |= !modelPath.equalsIgnoreCase(this.modelPath);
        settingsChanged |= !labelPath.equalsIgnoreCase(this.labelPath);
        settingsChanged |= !recModelPath.equalsIgnoreCase(this.recModelPath);
        int threadNum = Integer.parseInt(preferences.getString(context.getString(R.string.CPU_THREAD_NUM_KEY),
                context.getString(R.string.CPU_THREAD_NUM_DEFAULT)));
        settingsChanged |= threadNum != this.threadNum;
        String powerMode = preferences.getString(context.getString(R.string.CPU_POWER_MODE_KEY),
                context.getString(R.string.CPU_POWER_MODE_DEFAULT));
        settingsChanged |= !powerMode.equalsIgnoreCase(this.powerMode);
        String colorFormat = preferences.getString(context.getString(R.string.INPUT_COLOR_FORMAT_KEY),
                context.getString(R.string.INPUT_COLOR_FORMAT_DEFAULT));
        settingsChanged |= !colorFormat.equalsIgnoreCase(this.colorFormat);
        // The shape text is trimmed, lowercased, split on commas and each part parsed as a long;
        // for example " 1, 3, 960" becomes {1, 3, 960}.
        String[] inputShapeStr = preferences.getString(context.getString(R.string.INPUT_SHAPE_KEY),
                        context.getString(R.string.INPUT_SHAPE_DEFAULT))
                .trim().toLowerCase().split(",");
        long[] inputShape = new long[inputShapeStr.length];
        for (int i = 0; i < inputShapeStr.length; i++) {
            inputShape[i] = Long.parseLong(inputShapeStr[i].trim());
        }
        float[] inputMean = ModelAssets.parseFloatArray(preferences.getString(context.getString(R.string.INPUT_MEAN_KEY),
                context.getString(R.string.INPUT_MEAN_DEFAULT)), ",");
        float[] inputStd = ModelAssets.parseFloatArray(preferences.getString(context.getString(R.string.INPUT_STD_KEY),
                context.getString(R.string.INPUT_STD_DEFAULT)), ",");
        settingsChanged |= inputShape.length != this.inputShape.length;
        settingsChanged |= inputMean.length != this.inputMean.length;
        settingsChanged |= inputStd.length != this.inputStd.length;
        // Elements are compared only when all lengths match, since indexing a shorter cached array
        // would throw.
        if (!settingsChanged) {
            for (int i = 0; i < inputShape.length; i++) {
                settingsChanged |= inputShape[i] != this.inputShape[i];
            }
            for (int i = 0; i < inputMean.length; i++) {
                settingsChanged |= inputMean[i] != this.inputMean[i];
            }
            for (int i = 0; i < inputStd.length; i++) {
                settingsChanged |= inputStd[i] != this.inputStd[i];
            }
        }
        float scoreThreshold = Float.parseFloat(preferences.getString(context.getString(R.string.SCORE_THRESHOLD_KEY),
                context.getString(R.string.SCORE_THRESHOLD_DEFAULT)));
        settingsChanged |= scoreThreshold != this.scoreThreshold;
        // New values are cached before validation, so a rejected configuration is not tried again
        // until some preference changes.
        if (settingsChanged) {
            this.modelPath = modelPath;
            this.recModelPath = recModelPath;
            this.labelPath = labelPath;
            this.threadNum = threadNum;
            this.powerMode = powerMode;
            this.colorFormat = colorFormat;
            this.inputShape = inputShape;
            this.inputMean = inputMean;
            this.inputStd = inputStd;
            this.scoreThreshold = scoreThreshold;

            OcrModel predictor = this.predictor;
            long[] shape = this.inputShape;
            float[] mean = this.inputMean;
            float[] std = this.inputStd;
            Objects.requireNonNull(predictor);
            // Validation chain: three shape elements, one mean and one std per channel, batch 1,
            // one or three channels, then BGR. Any failure only logs and leaves the existing
            // predictor as it was.
            if (shape.length != 3) {
                Log.e(OcrModel.TAG, "Size of input shape should be: 3");
            } else if (mean.length != shape[1]) {
                Log.e(OcrModel.TAG, "Size of input mean should be: " + Long.toString(shape[1]));
            } else if (std.length != shape[1]) {
                Log.e(OcrModel.TAG, "Size of input std should be: " + Long.toString(shape[1]));
            } else if (shape[0] != 1) {
                Log.e(OcrModel.TAG, "Only one batch is supported in the image classification demo, you can use any batch size in your Apps!");
            } else if (shape[1] == 1 || shape[1] == 3) {
                if (colorFormat.equalsIgnoreCase("BGR")) {
                    // The native handle is released before the reference is dropped; setting
                    // nativePointer to 0 keeps it from being released twice.
                    if (predictor.nativePredictor != null) {
                        if (predictor.nativePredictor.nativePointer > 0L) {
                            predictor.nativePredictor.release(predictor.nativePredictor.nativePointer);
                            predictor.nativePredictor.nativePointer = 0L;
                        }

                        predictor.nativePredictor = null;
                    }

                    // While the rebuild runs, the model is marked unloaded and thread count and
                    // power mode are reset; they take the configured values only once a native
                    // predictor is created.
                    predictor.loaded = false;
                    predictor.threadNum = 1;
                    predictor.powerMode = "LITE_POWER_FULL";
                    String realPath = modelPath;
                    boolean isLoadModel = false;
                    boolean isLoadLabel = true;
                    // An empty model path leaves the model unloaded. A relative path is first
                    // copied from assets into the cache directory, and a path starting with "/" is
                    // used as-is.
                    if (!modelPath.isEmpty()) {
                        realPath = modelPath;
                        if (!modelPath.substring(0, 1).equals("/")) {
                            realPath = context.getCacheDir() + "/" + modelPath;
                            ModelAssets.copyFileFromAssets(context, modelPath, realPath);
                        }

                        if (!realPath.isEmpty()) {
                            OCRPredictorNative.Config config = new OCRPredictorNative.Config();
                            config.cpuThreadNum = threadNum;
                            // The detection and classifier file names are fixed; only the
                            // recognition file name comes from preferences. All three are resolved
                            // under the same directory.
                            config.detModelFilename = realPath + File.separator + "ch_ppocr_mobile_v1.1_det_opt.nb";
                            config.recModelFilename = realPath + File.separator + recModelPath;
                            config.clsModelFilename = realPath + File.separator + "cls_opt_arm.nb";
                            Log.e("Predictor", "model path" + config.detModelFilename + " ; " + config.recModelFilename + ";" + config.clsModelFilename);
                            config.cpuPower = powerMode;
                            predictor.nativePredictor = new OCRPredictorNative(config);
                            predictor.threadNum = threadNum;
                            predictor.powerMode = powerMode;
                            isLoadModel = true;
                        }
                    }

                    // loaded first reflects whether a native predictor was created, then is
                    // overwritten by the outcome of loading the labels.
                    predictor.loaded = isLoadModel;
                    if (isLoadModel) {
                        predictor.labels.clear();

                        try {
                            // The label file is read from assets, not from the cache path, and
                            // split on \n. Each line's position is the index that the native
                            // output refers to, and any trailing \r is removed later in recognize.
                            InputStream assetsInputStream = context.getAssets().open(labelPath);
                            int available = assetsInputStream.available();
                            byte[] lines = new byte[available];
                            assetsInputStream.read(lines);
                            assetsInputStream.close();
                            String[] contents = (new String(lines)).split("\n");

                            for (String line : contents) {
                                predictor.labels.add(line);
                            }

                            Log.i(OcrModel.TAG, "Word label size: " + predictor.labels.size());
                        } catch (Exception e) {
                            Log.e(OcrModel.TAG, e.getMessage());
                            isLoadLabel = false;
                        }

                        predictor.loaded = isLoadLabel;
                        if (!isLoadLabel) {
                            return;
                        }

                        // These are copied only after the model and labels are loaded; recognize
                        // reads them for scaling, channel order and normalization.
                        predictor.colorFormat = colorFormat;
                        predictor.shape = shape;
                        predictor.mean = mean;
                        predictor.std = std;
                    }

                } else {
                    Log.e(OcrModel.TAG, "Only  BGR color format is supported.");
                }
            } else {
                Log.e(OcrModel.TAG, "Only one/three channels are supported in the image classification demo, you can use any channel size in your Apps!");
            }

        }

    }
}
