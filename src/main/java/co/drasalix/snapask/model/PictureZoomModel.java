/*
 * Zooms and pans the image with its own matrix laid over a fit-to-center placement. The scale
 * detector multiplies mScale and mZoom by a clamped factor. The gesture detector pans only while
 * zoomed and turns a confirmed tap into a click. Both go through applyZoom, which returns to the
 * plain fitted view once the scale falls back to 1.
 */
package co.drasalix.snapask.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen picture view: pinch to zoom (1x to 4x), drag to pan, a single tap clicks the view.
 */
public class PictureZoomModel extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix mZoom = new Matrix();
    private float mScale = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public PictureZoomModel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the factor so mScale times factor stays between 1 and MAX_SCALE: at
                // mScale 3 a pinch factor of 2 gives min(2, 4/3) = 1.33, and mScale becomes 4.
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                mScale *= factor;
                mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x there is nothing to pan. The distances are the last position minus the
                // current one, so they are negated to move the image with the finger.
                if (mScale > 1f) {
                    mZoom.postTranslate(-distanceX, -distanceY);
                    applyZoom();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    private void applyZoom() {
        // A scale at or below 1 also drops any pan, so zooming back out shows the fitted image.
        if (mScale <= 1f) {
            mZoom.reset();
            mScale = 1f;
        }
        // The zoom works on top of the view's own fitted image matrix.
        setScaleType(mScale > 1f ? ScaleType.MATRIX : ScaleType.FIT_CENTER);
        if (mScale > 1f && getDrawable() != null) {
            Matrix fit = new Matrix();
            fit.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            // postConcat applies mZoom after the fit, so the gesture focus points and pan offsets
            // work in view pixels.
            fit.postConcat(mZoom);
            setImageMatrix(fit);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the gesture's later events coming
        // to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
