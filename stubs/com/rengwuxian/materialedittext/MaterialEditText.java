// Stand-in for com.rengwuxian.materialedittext.MaterialEditText (MaterialEditText 2.1.4, served but needing the
// unserved com.android.support appcompat-v7): the app uses it only as an EditText.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Lacks the library's floating label and error text; its own XML attributes are ignored here.
 */
public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
