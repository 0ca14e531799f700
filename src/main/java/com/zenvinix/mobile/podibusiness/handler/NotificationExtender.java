package com.zenvinix.mobile.podibusiness.handler;

import com.onesignal.h0;
import com.onesignal.u;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.json.JSONException;

public class NotificationExtender extends u {
    private static final String TAG = NotificationExtender.class.getSimpleName();

    @Override
    protected boolean k(h0 receivedResult) {
        try {
            // Only payloads whose b.f holds a numeric "type" of 10 can return true. A non-numeric
            // type throws JSONException, which ends in false.
            if (receivedResult.b == null || receivedResult.b.f == null || !receivedResult.b.f.has("type") || receivedResult.b.f.getInt("type") != 10) {
                return false;
            }else if(receivedResult.a){
                return true;
            }else if((receivedResult.b.f.has("category") && receivedResult.b.f.getString("category").equalsIgnoreCase(PaymasterConstants.CELEBRATION))) {
                return false;
            }else if((receivedResult.b.f.has("category") && receivedResult.b.f.getString("category").equalsIgnoreCase("in_app_notification"))) {
                return false;
            } else {
                // Missing or unlisted categories return true. Celebration, in_app_notification and
                // in_app_media_notification return false.
                return !receivedResult.b.f.has("category") || !receivedResult.b.f.getString("category").equalsIgnoreCase("in_app_media_notification");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


}
