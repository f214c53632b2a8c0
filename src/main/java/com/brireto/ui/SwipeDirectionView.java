/*
 * Draws a light gray horizontal double-headed arrow across the vertical middle of the canvas. It
 * is a stroked line between two filled, notched arrowheads whose tips sit padding pixels in from
 * each edge. Both paths are rebuilt on every draw from the size fields, which are used directly as
 * canvas pixels.
 */
package com.brireto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brireto.R;

public class SwipeDirectionView extends View {
    Paint arrowPaint = new Paint();
    Path arrowPath = new Path();
    Path linePath = new Path();
    Paint linePaint = new Paint();

    int arrowLength = 40;
    int arrowHeight = 20;
    int lineWidth = 5;
    int arrowIndent = 5;
    int padding = 20;

    public SwipeDirectionView(Context context) {
        super(context);
    }
    /**
     * Only this constructor sets up the paints; with the one-argument constructor they keep
     * Paint's defaults.
     */
    public SwipeDirectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        arrowPaint.setColor(ContextCompat.getColor(context, R.color.lightGray));
        arrowPaint.setStrokeWidth(lineWidth);
        arrowPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(ContextCompat.getColor(context, R.color.lightGray));
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paths are fields reused between draws, so they must be cleared here, or each draw
        // would append to the old shape.
        arrowPath.reset();
        linePath.reset();

        int h = canvas.getHeight() / 2;

        // Left arrowhead
        int startX = padding + arrowLength - arrowIndent;
        // With padding 20, arrowLength 40 and arrowIndent 5, startX is 55. The head runs through
        // (55,h), (60,h+20), (20,h) and (60,h-20) and returns to (55,h), putting the tip at x=20
        // and the notch at 55.
        arrowPath.moveTo(startX, h);
        arrowPath.lineTo(startX + arrowIndent,  h + arrowHeight);
        arrowPath.lineTo(startX + arrowIndent - arrowLength,  h);
        arrowPath.lineTo(startX + arrowIndent - arrowLength + arrowLength,  h - arrowHeight);
        arrowPath.lineTo(startX + arrowIndent - arrowLength + arrowLength - arrowIndent, h);

        linePath.moveTo(startX + arrowIndent - arrowLength + arrowLength - arrowIndent, h);
        // For a canvas 400 pixels wide this is 345. The right head mirrors the left one with its
        // tip at 380 and its notch at 345, so the line joins the two notches.
        int startXRight = canvas.getWidth() - padding - arrowLength + arrowIndent;
        linePath.lineTo(startXRight, h);

        arrowPath.moveTo(startXRight, h);
        arrowPath.lineTo(startXRight - arrowIndent,  h + arrowHeight);
        arrowPath.lineTo(startXRight - arrowIndent + arrowLength,  h);
        arrowPath.lineTo((startXRight - arrowIndent + arrowLength) - arrowLength,  h - arrowHeight);
        arrowPath.lineTo((startXRight - arrowIndent + arrowLength) - arrowLength + arrowIndent, h);
        arrowPath.close();

        canvas.drawPath(arrowPath, arrowPaint);
        canvas.drawPath(linePath, linePaint);
    }
}
