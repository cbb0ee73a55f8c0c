// Stand-in for CameraX's PreviewView: shows the stand-in camera's frames in an ImageView child,
// centre-cropped to fill the view (FILL_CENTER).
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Rational;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    private final ImageView picture;
    private final Preview.SurfaceProvider surfaceProvider = this::show;

    public PreviewView(Context context) { this(context, null); }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void show(Bitmap frame) {
        new Handler(Looper.getMainLooper()).post(() -> picture.setImageBitmap(frame));
    }

    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

    /**
     * This ViewPort holds only the view's aspect ratio; CameraX's also carries the display
     * rotation.
     */
    public ViewPort getViewPort() {
        return getWidth() > 0 && getHeight() > 0 ? new ViewPort(new Rational(getWidth(), getHeight())) : null;
    }

    /** What the view shows (the centred part of the last frame, at the view's size), or null before the first frame. */
    public Bitmap getBitmap() {
        if (picture.getDrawable() == null || getWidth() == 0 || getHeight() == 0) return null;
        Bitmap shown = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(shown));
        return shown;
    }

    public MeteringPointFactory getMeteringPointFactory() { return new MeteringPointFactory(getWidth(), getHeight()); }
}
