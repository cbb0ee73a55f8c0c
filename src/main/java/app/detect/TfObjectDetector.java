/*
 * Runs a TensorFlow Lite Task Library object detector, loaded from a model file, on bitmaps and
 * turns each detection into a DetectionResult. The constructor builds options capped at ten
 * results and four threads. It keeps the options builder so that setNumThreads can rebuild the
 * detector from the same file with a new thread count. recognize and setNumThreads share the
 * detector field, and a successful rebuild swaps in the new instance.
 */
package app.detect;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.vision.detector.Detection;
import org.tensorflow.lite.task.vision.detector.ObjectDetector;

public class TfObjectDetector implements Detector {

    public ObjectDetector detector;
    public final File modelFile;

    public final ObjectDetector.ObjectDetectorOptions.Builder optionsBuilder;
    public TfObjectDetector(File modelFile) throws IOException {
        this.modelFile = modelFile;
        // The detector reports no more than ten detections per image.
        optionsBuilder = ObjectDetector.ObjectDetectorOptions.builder().setMaxResults(10);
        optionsBuilder.setBaseOptions(
                BaseOptions.builder().setNumThreads(4).build());
        detector = ObjectDetector.createFromFileAndOptions(modelFile, optionsBuilder.build());
    }

    @Override
    public ArrayList<DetectionResult> recognize(Bitmap bitmap) {
        // This section pairs with endSection below, so the detection work shows as one span in a
        // system trace.
        android.os.Trace.beginSection("recognizeImage");
        TensorImage tensorImage = TensorImage.fromBitmap(bitmap);

        List<Detection> output = detector.detect(tensorImage);
        int i = 0;
        ArrayList<DetectionResult> detectionResults = new ArrayList<>();
        for (Detection detection : output) {
            // Each result takes the top category at index 0 of its detection, and its id is the
            // running index as text, so three detections get ids "0", "1" and "2".
            detectionResults.add(new DetectionResult("" + i++, detection.getCategories().get(0).getLabel(), detection.getCategories().get(0).getScore(), detection.getBoundingBox()));
        }
        android.os.Trace.endSection();
        return detectionResults;
    }

    @Override
    public void setNumThreads(int nThreads) {
        if (detector != null) {
            // The shared builder is changed in place, so later rebuilds keep this thread count.
            optionsBuilder.setBaseOptions(
                    BaseOptions.builder().setNumThreads(nThreads).build());
            try {
                // The old detector is closed only once the new one is built, so a failed rebuild
                // keeps the old one working.
                ObjectDetector rebuilt = ObjectDetector.createFromFileAndOptions(modelFile, optionsBuilder.build());
                detector.close();
                detector = rebuilt;
            } catch (Exception e) {
                // If the rebuild fails, the error is printed and the old detector stays in use,
                // while the builder already holds the new thread count.
                e.printStackTrace();
            }
        }
    }
}
