// Stand-in for ML Kit's Latin-script TextRecognizerOptions (Android-only). The stand-in recogniser
// reads Latin text with tesseract's English data, so the options carry nothing.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
