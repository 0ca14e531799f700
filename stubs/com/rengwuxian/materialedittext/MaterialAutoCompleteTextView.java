// Stand-in for com.rengwuxian.materialedittext.MaterialAutoCompleteTextView (MaterialEditText 2.1.4, served but
// needing the unserved com.android.support appcompat-v7): the app uses it only as an AutoCompleteTextView.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Lacks the library's floating label and error text; its own XML attributes are ignored here.
 */
public class MaterialAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public MaterialAutoCompleteTextView(Context context) {
        super(context);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
