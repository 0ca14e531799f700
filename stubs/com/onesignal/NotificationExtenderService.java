// Stand-in for com.onesignal.NotificationExtenderService (OneSignal Android SDK 3.x, not served here). No push
// service delivers work to it, so it never calls onNotificationProcessing by itself.
package com.onesignal;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public abstract class NotificationExtenderService extends JobIntentService {

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    /**
     * Empty here; OneSignal's version builds the received result from the intent and calls
     * onNotificationProcessing.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
    }
}
