/*
 * Pinch zoom for an image view: every touch event goes to a ScaleGestureDetector whose listener
 * multiplies a running zoom, kept between 1 and MAX_ZOOM, and applies each step to a matrix as a
 * scale about the pinch focus. At zoom 1 the view fits the image with FIT_CENTER. The first step
 * copies the fitted matrix and switches to MATRIX mode, and a return to 1 switches back.
 */
package pl.sylafen.satview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view and zooms it with a pinch, from 1 (not
 * zoomed) up to MAX_ZOOM.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector detector;
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamps so that zoom times factor stays in 1..MAX_ZOOM: at zoom 3 a pinch scale
                // of 2 gives min(4, 6) / 3 = 1.33, so zoom ends at exactly 4.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * d.getScaleFactor())) / zoom;
                if (zoom == 1f) {
                    // Zoom starts from the fitted image.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom *= factor;
                matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                // Once the zoom is clamped back to 1, FIT_CENTER refits the image instead of
                // keeping the matrix.
                if (zoom == 1f) resetZoom();
                return true;
            }
        });
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Claims every event, so the view keeps receiving the rest of a two-finger gesture.
        return true;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void resetZoom() {
        zoom = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }
}
