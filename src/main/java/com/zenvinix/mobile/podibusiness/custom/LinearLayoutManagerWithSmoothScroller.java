/*
 * A linear layout manager whose smooth scrolls bring the start of the target item flush with the
 * start of the list on both axes. Each smoothScrollToPosition call creates a fresh scroller, sets
 * its target and starts it. The scroller asks the outer manager which direction leads to the
 * target.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * The one-argument superclass constructor, given a null context, produces a vertical,
     * non-reversed layout.
     */
    protected LinearLayoutManagerWithSmoothScroller() {
        super(null);
    }

    private class SmoothScroller extends LinearSmoothScroller {

        public SmoothScroller(Context context) {
            super(context);
        }

        /**
         * The returned direction lets the scroller start moving before the target view has been
         * laid out.
         */
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        // SNAP_TO_START snaps the target item to the start of the list
        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }

        /**
         * Returns the same SNAP_TO_START as getHorizontalSnapPreference() above.
         */
        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }
    }

}
