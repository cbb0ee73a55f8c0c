// Stand-in for CameraX's ImageProxy: a camera frame made from a bitmap (the stand-in camera plays
// image files), converted to YUV_420_888 as a phone camera delivers it. With a viewport its crop
// rect is the centred part of the frame with the viewport's aspect ratio (CameraX's FILL_CENTER).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.util.Rational;
import java.nio.ByteBuffer;

public final class ImageProxy implements AutoCloseable {
    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        PlaneProxy(byte[] data, int rowStride) { buffer = ByteBuffer.wrap(data); this.rowStride = rowStride; }
        public ByteBuffer getBuffer() { return buffer; }
        public int getRowStride() { return rowStride; }
        /**
         * Every plane reports pixel stride 1 here, making U and V planar; CameraX reports the
         * device buffers' stride, which for U and V is often 2.
         */
        public int getPixelStride() { return 1; }
    }

    private final int width, height;
    private final PlaneProxy[] planes;
    private final Rect cropRect;
    private Runnable onClose;

    /** Converts the bitmap with the BT.601 full-range formulas; Y full size, U and V subsampled 2x2. */
    public ImageProxy(Bitmap bitmap, Rational viewPort, Runnable onClose) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int cropWidth = width, cropHeight = height;
        if (viewPort != null) {
            cropWidth = Math.min(width, height * viewPort.getNumerator() / viewPort.getDenominator());
            cropHeight = Math.min(height, width * viewPort.getDenominator() / viewPort.getNumerator());
        }
        int left = (width - cropWidth) / 2, top = (height - cropHeight) / 2;
        cropRect = new Rect(left, top, left + cropWidth, top + cropHeight);
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] y = new byte[width * height], u = new byte[cw * ch], v = new byte[cw * ch];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                y[j * width + i] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if ((i & 1) == 0 && (j & 1) == 0) {
                    int k = j / 2 * cw + i / 2;
                    u[k] = (byte) clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                    v[k] = (byte) clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                }
            }
        }
        planes = new PlaneProxy[] {new PlaneProxy(y, width), new PlaneProxy(u, cw), new PlaneProxy(v, cw)};
        this.onClose = onClose;
    }

    private static int clamp(double x) { return (int) Math.max(0, Math.min(255, Math.round(x))); }

    public int getFormat() { return ImageFormat.YUV_420_888; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public PlaneProxy[] getPlanes() { return planes; }
    public Rect getCropRect() { return new Rect(cropRect); }
    /**
     * Rotation is always 0 here, whereas CameraX reports the rotation that turns the frame
     * upright.
     */
    public ImageInfo getImageInfo() { return () -> 0; }

    /** Lets the stand-in camera deliver the next frame (once). */
    @Override public synchronized void close() {
        if (onClose != null) onClose.run();
        onClose = null;
    }

    /** The same frame as an android.media.Image over the same planes. */
    public Image getImage() {
        Image.Plane[] p = new Image.Plane[planes.length];
        for (int n = 0; n < p.length; n++) {
            PlaneProxy q = planes[n];
            p[n] = new Image.Plane() {
                @Override public int getRowStride() { return q.getRowStride(); }
                @Override public int getPixelStride() { return q.getPixelStride(); }
                @Override public ByteBuffer getBuffer() { return q.getBuffer(); }
            };
        }
        return new Image() {
            { mIsImageValid = true; }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return p; }
            @Override public Rect getCropRect() { return ImageProxy.this.getCropRect(); }
            @Override public void close() { ImageProxy.this.close(); }
        };
    }
}
