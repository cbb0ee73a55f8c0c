package app.scan.overlay;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;

import com.ralbedex.demo.R;
import com.ralbedex.scanner.tensorflow.view.ar.ArOverlayView;

public class FlipView extends FrameLayout {
    private PreviewView previewView;
    private SurfaceView surfaceView;
    private ArOverlayView arOverlayView;

    public FlipView(@NonNull Context context) {
        this(context, null);
    }

    public FlipView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Every constructor ends here, so the children are built whichever form is called. */
    public FlipView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.previewView = new PreviewView(context, attrs);
        this.arOverlayView = new ArOverlayView(context, attrs);
        this.surfaceView = new SurfaceView(context, attrs);
        // The guide is drawn on this surface above the camera preview; a translucent format lets
        // the preview show through the cleared guide area.
        this.surfaceView.setZOrderOnTop(true);
        this.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // All three children fill the frame; the guide surface is added last, so it is on top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.addView(previewView, params);
        this.addView(arOverlayView, params);
        this.addView(surfaceView, params);
        this.previewView.setVisibility(VISIBLE);
    }

    public SurfaceView getSurfaceView() { return surfaceView;}

    public PreviewView getPreviewView() { return previewView;}
    public ArOverlayView getArOverlayView() { return arOverlayView;}

    public void playFlipAnimation(Context context) {
        Animator flip = AnimatorInflater.loadAnimator(context, R.animator.flip);
        // The animator turns this whole view, the preview and the guide together.
        flip.setTarget(this);
        flip.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A flip ends facing the user again, so the view is left unturned for the back side.
                setRotationY(0f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        flip.start();
    }
}
