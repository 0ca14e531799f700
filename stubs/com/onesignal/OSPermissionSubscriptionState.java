// Stand-in for com.onesignal.OSPermissionSubscriptionState (OneSignal Android SDK 3.x, not served here).
package com.onesignal;

import android.content.Context;

public class OSPermissionSubscriptionState {

    private final Context context;

    OSPermissionSubscriptionState(Context context) {
        this.context = context;
    }

    public OSPermissionState getPermissionStatus() {
        return new OSPermissionState(context);
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return new OSSubscriptionState();
    }
}
