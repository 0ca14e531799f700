// Stand-in for com.mastercard.gateway.android.sdk.Gateway3DSecureCallback (Mastercard Gateway Android SDK, not served here).
// on3DSecureCancel is a default method here because only some of the app's screens implement it.
package com.mastercard.gateway.android.sdk;

public interface Gateway3DSecureCallback {

    void on3DSecureComplete(GatewayMap response);

    default void on3DSecureCancel() {
    }
}
