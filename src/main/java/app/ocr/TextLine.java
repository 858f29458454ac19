/*
 * One recognized line: its box corner points and cleaned text.
 */
package app.ocr;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class TextLine {
    public List<Point> points = new ArrayList<>();
    public String text;
}
