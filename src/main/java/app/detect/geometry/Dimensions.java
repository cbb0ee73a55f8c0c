/*
 * Holds an immutable whole-number width and height.
 */
package app.detect.geometry;

public class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(int width, int height, int d) {
        this.width = width;
        this.height = height;
    }
}
