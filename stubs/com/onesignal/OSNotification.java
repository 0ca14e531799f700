// Stand-in for com.onesignal.OSNotification (OneSignal Android SDK 3.x, not served here).
package com.onesignal;

public class OSNotification {

    public boolean isAppInFocus;

    public OSNotificationPayload payload;
}
