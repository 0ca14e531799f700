/*
 * Fetches the user's profile with a GET to the profile endpoint as a background job and announces
 * the result as an AffiliationCodeCompletedEvent on the default EventBus. As in the sibling tasks,
 * a static counter gives each instance a ticket, and only the newest instance does any work when
 * run. This class neither reads nor changes the StringBuilder passed to the constructor. On
 * success it hands the builder back in the event, together with the mobile number already held in
 * shared preferences.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.AffiliationCodeCompletedEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ProfileLoadTask extends BaseJob {

    private static final String TAG = ProfileLoadTask.class.getSimpleName();
    /**
     * Class-wide ticket source. Each constructor call increments it, so a stale instance can
     * detect that a newer one exists.
     */
    private static final AtomicInteger attemptCounter = new AtomicInteger(0);
    private final int ticket;
    /**
     * Starts at 0 and rises by one on each onRun call on this instance. The invalid-token branch
     * allows a retry only while it is below 2.
     */
    private int attempts;
    private SharedPreferences prefs;
    private StringBuilder mobileBuilder;


    public ProfileLoadTask(StringBuilder mobileBuilder) {
        ticket = attemptCounter.incrementAndGet();
        this.mobileBuilder = mobileBuilder;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int statusCode, Throwable throwable) {

    }


    @Override
    public void onRun() {
        if (ticket != attemptCounter.get())
            return;

        attempts++;
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient okHttpClient = builder.build();
            final String url = PaymasterConstants.BASE_URL + PaymasterConstants.PROFILE_API;

            prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF,
                    ContextWrapper.MODE_PRIVATE);

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);

            String result = okHttpClient.newCall(requestBuilder.build()).execute().body().string();
            if (result != null && !result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.has("status")) {
                        String status = response.getString("status");
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            // Throws when data is absent or is not an object. That lands in the
                            // inner catch, which posts an all-null event instead of SUCCESS.
                            JSONObject jsEvent = response.getJSONObject("data");

                            SharedPreferences.Editor editor = prefs.edit();
                            // The mobile number comes from preferences, not from the response, and
                            // is empty when no earlier save stored USER_MOBILE_NUMBER.
                            String mobile = prefs.getString(PaymasterConstants.USER_MOBILE_NUMBER, "");
                            EventBus.getDefault().post(new AffiliationCodeCompletedEvent(PaymasterConstants.SUCCESS, mobile, mobileBuilder));
                        } else {
                            // Unlike the invalid-token path, this forwards a non-success status
                            // verbatim, so subscribers see the server's own status string.
                            EventBus.getDefault().post(new AffiliationCodeCompletedEvent(status, null, null));
                        }
                    } else if (response.has("error") && response.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        if (attempts < 2) {
                            // A successful refresh reruns onRun recursively, which reads the token
                            // from preferences again. The return stops this call from also posting
                            // an event.
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                onRun();
                                return;
                            }
                            EventBus.getDefault().post(new AffiliationCodeCompletedEvent(PaymasterConstants.INVALID_TOKEN, null, null));
                        } else {
                            EventBus.getDefault().post(new AffiliationCodeCompletedEvent(PaymasterConstants.ERROR, null, null));
                        }
                    } else {
                        EventBus.getDefault().post(new AffiliationCodeCompletedEvent(PaymasterConstants.ERROR, null, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new AffiliationCodeCompletedEvent(null, null, null));
                }
            } else if (result == null) {
                EventBus.getDefault().post(new AffiliationCodeCompletedEvent(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null, null));
            } else {
                EventBus.getDefault().post(new AffiliationCodeCompletedEvent(PaymasterConstants.ERROR, null, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new AffiliationCodeCompletedEvent(null, null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }


}
