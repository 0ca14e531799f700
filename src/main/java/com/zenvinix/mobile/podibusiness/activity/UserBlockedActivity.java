/*
 * Shows a blocked-user screen. Both option1Btn and the back key call finishAffinity, which
 * finishes this activity and the activities below it that share its affinity in the task.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvinix.mobile.podibusiness.R;

public class UserBlockedActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_blocked);
        findViewById(R.id.option1Btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAffinity();
            }
        });
    }
}
