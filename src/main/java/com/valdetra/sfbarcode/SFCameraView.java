/*
 * Stacks a camera preview, a viewfinder, an overlay and a message label in one frame, from bottom
 * to top, each filling the frame. Callers use the getters to reach the preview and the overlay.
 * setExpiredVisibility shows the label with a given message or hides it, and it posts that change
 * to the UI thread so it can be called from another thread.
 */
package com.valdetra.sfbarcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;

import com.ralbedex.scanner.ViewFinderView;
import com.ralbedex.scanner.tensorflow.view.ar.ArOverlayView;

public class SFCameraView extends FrameLayout {

    /**
     * Visibility changes are posted to the UI thread via the text view's context, which must be an
     * Activity.
     */
    public void setExpiredVisibility(Boolean isVisible, final String message) {
        ((Activity) textView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isVisible) {
                    // The given message replaces the label text, including the default text set in
                    // the constructor.
                    textView.setText(message);
                    textView.setVisibility(VISIBLE);
                } else {
                    // GONE means the label neither draws nor takes part in layout.
                    textView.setVisibility(GONE);
                }
            }
        });
    }

    private PreviewView previewView;
    private ViewFinderView viewFinderView;
    private ArOverlayView arOverlayView;
    private TextView textView;
    public PreviewView getPreviewView() { return  previewView;}
    public ArOverlayView getArOverlayView() { return  arOverlayView; }
    public SFCameraView(@NonNull Context context) {
        this(context, null);
    }

    public SFCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Every constructor ends here, so the children are built whichever form is called. */
    public SFCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.previewView = new PreviewView(context, attrs);
        this.viewFinderView = new ViewFinderView(context, attrs);
        this.arOverlayView = new ArOverlayView(context, attrs);
        this.textView = new TextView(context, attrs);
        this.textView.setGravity(Gravity.CENTER);
        this.textView.setTextSize(18);
        this.textView.setPadding(20, 0, 20,0);
        this.textView.setTextColor(Color.parseColor("#C0C0C0"));
        this.textView.setText("The Example SDK licence validation failed. Your licence key has expired!");
        // One centred, parent-filling params object is shared by all four children.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.addView(previewView, params);
        this.addView(viewFinderView, params);
        this.addView(arOverlayView, params);
        // The label is added last, so it draws above the preview and the overlays.
        this.addView(textView, params);
        // The label starts hidden, and only setExpiredVisibility with true shows it.
        this.textView.setVisibility(GONE);
        this.previewView.setVisibility(VISIBLE);
    }
}
