/*
 * Draws one gray line across the full width at the bottom of the canvas the recycler view passes
 * to this decoration, beneath its items.
 */
package com.brireto.baseui.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brireto.R;

/**
 * Divider line drawn along the bottom of a recycler view.
 */

public class BriretoRecyclerViewDivider extends RecyclerView.ItemDecoration {

    private Paint paint = new Paint();
    private int lineWidth = 3 * 2; // 6px

    public BriretoRecyclerViewDivider () {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        paint.setColor(ContextCompat.getColor(parent.getContext(), R.color.border_gray));
        float startX = 0;
        // lineWidth / 2 is 3, and the stroke is centered on its path, so the 6 px line spans from
        // height - 6 to height and stays inside the canvas.
        float startY = c.getHeight() - (lineWidth / 2);
        float stopX = c.getWidth();
        float stopY = c.getHeight() - (lineWidth / 2);
        c.drawLine(startX, startY, stopX, stopY, paint);
    }
}
