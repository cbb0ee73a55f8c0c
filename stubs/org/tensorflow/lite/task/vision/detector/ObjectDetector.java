// Stand-in for TFLite Task vision's ObjectDetector (Android-only). No model is run: it locates the
// QR codes with OpenCV's QRCodeDetector and the other codes with ZXing, labelled "qr_code" and
// "bar_code", boxes in the input's coordinates.
package org.tensorflow.lite.task.vision.detector;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.ZxingBarcodes;
import com.google.mlkit.vision.barcode.common.Barcode;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.QRCodeDetector;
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
        Bitmap bitmap = image.getBitmap();
        List<Detection> detections = new ArrayList<>();
        Mat gray = new Mat();
        Mat points = new Mat();
        Utils.bitmapToMat(bitmap, gray);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        if (new QRCodeDetector().detectMulti(gray, points)) {
            // Four corners (x, y) per code.
            float[] xy = new float[(int) (points.total() * points.channels())];
            points.get(0, 0, xy);
            for (int i = 0; i < xy.length; i += 8) {
                RectF box = new RectF(xy[i], xy[i + 1], xy[i], xy[i + 1]);
                for (int j = 2; j < 8; j += 2) box.union(xy[i + j], xy[i + j + 1]);
                detections.add(detection(box, "qr_code"));
            }
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        for (Barcode barcode : ZxingBarcodes.decode(argb, w, h)) {
            if (barcode.getFormat() != Barcode.FORMAT_QR_CODE) {
                detections.add(detection(new RectF(barcode.getBoundingBox()), "bar_code"));
            }
        }
        // A negative maxResults, as in TFLite, means no limit.
        return maxResults >= 0 && detections.size() > maxResults ? detections.subList(0, maxResults) : detections;
    }

    private static Detection detection(RectF box, String label) {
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
