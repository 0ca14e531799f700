/*
 * Implements OneSignal's opened-notification callback, reading the tapped action's type and the
 * payload's additionalData from the open result.
 */
package com.zenvinix.mobile.podibusiness.handler;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {
    private static final String TAG = NotificationOpenHandler.class.getSimpleName();

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        OSNotificationAction.ActionType action = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

    }


}
