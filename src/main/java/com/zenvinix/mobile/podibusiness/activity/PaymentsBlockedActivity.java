/*
 * Keeps no state and makes no requests; its only action closes itself, so the previous activity in
 * the back stack shows again.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.podibusiness.R;

/**
 * Shown when the server rejects a payment request: payments are blocked for this account. OK
 * returns to the screen that asked.
 */
public class PaymentsBlockedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_blocked);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is returned to the caller; closing is the whole response.
                finish();
            }
        });
    }
}
