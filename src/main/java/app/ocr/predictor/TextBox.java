/*
 * Corner points run top-left, top-right, bottom-right, bottom-left, as the tests build them;
 * wordIndex entries index into OcrModel.labels.
 */
package app.ocr.predictor;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * One detected text box: its corner points, the label index of each character and the text.
 */
public class TextBox {
    public List<Point> points = new ArrayList<>();
    public List<Integer> wordIndex = new ArrayList<>();
    public String text;
}
