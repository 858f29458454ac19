/*
 * Sorts text boxes top to bottom by the y of their fourth point, breaking ties left to right by
 * the x of their first point.
 */
package app.ocr;

import android.graphics.Point;

import app.ocr.predictor.TextBox;

import java.util.Comparator;
import java.util.List;

public final class BoxComparator implements Comparator<TextBox> {

    @Override
    public int compare(TextBox a, TextBox b) {
        List<Point> p1 = a.points;
        List<Point> p2 = b.points;
        int ax = p1.get(0).x;
        int bx = p2.get(0).x;
        // Each box needs at least four points, or get(3) throws.
        int ay = p1.get(3).y;
        int by = p2.get(3).y;
        if (ay < by) return -1;
        else if (ay > by) return 1;
        else if (ax < bx) return -1;
        else if (ax > bx) return 1;
        else return 0;
    }
}
