package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.JsonNamed;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PROFILE_NAME_API;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

/**
 * Profile update job. It reports through JsonNamed, with the outcome as the second value and null
 * as the first.
 */
public class UpdateProfileTask extends c.a.a.a.i_2 {

    private static final String TAG = UpdateProfileTask.class.getSimpleName();
    private String displayName;
    private String language;
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * The counter is static per class, so only the most recently built UpdateProfileTask does any
     * work. Older instances return from n() without an event.
     */
    private final int requestId = requestCounter.incrementAndGet();

    public UpdateProfileTask(String displayName, String language) {
        super(createJobParams());
        this.displayName = displayName;
        this.language = language;
    }

    private static c.a.a.a.o createJobParams() {
        c.a.a.a.o params = new c.a.a.a.o(1);
        params.i();
        params.h();
        return params;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void n() {

        if (requestId != requestCounter.get()) {
            // A newer request of this kind has been started
            return;
        }

        try {

            i.x.b_2 httpBuilder = new i.x.b_2()
                    .b(60, TimeUnit.SECONDS)
                    .d(60, TimeUnit.SECONDS)
                    .c(60, TimeUnit.SECONDS);
            i.x updateProfileClient = httpBuilder.a();

            String postUrl = BASE_URL + PROFILE_NAME_API;

            SharedPreferences sharedPreferences = b()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            i.v mediaType = i.v.d("application/json; charset=utf-8");
            JSONObject requestJson = new JSONObject();
            requestJson.put("display_name", String.valueOf(displayName));
            requestJson.put("language", String.valueOf(language));
            i.b0 postBody = i.b0.d(mediaType, requestJson.toString());

            i.a0.a_2 builder = new i.a0.a_2();
            // A missing ACCESS_TOKEN gives an empty string here, so the request is still built and
            // sent.
            builder.a(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""));
            builder.h(postBody);
            builder.j(postUrl);
            i.a0 updateProfileRequest = builder.b();
            String responseStr = updateProfileClient.a(updateProfileRequest).i().a().j();
            // The raw-text check runs before JSON parsing, so this label takes priority over any
            // status in the body.
            if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().l(new JsonNamed(null, TEMPORARILY_UNAVAILABLE));
            } else if (responseStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);

                    // A missing "status" throws, and the inner catch reports ERROR.
                    String status = jsonObject.getString("status");

                    // Both branches forward the server's status text as received, so its case may
                    // differ from SUCCESS. Compare it with equalsIgnoreCase.
                    if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                        EventBus.getDefault().l(new JsonNamed(null, status));
                    } else {
                        EventBus.getDefault().l(new JsonNamed(null, status));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().l(new JsonNamed(null, ERROR));
                }
            } else {
                EventBus.getDefault().l(new JsonNamed(null, ERROR));
            }

        } catch (Exception e) {
            // Failures before or during the call also end as ERROR, and are logged rather than
            // printed.
            Log.e(TAG, "Exception " + e);
            EventBus.getDefault().l(new JsonNamed(null, ERROR));
        }
    }
}
