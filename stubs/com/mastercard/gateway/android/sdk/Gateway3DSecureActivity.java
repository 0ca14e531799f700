// Stand-in for com.mastercard.gateway.android.sdk.Gateway3DSecureActivity (Mastercard Gateway Android SDK, not served
// here): the screen Gateway.start3DSecureActivity opens. It has no issuer to talk to, so it returns the gateway's
// answer at once: unpaid, unless a test has called Gateway.setTestPayment.
package com.mastercard.gateway.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

public class Gateway3DSecureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(Gateway.EXTRA_TITLE));
        setResult(RESULT_OK, new Intent().putExtra(Gateway.EXTRA_ACS_RESULT, new Gson().toJson(Gateway.acsResult())));
        finish();
    }
}
