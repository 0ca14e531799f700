// Stand-in for com.jaygoo.widget.RangeSeekBar (Jay-Goo RangeSeekBar 3.x, not served here): a seek bar with one
// (left) thumb over [min, max]. setProgress and dragging the thumb report the value through onRangeChanged; the
// right value reported is the range's max.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private float minValue = 0f;
    private float maxValue = 100f;
    private float value;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        // Unlike the library, this reads none of the rsb_ XML attributes, so the range stays 0 to
        // 100 until setRange is called.
        super(context, attrs);
        thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(thumbRadius / 3);
        thumbPaint.setColor(Color.DKGRAY);
    }

    /** Only the single-thumb mode is drawn, whatever the mode. */
    public void setSeekBarMode(int seekBarMode) {
    }

    /**
     * The library throws IllegalArgumentException unless max exceeds min, but any pair is taken
     * here; update applies max before min, so reversed bounds pin every value to min.
     */
    public void setRange(float min, float max) {
        minValue = min;
        maxValue = max;
        value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public void setProgress(float value) {
        update(value, false);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private void update(float newValue, boolean fromUser) {
        value = Math.max(minValue, Math.min(maxValue, newValue));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, value, maxValue, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        float y = getHeight() / 2f;
        float fraction = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0f;
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawCircle(left + fraction * (right - left), y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        float fraction = width > 0 ? Math.max(0f, Math.min(1f, (event.getX() - left) / width)) : 0f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                update(minValue + fraction * (maxValue - minValue), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(minValue + fraction * (maxValue - minValue), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
