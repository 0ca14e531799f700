// Stand-in for com.mastercard.gateway.android.sdk.GatewayCallback (Mastercard Gateway Android SDK, not served here).
package com.mastercard.gateway.android.sdk;

public interface GatewayCallback {

    void onSuccess(GatewayMap response);

    void onError(Throwable throwable);
}
