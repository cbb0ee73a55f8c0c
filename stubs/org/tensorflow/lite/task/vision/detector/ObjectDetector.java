// Stand-in for TFLite Task vision's ObjectDetector (Android-only). No model is run and nothing is
// decoded: it locates codes as dense edges with OpenCV (Sobel gradient, blur, Otsu threshold,
// close and open, external contours), labelled "bar_code" when the edges run mostly across the
// box and "qr_code" otherwise, boxes in the input's coordinates.
package org.tensorflow.lite.task.vision.detector;

import android.graphics.RectF;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectDetector {
    private final int maxResults;

    private ObjectDetector(int maxResults) {
        this.maxResults = maxResults;
    }

    /** The model file must exist and be readable; its contents are not used. */
    public static ObjectDetector createFromFileAndOptions(File modelFile, ObjectDetectorOptions options)
            throws IOException {
        new FileInputStream(modelFile).close();
        return new ObjectDetector(options.maxResults);
    }

    public List<Detection> detect(TensorImage image) {
        List<Detection> detections = new ArrayList<>();
        Mat gray = new Mat();
        Utils.bitmapToMat(image.getBitmap(), gray);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        // Codes are dense edges: the gradient, blurred, thresholded and closed into one blob a code.
        Mat gx = new Mat(), gy = new Mat(), edges = new Mat();
        Imgproc.Sobel(gray, gx, CvType.CV_32F, 1, 0);
        Imgproc.Sobel(gray, gy, CvType.CV_32F, 0, 1);
        Core.absdiff(gx, Scalar.all(0), gx);
        Core.absdiff(gy, Scalar.all(0), gy);
        Core.add(gx, gy, edges);
        edges.convertTo(edges, CvType.CV_8U, 0.25);
        Imgproc.blur(edges, edges, new Size(7, 7));
        Imgproc.threshold(edges, edges, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.morphologyEx(edges, edges, Imgproc.MORPH_CLOSE, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 9)));
        Imgproc.morphologyEx(edges, edges, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5)));
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint contour : contours) {
            Rect r = Imgproc.boundingRect(contour);
            if (r.width < 12 || r.height < 12) continue;
            // A barcode's edges run across it; a QR code's run both ways.
            double across = Core.sumElems(gx.submat(r)).val[0], down = Core.sumElems(gy.submat(r)).val[0];
            detections.add(detection(new RectF(r.x, r.y, r.x + r.width, r.y + r.height), across > 3 * down ? "bar_code" : "qr_code"));
        }
        // A negative maxResults, as in TFLite, means no limit.
        return maxResults >= 0 && detections.size() > maxResults ? detections.subList(0, maxResults) : detections;
    }

    private static Detection detection(RectF box, String label) {
        // Every detection scores 0.9 here; a model scores each on its own.
        return new Detection(box, Collections.singletonList(new Category(label, 0.9f)));
    }

    public void close() {
    }

    public static class ObjectDetectorOptions {
        private final int maxResults;

        private ObjectDetectorOptions(int maxResults) {
            this.maxResults = maxResults;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private int maxResults = -1;

            public Builder setMaxResults(int maxResults) {
                this.maxResults = maxResults;
                return this;
            }

            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public ObjectDetectorOptions build() {
                return new ObjectDetectorOptions(maxResults);
            }
        }
    }
}
