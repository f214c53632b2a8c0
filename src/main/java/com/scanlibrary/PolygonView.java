/*
 * Shows and edits a four-corner crop frame held in a map from corner index to PointF. setPoints
 * swaps in a caller's map and redraws, and getPoints hands that same map back, so dragging changes
 * the caller's points directly. getOrderedPoints turns a plain list into indexed corners. Drawing
 * and touch both do nothing unless exactly four points are present, and dragged holds the corner
 * being moved between touch events.
 */
package com.scanlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A crop frame with four draggable corners: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
 * Dragging a corner moves the two sides that meet there, so the frame stays a rectangle.
 */
public class PolygonView extends View {

    /**
     * Keys 0 to 3 name the corners. The map given to setPoints is kept as it is, not copied.
     */
    private Map<Integer, PointF> points = new HashMap<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float cornerRadius;
    private int dragged = -1;

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The corner circles are 12 dp across in radius. Touch hit-testing uses twice this radius.
        cornerRadius = 12 * density;
        linePaint.setColor(Color.rgb(0x3F, 0xA9, 0xF5));
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.FILL);
    }

    public Map<Integer, PointF> getPoints() {
        return points;
    }

    public void setPoints(Map<Integer, PointF> points) {
        this.points = points;
        invalidate();
    }

    /**
     * Numbers the points by where they lie around their centre, as the class comment describes.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> pointFs) {
        PointF centre = new PointF();
        for (PointF p : pointFs) {
            // Each point adds its share of the mean, so after the loop centre is the average of
            // all points.
            centre.offset(p.x / pointFs.size(), p.y / pointFs.size());
        }
        Map<Integer, PointF> ordered = new HashMap<>();
        for (PointF p : pointFs) {
            // Bit 0 is set for the right half and bit 1 for the bottom half. For example, with
            // centre (50, 50), the point (10, 80) gets 0 + 2 = 2, bottom left.
            int index = (p.x < centre.x ? 0 : 1) + (p.y < centre.y ? 0 : 2);
            ordered.put(index, p);
        }
        return ordered;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawLine needs all four keys, so any other count draws nothing.
        if (points.size() != 4) {
            return;
        }
        // The order 0-1-3-2 goes around the frame instead of crossing it diagonally.
        drawLine(canvas, 0, 1);
        drawLine(canvas, 1, 3);
        drawLine(canvas, 3, 2);
        drawLine(canvas, 2, 0);
        for (PointF p : points.values()) {
            canvas.drawCircle(p.x, p.y, cornerRadius, cornerPaint);
            // A white fill followed by a stroke in the line colour gives outlined handles.
            canvas.drawCircle(p.x, p.y, cornerRadius, linePaint);
        }
    }

    private void drawLine(Canvas canvas, int from, int to) {
        PointF a = points.get(from);
        PointF b = points.get(to);
        canvas.drawLine(a.x, a.y, b.x, b.y, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points.size() != 4) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
                    // When hit areas overlap, the last matching entry in the map's iteration order
                    // wins.
                    if (Math.hypot(entry.getValue().x - x, entry.getValue().y - y) <= cornerRadius * 2) {
                        dragged = entry.getKey();
                    }
                }
                // Only a touch on a corner is claimed, so other touches pass through to views
                // below.
                return dragged != -1;
            case MotionEvent.ACTION_MOVE:
                if (dragged == -1) {
                    return false;
                }
                // Keeps the dragged corner inside the view's bounds.
                x = Math.max(0, Math.min(x, getWidth()));
                y = Math.max(0, Math.min(y, getHeight()));
                // XOR with 1 flips the column bit and XOR with 2 flips the row bit. Dragging
                // corner 3 therefore sets corner 2's y and corner 1's x.
                points.get(dragged).set(x, y);
                // The corner sharing this one's row takes its y, the one sharing its column its x.
                points.get(dragged ^ 1).y = y;
                points.get(dragged ^ 2).x = x;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                return true;
            default:
                return false;
        }
    }
}
