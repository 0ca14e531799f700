// Stand-in for com.onesignal.OSNotificationAction (OneSignal Android SDK 3.x, not served here).
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType {
        Opened, ActionTaken
    }

    public ActionType type;
}
