// Stand-in for com.onesignal.OSNotificationReceivedResult (OneSignal Android SDK 3.x, not served here).
package com.onesignal;

public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;

    public boolean isAppInFocus;
}
