package app.detect;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public interface Detector {

    /**
     * Finds the codes in the bitmap; each location is in the bitmap's pixels.
     */
    ArrayList<DetectionResult> recognize(Bitmap bitmap);

    void setNumThreads(int numThreads);

    class DetectionResult {
        public final String id;
        public final String label;
        public final float confidence;
        /**
         * Mutable: the scanner maps it in place from detector input to frame pixels.
         */
        public RectF location;
        /**
         * The colour the box is drawn in; the scanner's accent colour until set.
         */
        public int color = 0xFF1AB3FB;
        /**
         * Corners of the decoded code in frame pixels, set once a decoder reports them.
         */
        public PointF topLeft;
        public PointF topRight;
        public PointF bottomRight;
        public PointF bottomLeft;

        public DetectionResult(String id, String label, float confidence, RectF location) {
            this.id = id;
            this.label = label;
            this.confidence = confidence;
            // The rect is kept, not copied, so mapping it in place also changes the caller's rect.
            this.location = location;
        }

        /**
         * A copy of the rect mapped through the matrix (frame to view), for drawing over the
         * preview; the rect itself is left as it is.
         */
        public RectF mapToView(Matrix matrix, RectF rect) {
            // Copied first, since mapRect writes its result into the rect it is given.
            RectF mapped = new RectF(rect);
            matrix.mapRect(mapped);
            return mapped;
        }
    }
}
