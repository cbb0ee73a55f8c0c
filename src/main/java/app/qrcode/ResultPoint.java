/*
 * An empty type used here for ScanResult2's point arrays.
 */
package app.qrcode;

public class ResultPoint {
}
