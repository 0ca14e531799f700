/*
 * A LinearLayout that clips all of its drawing, children included, to a rounded rectangle over its
 * bounds. onSizeChanged rebuilds the clip path from the current size and cornerRadius. draw
 * applies the clip between save and restore, so it ends with this view's drawing.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundedCornerLinearLayout extends LinearLayout {

    Path clipPath;
    float cornerRadius;

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        RectF selfBounds = new RectF(0,0,width,height);
        clipPath = new Path();
        clipPath.addRoundRect(selfBounds, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }

    /**
     * The stored radius takes effect only when onSizeChanged next rebuilds the path. invalidate
     * only redraws with the current path.
     */
    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
        invalidate();
    }




}
