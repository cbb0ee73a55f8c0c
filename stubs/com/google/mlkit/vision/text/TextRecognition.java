// Stand-in for ML Kit's TextRecognition entry point (native, Android-only): the client it hands
// out is the tesseract-backed stand-in TextRecognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {
    }

    /**
     * The options are ignored; ML Kit picks the script model by them.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
