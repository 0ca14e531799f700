/*
 * Sends a friendUserId as a JSON POST to BASE_URL + CLIAM_REAERD and reports the outcome to
 * subscribers by posting a NameHolder on the default EventBus. The request carries the access
 * token stored in shared preferences. A static counter shared by every instance means only the
 * most recently constructed job does any work when run. If the server answers with an error equal
 * to INVALID_TOKEN, the job calls refreshToken(). When that reports SUCCESS it runs onRun() again
 * on the same instance, at most once because of the attempts field. Failures are caught and turned
 * into events rather than thrown.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.NameHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FriendUserJob extends BaseJob {

    private final static String TAG = FriendUserJob.class.getSimpleName();
    /**
     * Shared by all instances: each constructor increments it, so its current value is always the
     * id of the newest job.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Counts runs of this instance. The token retry re-enters onRun() on the same object, so the
     * second pass sees 2 and stops retrying.
     */
    private int attempts;
    private final int jobId;
    private String friendUserId;

    public FriendUserJob(String friendUserId) {

        // Ids start at 1. For example, creating jobs A and then B gives A id 1 and B id 2, and
        // leaves the counter at 2.
        jobId = counter.incrementAndGet();
        this.friendUserId = friendUserId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        // only the most recently created job runs
        if (jobId != counter.get()) {
            // In the example above, A's onRun sees 1 != 2 and returns here without posting any
            // event, so subscribers hear only about B.
            return;
        }
        // Incremented before any request, so the first pass runs with attempts 1 and the check
        // below (attempts < 2) allows exactly one re-entry.
        attempts++;
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.CLIAM_REAERD;
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The body is a single-field object keyed friendUserId; a JSONException from put is
            // caught by the outer catch and becomes ERROR.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), new JSONObject().put("friendUserId", friendUserId).toString());
            okhttp3.Request.Builder request = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url);
            String stringResponse = client
                    .newCall(request.build())
                    .execute().body().string();
            if (stringResponse != null) {
                // A body that merely contains the TEMPORARILY_UNAVAILABLE text is reported as
                // ERROR, before any JSON parsing is tried.
                if (stringResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE))
                    EventBus.getDefault().post(new NameHolder(PaymasterConstants.ERROR));
                else {
                    try {
                        JSONObject object = new JSONObject(stringResponse);
                        // A status field takes precedence over an error field, and its value is
                        // forwarded as-is, whatever it is.
                        if (object.has("status")) {
                            String status = object.getString("status");
                            EventBus.getDefault().post(new NameHolder(status));
                        } else {
                            if (object.has("error") && object.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                                // retry once after refreshing the access token
                                if (attempts < 2) {
                                    // Re-entry repeats the newest-job check, so if another
                                    // FriendUserJob was created meanwhile the retry returns
                                    // silently. After the nested call returns, this pass posts
                                    // nothing further.
                                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new NameHolder(PaymasterConstants.INVALID_TOKEN));
                                    }
                                } else {
                                    EventBus.getDefault().post(new NameHolder(PaymasterConstants.INVALID_TOKEN));
                                }
                            } else {
                                EventBus.getDefault().post(new NameHolder(PaymasterConstants.ERROR));
                            }
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON lands here and is reported as ERROR.
                        e.printStackTrace();
                        EventBus.getDefault().post(new NameHolder(PaymasterConstants.ERROR));
                    }
                }
            } else {
                EventBus.getDefault().post(new NameHolder(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            // Timeouts, connection failures and errors while building the request end here, with
            // no stack trace printed.
            EventBus.getDefault().post(new NameHolder(PaymasterConstants.ERROR));
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // onRun() catches every Exception itself, so only a Throwable that is not an Exception
        // could reach this retry decision.
        return null;
    }
}
