/*
 * Marks the tokenization info as shown in preferences when the screen opens, and closes the screen
 * when the back area is tapped.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.podibusiness.R;

public class TokenizationInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tokenization_info);

        prefsEditor.putBoolean("is_tokenization_info_shown", true);
        // commit writes synchronously, so the flag is stored before the layout is used.
        prefsEditor.commit();

        findViewById(R.id.backRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
