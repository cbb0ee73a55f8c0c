package app.detect.geometry;

import android.content.Context;

import java.io.File;

public class BitmapUtils {

    public static final BitmapUtils converter = new BitmapUtils();

    /**
     * The file in the app's private storage where the named model is kept; it is not created
     * here.
     */
    public File getFile(Context context, String name) {
        // Only builds the path; whether the file exists is not checked.
        return new File(context.getFilesDir(), name);
    }
}
