/*
 * Intercepts context-menu actions on an AppCompat edit text: the clipboard ids stop here before
 * the base class sees them, while every other id, such as select all, goes through unchanged.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that refuses cut, copy and paste, so amounts and passwords are typed by hand.
 */
public class NoCopyPaseEditText extends AppCompatEditText {

    public NoCopyPaseEditText(Context context) {
        super(context);
    }

    public NoCopyPaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoCopyPaseEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.cut || id == android.R.id.copy || id == android.R.id.paste) {
            // Returning false marks the action as not handled, so neither the field nor the
            // clipboard changes.
            return false;
        }
        return super.onTextContextMenuItem(id);
    }
}
