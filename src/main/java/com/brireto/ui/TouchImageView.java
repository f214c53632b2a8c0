/*
 * Draws its image through one Matrix, with mZoom tracking the scale relative to the fitted size.
 * Each touch goes to a ScaleGestureDetector for pinches and a GestureDetector for drags and double
 * taps, and each of these edits mMatrix in place. After each pinch or drag, applyMatrix pulls the
 * image back into position. fitImage resets both the matrix and mZoom whenever the drawable or the
 * view size changes.
 */
package com.brireto.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image and lets the user pinch to zoom (up to 5x), drag the zoomed
 * image and double tap to fit it again.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so mZoom stays between 1 and MAX_ZOOM. For example, at mZoom 4 a
                // pinch factor of 1.5 is cut to 5/4 = 1.25, which gives exactly 5. At mZoom 1 the
                // lower bound is 1, so the image can't shrink below its fitted size.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / mZoom));
                mZoom *= factor;
                // Scales about the pinch focus so the point under the fingers stays put, before
                // the edge correction runs.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so they are
                // negated to make the image follow the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitImage();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from the superclass constructor, before this class is set up.
        if (mScaleDetector != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size makes any zoom or pan meaningless, so the image is fitted again at zoom 1.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same guard as in setImageDrawable. Until the detectors exist, touches get default
        // handling.
        if (mScaleDetector == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Keep a parent pager from taking the gesture while the image is zoomed.
        if (mZoom > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        mZoom = 1f;
        // An image with no drawable, an unlaid view or no intrinsic size (for example a plain
        // colour drawable) gets the identity matrix instead of a fit.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            mMatrix.reset();
        } else {
            // CENTER scales the image uniformly until it just fits, then centres it, so at mZoom 1
            // one side fills the view.
            mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image centred along a side it doesn't fill, and its edges at the view's edges along
     * a side it overfills.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Gives the image's current on-screen rectangle under mMatrix, which correction then
            // compares with the view size on each axis.
            mMatrix.mapRect(bounds);
            mMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Example with size 100: an image spanning 10 to 70 (60 wide) moves by 40/2 - 10 = 10, to 20
     * to 80. An image spanning 20 to 220 moves by -20. One spanning -120 to 80 moves by +20. An
     * image that overfills with both edges outside needs 0.
     */
    private static float correction(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
