/*
 * Fetches the terms and conditions as a JSON array with a plain GET and posts them to subscribers
 * as a NamedArrayEntry on the default EventBus. Unlike the BaseJob tasks, it extends the job
 * queue's Job directly, builds its own params and sends no token. Only the newest instance runs. A
 * SUCCESS reply with non-null data posts the array, and an unavailable marker posts
 * TEMPORARILY_UNAVAILABLE. Every other outcome, exceptions included, posts ERROR with no array.
 */
package com.zenvinix.mobile.podibusiness.api;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.NamedArrayEntry;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

public class TermsAndConditionsTask extends com.birbit.android.jobqueue.Job {

    private static final String TAG = TermsAndConditionsTask.class.getSimpleName();
    /**
     * Bumped by each constructor; a task whose requestId no longer matches returns from onRun
     * without posting.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int requestId;

    public TermsAndConditionsTask() {
        super(createParams());
        this.requestId = instanceCounter.incrementAndGet();
    }

    /**
     * Static because it is called in the super(...) argument, before the instance exists.
     * requireNetwork holds the job until the queue sees a connection, and persist asks the queue
     * to store the job so it can outlive the process.
     */
    private static com.birbit.android.jobqueue.Params createParams() {
        // Job parameters with priority 1
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1);
        params.requireNetwork();
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int code, Throwable throwable) {

    }

    @Override
    public void onRun() {
        if (requestId != instanceCounter.get()) {
            // Abort if a newer request has superseded this one.
            return;
        }
        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();
            String httpUrl = BASE_URL + GET_TAndC;
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.get();
            requestBuilder.url(httpUrl);
            String responseStr = client.newCall(requestBuilder.build()).execute().body().string();
            if (responseStr != null) {
                if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NamedArrayEntry(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                JSONObject jsonResponse;
                // Parse and field errors inside this block post ERROR at once; getString throws if
                // the status key is missing.
                try {
                    jsonResponse = new JSONObject(responseStr);
                    String status = jsonResponse.getString("status");
                    // A SUCCESS reply with JSON-null data, or any other status, falls out of these
                    // checks to the ERROR post at the end of onRun.
                    if (status != null) {
                        if (status.equalsIgnoreCase(SUCCESS)) {
                            if (!jsonResponse.isNull("data")) {
                                JSONArray data = jsonResponse.getJSONArray("data");
                                EventBus.getDefault().post(new NamedArrayEntry(SUCCESS, data));
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedArrayEntry(ERROR, null));
                    return;
                }
            }
        } catch (Exception e) {
        }
        // Reached after a non-success reply, null data, or a network or body failure swallowed by
        // the outer catch.
        EventBus.getDefault().post(new NamedArrayEntry(ERROR, null));
    }

    /**
     * Exceptions from onRun's own code are all caught there, so only Errors would reach this
     * method.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
