// Stand-in for com.jackpocket.scratchoff.ScratchoffController (jackpocket ScratchOff 1.x, not served here). It counts
// the share of the scratch layer the user's touches have covered (cells of one touch radius); once that share reaches
// the threshold it clears the layer (fading it out when asked) and runs the completion callback. The layer does not
// show the partial scratches.
package com.jackpocket.scratchoff;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class ScratchoffController implements View.OnTouchListener {

    private double thresholdPercent;
    private int touchRadiusPx;
    private boolean fadeOnClear;
    private boolean clearOnThresholdReached;
    private Runnable completionCallback;
    private View scratchableLayout;
    private final Set<Long> scratchedCells = new HashSet<>();
    private boolean thresholdReached;

    public ScratchoffController(Context context) {
    }

    public ScratchoffController setThresholdPercent(double thresholdPercent) {
        this.thresholdPercent = thresholdPercent;
        return this;
    }

    public ScratchoffController setTouchRadiusDip(Context context, int dip) {
        touchRadiusPx = Math.max(1, (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f));
        return this;
    }

    public ScratchoffController setFadeOnClear(boolean fadeOnClear) {
        this.fadeOnClear = fadeOnClear;
        return this;
    }

    public ScratchoffController setClearOnThresholdReached(boolean clearOnThresholdReached) {
        this.clearOnThresholdReached = clearOnThresholdReached;
        return this;
    }

    public ScratchoffController setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
        return this;
    }

    /** The behind view is what the cleared layer uncovers; it needs nothing from the controller. */
    public ScratchoffController attach(View scratchableLayout, View behindView) {
        this.scratchableLayout = scratchableLayout;
        scratchedCells.clear();
        thresholdReached = false;
        scratchableLayout.setOnTouchListener(this);
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (thresholdReached || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        int columns = (view.getWidth() + touchRadiusPx - 1) / touchRadiusPx;
        int rows = (view.getHeight() + touchRadiusPx - 1) / touchRadiusPx;
        for (int i = 0; i < event.getHistorySize(); i++) {
            scratch(event.getHistoricalX(i), event.getHistoricalY(i), columns, rows);
        }
        scratch(event.getX(), event.getY(), columns, rows);
        if (scratchedCells.size() >= thresholdPercent * columns * rows) {
            thresholdReached = true;
            if (clearOnThresholdReached) {
                if (fadeOnClear) {
                    view.animate().alpha(0f);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
            if (completionCallback != null) {
                completionCallback.run();
            }
        }
        return true;
    }

    // marks every cell whose centre lies within one touch radius of the point
    private void scratch(float x, float y, int columns, int rows) {
        int column = (int) (x / touchRadiusPx);
        int row = (int) (y / touchRadiusPx);
        for (int c = column - 1; c <= column + 1; c++) {
            for (int r = row - 1; r <= row + 1; r++) {
                float dx = (c + 0.5f) * touchRadiusPx - x;
                float dy = (r + 0.5f) * touchRadiusPx - y;
                if (c >= 0 && r >= 0 && c < columns && r < rows && dx * dx + dy * dy <= (float) touchRadiusPx * touchRadiusPx) {
                    scratchedCells.add(((long) r << 32) | c);
                }
            }
        }
    }

    // nothing runs in the background, so there is nothing to pause or resume
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        if (scratchableLayout != null) {
            scratchableLayout.setOnTouchListener(null);
        }
    }
}
