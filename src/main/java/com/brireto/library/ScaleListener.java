/*
 * Stores the scale factor of the latest pinch step, clamped to the min and max given at
 * construction, for callers to read with getScale.
 */
package com.brireto.library;

import android.view.ScaleGestureDetector;

public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private float scale;
    private float max, min;

    public ScaleListener(float min, float max){
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale = detector.getScaleFactor();
        // With min 0.5 and max 2, a factor of 3 is stored as 2; before the first onScale, getScale
        // returns 0.
        scale = Math.max(min, Math.min(scale, max));
        return true;
    }

    public float getScale(){
        return scale;
    }
}
