/*
 * Stand-in for SpeedView's PointerSpeedometer, which no registry here serves: a View that keeps the
 * speed set through speedTo or speedPercentTo (0 to 100 on its scale) and draws a plain gauge, an
 * arc filled up to that speed with the number and unit beneath.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class PointerSpeedometer extends View {
    private static final float MAX_SPEED = 100;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float speed;
    private String unit = "";
    private float unitTextSize = 28;

    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * The body is empty, so trembling is never applied here. The library's gauge shakes the needle
     * around the speed when this is on.
     */
    public void setWithTremble(boolean withTremble) {
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void setUnitUnderSpeedText(boolean unitUnderSpeedText) {
    }

    public void setUnitTextSize(float unitTextSize) {
        this.unitTextSize = unitTextSize;
        invalidate();
    }

    /**
     * The stub sets the speed at once and limits it only below 0. The library animates the needle
     * toward the target and keeps it within its maximum.
     */
    public void speedTo(float speed) {
        this.speed = Math.max(0, speed);
        invalidate();
    }

    public void speedPercentTo(int percent) {
        speedTo(MAX_SPEED * percent / 100f);
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        arcBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcBounds, 135, 270, false, arcPaint);
        arcPaint.setColor(Color.rgb(21, 101, 192));
        canvas.drawArc(arcBounds, 135, 270 * Math.min(speed, MAX_SPEED) / MAX_SPEED, false, arcPaint);
        textPaint.setTextSize(unitTextSize * 2);
        canvas.drawText(String.format(Locale.US, "%.1f", speed), getWidth() / 2f, getHeight() / 2f, textPaint);
        textPaint.setTextSize(unitTextSize);
        canvas.drawText(unit, getWidth() / 2f, getHeight() / 2f + unitTextSize * 1.5f, textPaint);
    }
}
