// Stand-in for com.onesignal.OSSubscriptionState (OneSignal Android SDK 3.x, not served here): without a push service
// the device is never registered, so it has no user id.
package com.onesignal;

public class OSSubscriptionState {

    /**
     * Always null here; OneSignal returns the device's player id once it has registered.
     */
    public String getUserId() {
        return null;
    }
}
