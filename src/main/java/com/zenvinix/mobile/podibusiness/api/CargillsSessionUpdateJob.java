/*
 * Sends a card's session id, number, CVV and expiry to the card session update endpoint as a JSON
 * PUT from a background job queue. The outcome is reported by posting a NameHolder2 carrying a
 * status string on the default EventBus. The static counter and each instance's serial work
 * together so that only the most recently constructed job sends anything. Older queued instances
 * return at once without a request or an event.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.NameHolder2;
import com.zenvinix.mobile.podibusiness.util.MoneyUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Updates the card session in background
 */
public class CargillsSessionUpdateJob extends com.birbit.android.jobqueue.Job {

    private static final String TAG = CargillsSessionUpdateJob.class.getSimpleName();
    /**
     * Shared by all instances. Each constructor call increments it, so its current value marks the
     * newest job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int serial;

    private String sessionId;
    private String cvv;
    private String cardNumber;
    private String expiry;

    /**
     * The card values are only held on this instance here. They are encoded at send time in onRun.
     */
    public CargillsSessionUpdateJob(String sessionId, String cardNumber, String cvv, String expiry) {
        super(createPolicy());
        this.serial = instanceCounter.incrementAndGet();
        this.sessionId = sessionId;
        this.cvv = cvv;
        this.cardNumber = cardNumber;
        this.expiry = expiry;
    }


    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        // A job built before a newer one fails this check. For example, with jobs of serials 1 and
        // 2 queued back to back, the counter reads 2 when serial 1 runs, so it returns without a
        // request or an event.
        if(serial != instanceCounter.get()) {
            return;
        }

        try {
            // A new client is built on each run, with 60-second connect, read and write limits. A
            // timeout throws into the outer catch and becomes an ERROR event.
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();

            String url = PaymasterConstants.BASE_URL
                    + PaymasterConstants.MPG_CARGILLS_SESSION_UPDATE;

            // The access token stored under ACCESS_TOKEN becomes the Authorization header. If none
            // is stored, the header value is an empty string.
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                    PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            // Each card value passes through MoneyUtils.encode before it goes into the body. The
            // endpoint receives the keys sessionId, cardNumber, cvv and exp.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", MoneyUtils.encode(sessionId));
            jsonObject.put("cardNumber", MoneyUtils.encode(cardNumber));
            jsonObject.put("cvv", MoneyUtils.encode(cvv));
            jsonObject.put("exp", MoneyUtils.encode(expiry));

            String json = jsonObject.toString();

            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, json);
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION,
                    preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.put(body);
            requestBuilder.url(url);

            // Blocks the queue's worker thread until the whole body is read. The HTTP status code
            // is not checked, so the response is judged only by its text.
            String result = client.newCall(requestBuilder.build()).execute().body().string();
            // A body containing the TEMPORARILY_UNAVAILABLE marker goes straight to an event
            // carrying that marker, before any JSON parsing.
            if (!result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                if(result != null) {
                    try {
                        JSONObject objectJSONObject = new JSONObject(result);
                        String status = objectJSONObject.getString("status");
                        // Both branches post the same event type with the server's status.
                        // Subscribers must therefore compare the status string themselves.
                        if(status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(
                                    new NameHolder2(status));
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(
                                    new NameHolder2(status));
                        }
                    } catch (Exception e) {
                        // A body that is not JSON, or that lacks a status key, lands here and is
                        // reported as ERROR.
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(
                                new NameHolder2(PaymasterConstants.ERROR));
                    }

                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(
                            new NameHolder2(PaymasterConstants.ERROR));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(
                        new NameHolder2(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            // Network failures and timeouts are logged and then reported as ERROR, so the caller
            // still gets an event.
            Log.e(TAG, "Exception " + e);
            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new NameHolder2(PaymasterConstants.ERROR));
        }

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    /**
     * Runs at priority 1 and only when the queue sees a network connection. It is not persisted,
     * so the queue holds the card data only in memory.
     */
    private static com.birbit.android.jobqueue.Params createPolicy() {
        com.birbit.android.jobqueue.Params policy = new com.birbit.android.jobqueue.Params(1);
        policy.requireNetwork();
        policy.setPersistent(false);
        return policy;
    }
}
