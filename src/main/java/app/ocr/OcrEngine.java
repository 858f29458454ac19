package app.ocr;

/**
 * An OCR engine that OcrManager holds.
 */
public interface OcrEngine {
}
