/*
 * Holds the recognized lines with their box corners and the joined text.
 */
package app.ocr;

import java.util.ArrayList;
import java.util.List;

public class OcrResult {
    public List<TextLine> lines = new ArrayList<>();
    public String text;
}
