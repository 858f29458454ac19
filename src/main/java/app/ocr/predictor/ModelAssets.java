/*
 * Static helpers for preparing the OCR model: one turns a delimited settings string into floats,
 * the other copies the files of one asset folder into a directory on disk.
 */
package app.ocr.predictor;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads model settings and copies the model folder out of the assets.
 */
public class ModelAssets {

    /**
     * The whole text is trimmed, split with delimiter as a regular expression, and each part
     * trimmed again, so " 0.5, 0.5 " with "," gives {0.5, 0.5}; an empty or non-numeric part
     * throws NumberFormatException.
     */
    public static float[] parseFloatArray(String text, String delimiter) {
        String[] parts = text.trim().split(delimiter);
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i].trim());
        }
        return values;
    }

    /**
     * Copies the asset folder assetDir with its files into destDir.
     */
    public static void copyFileFromAssets(Context context, String assetDir, String destDir) {
        try {
            new File(destDir).mkdirs();
            // Copies one level of entries and overwrites files of the same name; any IOException
            // ends the whole copy and is only printed, so files copied before it stay.
            for (String name : context.getAssets().list(assetDir)) {
                try (InputStream in = context.getAssets().open(assetDir + "/" + name);
                     OutputStream out = new FileOutputStream(new File(destDir, name))) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
