/*
 * Decides, for each incoming OneSignal notification, whether its default display is suppressed.
 * Returning true from onNotificationProcessing tells OneSignal the notification was handled, so it
 * is not shown. Non-type-10 payloads are always shown. A type-10 payload is suppressed while the
 * app is in focus. In the background, a type-10 payload is shown only for the celebration,
 * in_app_notification and in_app_media_notification categories.
 */
package com.zenvinix.mobile.podibusiness.handler;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.json.JSONException;

public class NotificationExtender extends NotificationExtenderService {
    private static final String TAG = NotificationExtender.class.getSimpleName();

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        try {
            // Only payloads whose payload.additionalData holds a numeric "type" of 10 can return true. A non-numeric
            // type throws JSONException, which ends in false.
            if (receivedResult.payload == null || receivedResult.payload.additionalData == null || !receivedResult.payload.additionalData.has("type") || receivedResult.payload.additionalData.getInt("type") != 10) {
                return false;
            }else if(receivedResult.isAppInFocus){
                return true;
            }else if((receivedResult.payload.additionalData.has("category") && receivedResult.payload.additionalData.getString("category").equalsIgnoreCase(PaymasterConstants.CELEBRATION))) {
                return false;
            }else if((receivedResult.payload.additionalData.has("category") && receivedResult.payload.additionalData.getString("category").equalsIgnoreCase("in_app_notification"))) {
                return false;
            } else {
                // Returns false, so the notification is shown, only for in_app_media_notification.
                // A missing category or any other category returns true and is suppressed.
                return !receivedResult.payload.additionalData.has("category") || !receivedResult.payload.additionalData.getString("category").equalsIgnoreCase("in_app_media_notification");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a JSON read throws, so a malformed payload falls back to normal
        // display.
        return false;
    }


}
