/*
 * Styling helpers that change the view passed in. One sets the theme's touch-feedback drawable as
 * the foreground; the other turns off automatic capitalisation.
 */
package com.zenvinix.mobile.podibusiness.util;

import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Small view styling helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Gives the view the theme's touch feedback (selectableItemBackground) as its foreground. */
    public static void applyClickEffect(RelativeLayout view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        // With resolveRefs true, resourceId holds the drawable resource, and getDrawable builds a
        // separate drawable for each view.
        view.setForeground(view.getContext().getDrawable(value.resourceId));
    }

    /** Button text as written, not upper-cased. */
    public static void styleButton(Button button) {
        // Overrides any textAllCaps set by the theme or style.
        button.setAllCaps(false);
    }
}
