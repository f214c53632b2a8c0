/*
 * Custom view that draws a heartbeat-like line across its full width, made of three parallel
 * strokes with a zigzag notch around the centre. onDraw recomputes the centre, the outer stroke
 * heights and the two break points from the canvas size. It then strokes a white line above, a
 * dark blue line through the centre and a white line below. Each stroke reuses its own Path. Sizes
 * are fixed pixel values and are not scaled for screen density.
 */
package com.brireto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brireto.R;

public class HeartBeatBorderView extends View {
    int  primaryColor;
    int  whiteColor;
    Paint paint = new Paint();
    Path firstPath = new Path();
    Path secondPath = new Path();
    Path thirdPath = new Path();

    /**
     * breakSize is both the horizontal half-span of the notch and the height of its peak and dip;
     * halfBreakWidth sets how far inward from each break point they sit; halfLine works out to 5.
     */
    int breakSize      = 30,
        halfBreakWidth = 15,
        lineWidth      = 10,
        halfLine       = lineWidth / 2,
        topY, bottomY;

    Point leftBreak = new Point(0, 0), rightBreak = new Point(0, 0), center = new Point(0, 0);

    public HeartBeatBorderView(Context context) {
        super(context);
        initialize();
    }

    public HeartBeatBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void initialize() {
        paint.setStyle(Paint.Style.STROKE);
        setColors();
    }

    public void setColors() {
        primaryColor = ContextCompat.getColor(getContext(), R.color.briretoDarkBlue);
        whiteColor = ContextCompat.getColor(getContext(), R.color.white);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null)
            return;

        // The paths are fields reused on every frame, so they are reset first or segments from
        // earlier draws would pile up.
        clearPaths();

        // On a 200 by 100 canvas, the centre is (100,50), topY is 40 and bottomY is 60, the breaks
        // fall at x 70 and 130, and the middle stroke peaks at (85,20) and dips to (115,80).
        center.set(canvas.getWidth() / 2, canvas.getHeight() / 2);
        topY = center.y - lineWidth;
        bottomY = center.y + lineWidth;

        leftBreak.set(center.x - breakSize, center.y);
        rightBreak.set(center.x + breakSize, center.y);

        drawFirstPath(canvas);
        drawSecondPath(canvas);
        drawThirdPath(canvas);
    }

    private void clearPaths() {
        firstPath.reset();
        secondPath.reset();
        thirdPath.reset();
    }

    private void drawThirdPath(Canvas canvas) {
        thirdPath.moveTo(0, bottomY);
        thirdPath.lineTo(leftBreak.x + halfLine, bottomY);
        // The lower stroke moves its peak and dip down by lineWidth; in the 200 by 100 example
        // they land at (85,40) and (115,100).
        thirdPath.lineTo(leftBreak.x + halfBreakWidth, bottomY - breakSize + lineWidth);
        thirdPath.lineTo(rightBreak.x - halfBreakWidth, bottomY + breakSize + lineWidth);
        thirdPath.lineTo(rightBreak.x + halfLine, bottomY);
        thirdPath.lineTo(canvas.getWidth(), bottomY);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(whiteColor);
        canvas.drawPath(thirdPath, paint);
    }

    private void drawSecondPath(Canvas canvas) {
        secondPath.moveTo(0, center.y);
        secondPath.lineTo(leftBreak.x, center.y);
        secondPath.lineTo(leftBreak.x + halfBreakWidth, center.y - breakSize);
        secondPath.lineTo(rightBreak.x - halfBreakWidth, center.y + breakSize);
        secondPath.lineTo(rightBreak.x, center.y);
        secondPath.lineTo(canvas.getWidth(), center.y);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(primaryColor);
        canvas.drawPath(secondPath, paint);
    }

    private void drawFirstPath(Canvas canvas) {
        firstPath.moveTo(0, topY);
        firstPath.lineTo(leftBreak.x - halfLine, topY);
        // The upper stroke moves its peak and dip up by lineWidth; in the 200 by 100 example they
        // land at (85,0) and (115,60).
        firstPath.lineTo(leftBreak.x + halfBreakWidth, topY - breakSize - lineWidth);
        firstPath.lineTo(rightBreak.x - halfBreakWidth, topY + breakSize - lineWidth);
        firstPath.lineTo(rightBreak.x - halfLine, topY);
        firstPath.lineTo(canvas.getWidth(), topY);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(whiteColor);
        canvas.drawPath(firstPath, paint);
    }
}
