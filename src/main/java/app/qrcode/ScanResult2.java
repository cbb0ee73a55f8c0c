/*
 * Holds a decoded scan's text, bit length, format and timestamp, and prints as its text.
 */
package app.qrcode;

public final class ScanResult2 {

    public final String text;
    public final int numBits;
    public final BarcodeFormat format;
    public final long timestamp;

    public ScanResult2(String text,
                       byte[] rawBytes,
                       ResultPoint[] resultPoints,
                       BarcodeFormat format,
                       long timestamp) {
        // Counts eight bits per raw byte, so 3 bytes give 24 and a null array gives 0.
        this(text, rawBytes, rawBytes == null ? 0 : 8 * rawBytes.length, resultPoints, format, timestamp);
    }

    public ScanResult2(String text,
                       byte[] rawBytes,
                       int numBits,
                       ResultPoint[] resultPoints,
                       BarcodeFormat format,
                       long timestamp) {
        this.text = text;

        // The value is stored as given and is not checked against the raw bytes.
        this.numBits = numBits;

        this.format = format;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Returns only the text, so the object can be shown directly as its content.
        return text;
    }

}
