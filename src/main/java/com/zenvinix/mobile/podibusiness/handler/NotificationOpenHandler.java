package com.zenvinix.mobile.podibusiness.handler;

import com.onesignal.d0;
import com.onesignal.f0;
import com.onesignal.o0;

import org.json.JSONObject;

public class NotificationOpenHandler implements o0.u {
    private static final String TAG = "a";

    @Override
    public void a(f0 result) {

        d0.a_2 action = result.b.a;
        JSONObject data = result.a.b.f;

    }


}
