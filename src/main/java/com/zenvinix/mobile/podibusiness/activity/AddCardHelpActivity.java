/*
 * Shows a static help screen about adding a card, using the base activity's shared setup.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;

import com.zenvinix.mobile.podibusiness.R;

public class AddCardHelpActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_help);
    }
}
