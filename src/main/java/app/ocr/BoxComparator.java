package app.ocr;

import android.graphics.Point;

import app.ocr.predictor.TextBox;

import java.util.Comparator;
import java.util.List;

/**
 * Orders boxes top to bottom by the y of point 3, then left to right by the x of point 0. Every
 * box needs at least four points.
 */
public final class BoxComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        TextBox a = (TextBox) o1;
        TextBox b = (TextBox) o2;
        List<Point> p1 = a.points;
        List<Point> p2 = b.points;
        int dy1 = p1.get(0).x;
        int dx1 = p2.get(0).x;
        int dy2 = p1.get(3).y;
        int dx2 = p2.get(3).y;
        if (dy2 < dx2) return -1;
        else if (dy2 > dx2) return 1;
        else if (dy1 < dx1) return -1;
        else if (dy1 > dx1) return 1;
        else return 0;
    }
}
