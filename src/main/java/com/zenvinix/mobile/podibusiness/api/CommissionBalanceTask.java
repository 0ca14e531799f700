/*
 * Fetches the commission balance with an authorized GET and reports every outcome as a MutablePair
 * posted on the default EventBus instead of returning or throwing. onRun builds a client and reads
 * the access token from private shared preferences. It then sorts the reply into success, invalid
 * token, temporary unavailability or failure. An invalid token leads to one refresh and a
 * recursive rerun of onRun, bounded by the attempts field, and a static counter lets only the
 * newest instance do any work.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.MutablePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;

public class CommissionBalanceTask extends BaseJob {

    private static final String TAG = CommissionBalanceTask.class.getSimpleName();

    /**
     * Shared by every instance of this class, and each constructor call bumps it, so its current
     * value is the id of the newest task.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Fixed at construction: with tasks created as ids 1, 2 and 3, only task 3 passes the check in
     * onRun, while tasks 1 and 2 end without posting anything.
     */
    private final int requestId = requestCounter.incrementAndGet();

    /**
     * This counts runs of this instance, including the retry started from inside onRun().
     */
    private int attempts;

    public CommissionBalanceTask() {

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int statusCode, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created request is run
        if (requestId != requestCounter.get()) {
            return;
        }
        // Counted after the id check, so a skipped run uses no attempt; the first run makes it 1
        // and the retry makes it 2.
        attempts++;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // A stalled call fails by timeout within these limits and ends as MutablePair(null,
            // null) through the catch.
            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.readTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(15, TimeUnit.SECONDS);

            OkHttpClient client = builder.build();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.INFLUENCER_COMMISSION_BALANCE_API;


            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request.Builder requestBuilder = new Request.Builder();
            // When no token is stored, the empty default is still sent as the Authorization header
            // value.
            String authToken = sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, "");
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, authToken);
            requestBuilder.get();
            requestBuilder.url(url);
            String resp = client.newCall(requestBuilder.build()).execute().body().string();

            // Tested on the raw text before parsing, so an unavailability reply that is not JSON
            // is reported as TEMPORARILY_UNAVAILABLE instead of failing in the JSONObject
            // constructor.
            if (!resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.has("status")) {
                    String loginApiResp = jsonObject.getString("status");
                    // getString throws when data is absent, which drops to the catch and posts
                    // MutablePair(null, null) even if status reported success.
                    String dataObj = jsonObject.getString("data");
                    if (loginApiResp != null && loginApiResp.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        // The first value is the server's own status text, which matched SUCCESS
                        // only ignoring case; the second is data converted to a string for the
                        // subscriber to parse.
                        EventBus.getDefault().post(new MutablePair(loginApiResp, dataObj));
                    } else {

                        EventBus.getDefault().post(new MutablePair(null, null));
                    }
                } else if (jsonObject.has("error")) {
                    String error = jsonObject.getString("error");
                    if (error.equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // Refresh the token and retry once
                        if (attempts < 2) {
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                // The retry re-enters onRun() and repeats the request-id check. If a
                                // newer CommissionBalanceTask was created in the meantime, the
                                // retry returns without reporting any MutablePair.
                                onRun();
                            } else {
                                EventBus.getDefault().post(new MutablePair(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new MutablePair(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new MutablePair(null, null));
                    }
                } else {
                    EventBus.getDefault().post(new MutablePair(null, null));
                }
            } else {
                EventBus.getDefault().post(new MutablePair(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MutablePair(null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // onRun catches every Exception itself, so only other throwables can reach this hook.
        return null;
    }
}
