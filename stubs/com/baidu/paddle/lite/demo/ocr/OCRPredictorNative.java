/*
 * Stand-in for the native Paddle-Lite OCR predictor (a JNI library that no registry serves).
 * It hands the work to Tesseract (Debian's tesseract-ocr, with tesseract-ocr-chi-sim and
 * tesseract-ocr-jpn) and answers in the record format PaddleOcrEngine.recognize parses.
 *
 * The rec model file (config.recModelFilename) is plain text: the Tesseract language on the first
 * line, then one range a line that together give the classes in label-file order:
 *   "21-7E"            Unicode code points U+0021 to U+007E;
 *   "GB2312 B0A1-D7FE" two-byte codes of that JDK charset, first byte B0 to D7, second byte
 *                      A1 to FE, codes the charset does not decode skipped.
 * The matching labels/*.txt holds the same list, one character a line.
 */
package com.baidu.paddle.lite.demo.ocr;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OCRPredictorNative {

    public static class Config {
        public int cpuThreadNum;
        public String cpuPower;
        public String detModelFilename;
        public String recModelFilename;
        public String clsModelFilename;
    }

    private static final String TAG = "OCRPredictorNative";
    private static long count = 0;

    /** The handle: positive while loaded, 0 after release. */
    public long nativePointer;
    private String lang;
    private int threads;
    private Map<String, Integer> classes = new HashMap<>();

    /**
     * Only recModelFilename is read, and as plain text. detModelFilename, clsModelFilename and
     * cpuPower are never used, where the native predictor loads the detection, classification and
     * recognition models with these settings. cpuThreadNum only caps Tesseract's OpenMP threads.
     */
    public OCRPredictorNative(Config config) {
        try {
            List<String> lines = Files.readAllLines(new File(config.recModelFilename).toPath(), StandardCharsets.UTF_8);
            lang = lines.get(0).trim();
            for (String line : lines.subList(1, lines.size())) {
                if (!line.trim().isEmpty()) addRange(line.trim().split(" "));
            }
            threads = Math.max(1, config.cpuThreadNum);
            synchronized (OCRPredictorNative.class) {
                nativePointer = ++count;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot load rec model " + config.recModelFilename, e);
        }
    }

    private void addRange(String[] rule) throws CharacterCodingException {
        String[] range = rule[rule.length - 1].split("-");
        int from = Integer.parseInt(range[0], 16);
        int to = Integer.parseInt(range[1], 16);
        if (rule.length == 1) {
            for (int c = from; c <= to; c++) addClass(new String(Character.toChars(c)));
            return;
        }
        CharsetDecoder decoder = Charset.forName(rule[0]).newDecoder();
        for (int hi = from >> 8; hi <= to >> 8; hi++) {
            for (int lo = from & 0xFF; lo <= (to & 0xFF); lo++) {
                try {
                    addClass(decoder.decode(ByteBuffer.wrap(new byte[]{(byte) hi, (byte) lo})).toString());
                } catch (CharacterCodingException e) {
                    // a code the charset leaves unassigned
                }
            }
        }
    }

    private void addClass(String c) {
        if (!classes.containsKey(c)) classes.put(c, classes.size());
    }

    /** One text line as Tesseract groups words: its box, text and summed confidence. */
    private static class Line {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right, bottom, words;
        float confidence;
        StringBuilder text = new StringBuilder();
    }

    /**
     * Reads originImage with Tesseract. Each text line becomes [4, n, score, the four corners
     * (top-left, top-right, bottom-right, bottom-left), n class indexes]; -1 marks a character
     * outside the classes. With x, y other than -1 only lines whose box holds that point are kept.
     */
    public float[] forward(long handle, float[] input, float[] dims, Bitmap originImage, int x, int y) {
        if (handle <= 0 || handle != nativePointer || originImage == null) return new float[0];
        List<Float> out = new ArrayList<>();
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (OutputStream stream = new FileOutputStream(png)) {
                originImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            // --psm 6 reads the image as one block of text lines; tsv gives a box for every word.
            ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", lang, "--psm", "6", "tsv");
            builder.environment().put("OMP_THREAD_LIMIT", String.valueOf(threads));
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            // keyed by block.paragraph.line, in reading order
            Map<String, Line> lines = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    // level page block paragraph line word left top width height confidence text
                    String[] f = row.split("\t", -1);
                    if (f.length < 12 || !f[0].equals("5")) continue;
                    String word = Normalizer.normalize(f[11].trim(), Normalizer.Form.NFKC);
                    if (word.isEmpty()) continue;
                    Line line = lines.computeIfAbsent(f[2] + "." + f[3] + "." + f[4], k -> new Line());
                    int left = Integer.parseInt(f[6]);
                    int top = Integer.parseInt(f[7]);
                    line.left = Math.min(line.left, left);
                    line.top = Math.min(line.top, top);
                    line.right = Math.max(line.right, left + Integer.parseInt(f[8]));
                    line.bottom = Math.max(line.bottom, top + Integer.parseInt(f[9]));
                    line.confidence += Float.parseFloat(f[10]);
                    line.words++;
                    // a space between words, none next to a CJK character
                    int last = line.text.length() - 1;
                    if (last >= 0 && line.text.charAt(last) < 0x2E80 && word.charAt(0) < 0x2E80) line.text.append(' ');
                    line.text.append(word);
                }
            }
            if (process.waitFor() != 0) Log.e(TAG, "tesseract exited with " + process.exitValue());
            for (Line line : lines.values()) {
                if ((x != -1 || y != -1) && (x < line.left || x > line.right || y < line.top || y > line.bottom)) continue;
                String text = line.text.toString();
                out.add(4f);
                out.add((float) text.codePointCount(0, text.length()));
                out.add(line.confidence / line.words / 100f);
                int[] corners = {line.left, line.top, line.right, line.top, line.right, line.bottom, line.left, line.bottom};
                for (int corner : corners) out.add((float) corner);
                text.codePoints().forEach(c -> out.add((float) classes.getOrDefault(new String(Character.toChars(c)), -1)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Tesseract failed", e);
            out.clear();
        } finally {
            if (png != null) png.delete();
        }
        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    /**
     * Only drops the class table and zeroes the handle; there are no loaded models to free, as the
     * native release does.
     */
    public void release(long handle) {
        if (handle == nativePointer) {
            classes.clear();
            nativePointer = 0;
        }
    }
}
