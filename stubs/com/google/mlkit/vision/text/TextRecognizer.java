// Stand-in for ML Kit's TextRecognizer (native, Android-only): the image is written to a temporary
// PNG and read by Debian's tesseract (`tesseract file.png stdout`) on a background thread; each
// non-empty output line is a Line, and lines are grouped into a TextBlock per paragraph (runs
// separated by blank lines). The result comes back as a play-services Task.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class TextRecognizer {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "text-recognizer");
        thread.setDaemon(true);
        return thread;
    });

    /** Tesseract reads text best at 20-40 px a line, so narrower images are enlarged first. */
    private static final int MIN_WIDTH = 1200;

    TextRecognizer() {
    }

    /** The pixels are read now, so the caller may recycle the bitmap before the task ends. */
    public Task<Text> process(InputImage image) {
        // rotationDegrees is ignored here; ML Kit reads the image turned by it.
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap.getWidth() < MIN_WIDTH) {
            int height = Math.round(bitmap.getHeight() * (float) MIN_WIDTH / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, MIN_WIDTH, Math.max(height, 1), true);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        return Tasks.call(EXECUTOR, () -> recognize(argb, w, h));
    }

    public void close() {
    }

    private static Text recognize(int[] argb, int w, int h) throws IOException, InterruptedException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, argb, 0, w);
        File png = File.createTempFile("text-recognizer", ".png");
        try {
            ImageIO.write(image, "png", png);
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String output;
            try (InputStream in = process.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                output = bytes.toString(StandardCharsets.UTF_8);
            }
            if (process.waitFor() != 0) throw new IOException("tesseract failed on " + png);
            return toText(output);
        } finally {
            png.delete();
        }
    }

    private static Text toText(String output) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        for (String raw : output.split("\n", -1)) {
            String line = raw.replace("\f", "").trim();
            if (!line.isEmpty()) {
                lines.add(new Text.Line(line));
            } else if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines = new ArrayList<>();
            }
        }
        if (!lines.isEmpty()) blocks.add(new Text.TextBlock(lines));
        return new Text(blocks);
    }
}
