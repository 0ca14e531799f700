/*
 * Sends a new display name and language to the profile endpoint in an authorized PUT with a JSON
 * body, and posts the outcome on the default EventBus as a JsonNamed with a null first value and a
 * status second. The server's "status" is forwarded exactly as received. A body containing the
 * unavailability marker posts TEMPORARILY_UNAVAILABLE. Unparseable replies and other exceptions
 * post ERROR. The job is persistent and needs network, and a static counter lets only the newest
 * instance run.
 */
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

public class UpdateProfileTask extends com.birbit.android.jobqueue.Job {

    private static final String TAG = UpdateProfileTask.class.getSimpleName();
    private String displayName;
    private String language;
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * The counter is static per class, so only the most recently built UpdateProfileTask does any
     * work. Older instances return from onRun() without an event.
     */
    private final int requestId = requestCounter.incrementAndGet();

    public UpdateProfileTask(String displayName, String language) {
        super(createJobParams());
        this.displayName = displayName;
        this.language = language;
    }

    private static com.birbit.android.jobqueue.Params createJobParams() {
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1);
        params.requireNetwork();
        // persist() makes the queue keep a pending update across app restarts.
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() {

        if (requestId != requestCounter.get()) {
            // A newer request of this kind has been started
            return;
        }

        try {

            // A new client with 60-second connect, read and write timeouts is built on every run;
            // a timeout ends in the outer catch as ERROR.
            okhttp3.OkHttpClient.Builder httpBuilder = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient updateProfileClient = httpBuilder.build();

            String postUrl = BASE_URL + PROFILE_NAME_API;

            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
            JSONObject requestJson = new JSONObject();
            // A null name or language is sent as the text "null", because String.valueOf converts
            // null that way.
            requestJson.put("display_name", String.valueOf(displayName));
            requestJson.put("language", String.valueOf(language));
            okhttp3.RequestBody postBody = okhttp3.RequestBody.create(mediaType, requestJson.toString());

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            // Uses the stored access token as saved, or an empty value when none is stored.
            builder.header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""));
            // The profile is updated with PUT, not POST, carrying the same JSON body.
            builder.put(postBody);
            builder.url(postUrl);
            okhttp3.Request updateProfileRequest = builder.build();
            String responseStr = updateProfileClient.newCall(updateProfileRequest).execute().body().string();
            // The marker test runs before parsing, so any body that contains it is reported as
            // unavailable.
            if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new JsonNamed(null, TEMPORARILY_UNAVAILABLE));
            } else if (responseStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);

                    // A reply without "status" throws here, and the inner catch posts ERROR.
                    String status = jsonObject.getString("status");

                    // Both branches post the status string exactly as received, so any failure
                    // status from the server reaches subscribers unchanged.
                    if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                        EventBus.getDefault().post(new JsonNamed(null, status));
                    } else {
                        EventBus.getDefault().post(new JsonNamed(null, status));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new JsonNamed(null, ERROR));
                }
            } else {
                EventBus.getDefault().post(new JsonNamed(null, ERROR));
            }

        } catch (Exception e) {
            // Network failures, timeouts and a missing body are logged and reported as ERROR.
            Log.e(TAG, "Exception " + e);
            EventBus.getDefault().post(new JsonNamed(null, ERROR));
        }
    }
}
