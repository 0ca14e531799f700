// Stand-in for com.onesignal.OSNotificationOpenResult (OneSignal Android SDK 3.x, not served here).
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;

    public OSNotificationAction action;
}
