/*
 * A button that, when inflated from XML, reads index 0 of its CustomFontButton styleable
 * attributes as an asset path and loads that font as its typeface. loadTypeface can also be called
 * later, and getTTFName returns the path from the most recent attempt.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import com.zenvinix.mobile.podibusiness.R;

public class CustomFontButton extends AppCompatButton {

    String ttfName, logTag = CustomFontButton.class.getName();

    public CustomFontButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(context, attributeSet);
    }

    private void applyAttributes(Context context, AttributeSet attributeSet) {

        //get attributes
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CustomFontButton);

        //load typeface
        loadTypeface(context, typedArray.getString(0));

        //recycle resources
        typedArray.recycle();

    }

    public boolean loadTypeface(Context context, String fontNamePathExclTTF) {

        Typeface typeface;
        // The path is recorded before loading, so getTTFName reports the requested path even when
        // loading fails.
        ttfName = fontNamePathExclTTF;

        // Any exception from createFromAsset is logged and turned into false, which leaves the
        // current typeface unchanged.
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontNamePathExclTTF);
        } catch (Exception e) {
            Log.e(logTag, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;

    }

    public String getTTFName() {
        return ttfName;
    }
}
