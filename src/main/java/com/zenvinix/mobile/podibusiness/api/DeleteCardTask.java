/*
 * Deletes a saved card by id with an authorized POST whose JSON body is empty, then posts the
 * server's status and data as a ValueHolderAlt on the default EventBus. Each task gets an id from
 * a static counter at construction, and onRun does nothing unless that id is still the latest.
 * Every outcome, exceptions included, is reported as an event rather than thrown.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.ValueHolderAlt;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;

public class DeleteCardTask extends BaseJob {

    private static final String TAG = DeleteCardTask.class.getSimpleName();

    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();
    /**
     * Appended to the query string as text, so for id 42 the url ends in /card/delete?id=42.
     */
    private final Long cardId;

    private int attempts;

    public DeleteCardTask(Long cardId) {
        this.cardId = cardId;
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
        attempts++;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = builder.build();
            String url = PaymasterConstants.BASE_URL + "/card/delete?id=" + cardId;
            MediaType JSON =
                    MediaType.parse("application/json; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String tokenId = sharedPreferences.getString(PaymasterConstants.PUSH_TOKEN_ID, "");
            // The id travels in the url, so this empty body only satisfies OkHttp's rule that a
            // POST carries a body.
            RequestBody postBody = RequestBody.create(JSON, "");
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(postBody);
            requestBuilder.url(url);
            String resp = client.newCall(requestBuilder.build()).execute().body().string();
            if (!resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(resp);

                // Any status is forwarded as is, failure as well as success, so the subscriber
                // must read the first value; a missing data key throws and ends in
                // ValueHolderAlt(null, null).
                if (resp != null && jsonObject.has("status")) {
                    String deleteCardApiResp = jsonObject.getString("status");
                    String message = jsonObject.getString("data");
                    EventBus.getDefault().post(new ValueHolderAlt(deleteCardApiResp, message));
                } else {
                    EventBus.getDefault().post(new ValueHolderAlt(null, null));
                }
            } else {
                // The marker is found by a substring test on the raw body, before any JSON parsing
                // is tried.
                EventBus.getDefault().post(new ValueHolderAlt(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ValueHolderAlt(null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // Exceptions are handled inside onRun, so none of them reach this hook from it.
        return null;
    }
}
