/*
 * Sends a PUT with sessionId and uniqueId (sent as cardId), both passed through
 * ValidationUtils.encode, and reports the server's status as a TokenName on the default EventBus.
 * One of two session-update endpoints is picked by cardType. Like the other jobs, it needs
 * network, is persisted and uses a static counter, so only the most recently created instance
 * sends anything. Transport and parsing failures become a TokenName carrying ERROR. A body
 * containing the TEMPORARILY_UNAVAILABLE text is reported as that constant.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionUpdateJob extends com.birbit.android.jobqueue.Job {

    private final static String TAG = SessionUpdateJob.class.getSimpleName();
    /**
     * Shared by every instance; each constructor increments it, and onRun compares against it to
     * skip superseded jobs.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final int jobId;
    private String sessionId;
    private String uniqueId;
    private String cardType;

    public SessionUpdateJob(String sessionId, String uniqueId, String cardType) {
        super(buildParams());
        jobId = counter.incrementAndGet();
        this.sessionId = sessionId;
        this.uniqueId = uniqueId;
        this.cardType = cardType;
    }

    private static com.birbit.android.jobqueue.Params buildParams() {

        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1);
        params.requireNetwork();
        params.persist();
        return params;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {

        // only the most recently created job runs
        if (jobId != counter.get()) {
            // For example, with jobs 1 and 2 created, job 1 returns here and posts no TokenName at
            // all.
            return;
        }
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();
            String url;
            // Only a cardType equal to "55" (ignoring case) selects MPG_SESSION_UPDATE; every
            // other value uses MPG_SESSION_UPDATE_COM. A null cardType throws and is reported as
            // ERROR.
            if (cardType.equalsIgnoreCase("55"))
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION_UPDATE;
            else
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION_UPDATE_COM;

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", ValidationUtils.encode(sessionId));
            // uniqueId is sent under the key cardId.
            jsonObject.put("cardId", ValidationUtils.encode(uniqueId));
            okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            okhttp3.Request.Builder request = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url);
            // The HTTP status code is not checked, so error replies are judged only by their body
            // text.
            String stringResponse = client
                    .newCall(request.build())
                    .execute().body().string();

            // This text match runs before the body is parsed, so a body containing this text is
            // reported as that constant even if it is also valid JSON.
            if (stringResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE))
                EventBus.getDefault().post(new TokenName(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            else {

                if (stringResponse != null) {
                    try {
                        // getString throws if status is missing, and the inner catch turns that
                        // into ERROR.
                        String status = new JSONObject(stringResponse).getString("status");
                        // Both branches post the status string as received, so subscribers must
                        // compare it against SUCCESS themselves.
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            EventBus.getDefault().post(new TokenName(status));
                        }else {
                            EventBus.getDefault().post(new TokenName(status));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new TokenName(PaymasterConstants.ERROR));
                    }
                }else{
                    EventBus.getDefault().post(new TokenName(PaymasterConstants.ERROR));
                }
            }

        } catch (Exception e) {
            // The exception is logged under TAG before ERROR is posted, covering network failures,
            // a null cardType and encode errors.
            Log.e(TAG, "Exception " + e);
            EventBus.getDefault().post(new TokenName(PaymasterConstants.ERROR));
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // Every Exception is handled inside onRun(), so this is reached only for other throwables.
        return null;
    }
}
