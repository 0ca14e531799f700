// Stand-in for com.mastercard.gateway.android.sdk.Gateway (Mastercard Gateway Android SDK, not served here).
// A card-payment service: it answers unpaid (session updates fail, 3-D Secure ends AUTHENTICATION_FAILED)
// unless a test's own call to setTestPayment hands it the issuer's 3-D Secure result to pay with.
package com.mastercard.gateway.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Gateway {

    public enum Region {
        /**
         * Only MTF exists here, while the SDK also has regions such as EUROPE and NORTH_AMERICA.
         */
        MTF
    }

    static final int REQUEST_3D_SECURE = 10000;
    static final String EXTRA_HTML = "com.mastercard.gateway.android.HTML";
    static final String EXTRA_TITLE = "com.mastercard.gateway.android.TITLE";
    static final String EXTRA_ACS_RESULT = "com.mastercard.gateway.android.ACS_RESULT";

    private static GatewayMap testAcsResult;

    private String merchantId;
    private Region region;

    /**
     * For tests only. A non-null map makes the gateway pay: session updates succeed and 3-D Secure
     * ends with this result. null (the default) makes it answer unpaid.
     */
    public static void setTestPayment(GatewayMap acsResult) {
        testAcsResult = acsResult;
    }

    static GatewayMap acsResult() {
        return testAcsResult != null ? testAcsResult : new GatewayMap().set("summaryStatus", "AUTHENTICATION_FAILED");
    }

    public Gateway setMerchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public Gateway setRegion(Region region) {
        this.region = region;
        return this;
    }

    public void updateSession(final String sessionId, final String apiVersion, final GatewayMap payload, final GatewayCallback callback) {
        final boolean paying = testAcsResult != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paying) {
                callback.onSuccess(new GatewayMap().set("merchant", merchantId).set("version", apiVersion)
                        .set("session.id", sessionId).set("session.updateStatus", "SUCCESS"));
            } else {
                callback.onError(new Exception("Session " + sessionId + " was not updated: the card was declined"));
            }
        });
    }

    public static void start3DSecureActivity(Activity activity, String html, String title) {
        Intent intent = new Intent(activity, Gateway3DSecureActivity.class);
        intent.putExtra(EXTRA_HTML, html);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, REQUEST_3D_SECURE);
    }

    public static boolean handle3DSecureResult(int requestCode, int resultCode, Intent data, Gateway3DSecureCallback callback) {
        if (requestCode != REQUEST_3D_SECURE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACS_RESULT)) {
            callback.on3DSecureComplete(new GatewayMap(data.getStringExtra(EXTRA_ACS_RESULT)));
        } else {
            callback.on3DSecureCancel();
        }
        return true;
    }
}
