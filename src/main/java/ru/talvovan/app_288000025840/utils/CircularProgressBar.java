/*
 * Draws a full grey ring and, over it, a green arc whose sweep is the percent ratio. Both setters
 * clamp their value to 0..1 and redraw.
 */
package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the download goes on: the percent ratio (0..1) is
 * the filled part, the thickness ratio the ring's width as a part of its radius.
 */
public class CircularProgressBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progress = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float thicknessRatio = 0.1f;
    private float percentRatio = 0f;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(Color.parseColor("#DDDDDD"));
        progress.setStyle(Paint.Style.STROKE);
        progress.setColor(Color.parseColor("#3C9A3C"));
    }

    public void setCircleThicknessRatio(float ratio) {
        thicknessRatio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    public void setPercentRatio(float ratio) {
        // NaN is mapped to 0 because Math.min and Math.max would pass NaN through.
        percentRatio = Float.isNaN(ratio) ? 0f : Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    public float getPercentRatio() {
        return percentRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The stroke is recomputed on each draw, so a change of size needs no extra handling.
        float stroke = radius * thicknessRatio;
        track.setStrokeWidth(stroke);
        progress.setStrokeWidth(stroke);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A stroke is centred on its path, so the oval is inset by half the stroke to keep the
        // ring inside the view: 200x100 with ratio 0.1 gives radius 50, stroke 5, r 47.5.
        float r = radius - stroke / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(oval, track);
        // An angle of -90 starts the arc at the top, and the positive sweep runs clockwise; a
        // ratio of 0.25 sweeps 90 degrees.
        canvas.drawArc(oval, -90f, 360f * percentRatio, false, progress);
    }
}
