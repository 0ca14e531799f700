// Stand-in for com.onesignal.OSNotificationPayload (OneSignal Android SDK 3.x, not served here).
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public String body;

    public JSONObject additionalData;
}
