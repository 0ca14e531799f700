// Stand-in for com.timqi.sectorprogressview.ColorfulRingProgressView (timqi SectorProgressView, not served here): a
// ring whose arc, starting at the top, covers the given percent (0-100).
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorfulRingProgressView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float percent;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Fixed 8dp stroke; the library's stroke width, colour and start angle attributes are
        // ignored.
        ringPaint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // Flat gray, not the library's two-colour gradient.
        ringPaint.setColor(Color.DKGRAY);
        canvas.drawArc(bounds, -90, 360 * percent / 100f, false, ringPaint);
    }
}
