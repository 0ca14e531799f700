/*
 * Keeps no state and makes no requests; it only shows the layout and waits for OK.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.podibusiness.R;

/**
 * Tells the user the service is under maintenance. OK closes it.
 */
public class UnderMaintainaceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_maintenance);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish returns to whichever activity opened this one.
                finish();
            }
        });
    }
}
