/*
 * Sends a change-password request for the signed-in merchant and reports the result as a
 * FirstSecond event on the default EventBus. The constructor keeps both passwords and sets the
 * queue policy. onRun builds an OkHttp client, takes the access token from shared preferences,
 * POSTs a JSON body, and turns the reply into a status and message.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import com.zenvinix.mobile.podibusiness.data.FirstSecond;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

public class ChangePasswordWebJob extends Job {

    private static final String TAG = ChangePasswordWebJob.class.getSimpleName();

    /**
     * Counter shared by all instances. Each new job takes the next value as its id, so the counter
     * holds the newest job's id. Example: jobs created as 1 and 2 leave it at 2, and job 1's run
     * returns without posting anything.
     */
    private static final AtomicInteger nextJobId = new AtomicInteger(0);
    private final int jobId = nextJobId.incrementAndGet();

    private String currentPassword;
    private String newPassword;

    public ChangePasswordWebJob(String currentPassword, String newPassword) {
        super(createPolicy());

        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    /**
     * Priority 1. requireNetwork holds the job until a connection exists, and the non-persistent
     * setting keeps it in memory only, so a queued change is lost if the process dies.
     */
    private static Params createPolicy() {
        Params params = new Params(1);
        params.requireNetwork();
        params.setPersistent(false);
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int failureCount, Throwable t) {

    }

    @Override
    public void onRun() {
        // Only the most recently created job of this type runs
        if (jobId != nextJobId.get()) {
            return;
        }

        try {

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();

            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();
            // The access token defaults to an empty string when none is stored, and the
            // Authorization header is sent even then.
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueId = preferences.getString(PaymasterConstants.DEVICE_ID, "");
            String url_change_password_subuser = PaymasterConstants.BASE_URL +
                    PaymasterConstants.POST_MERCHANT_PARENT_CHANGE_PASSWORD;

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
            // JSONObject escapes the passwords, so quotes or backslashes in them still produce
            // valid JSON.
            JSONObject object = new JSONObject();
            object.put("currentPassword", currentPassword);
            object.put("newPassword", newPassword);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, object.toString());

            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD url: " + url_change_password_subuser);
            okhttp3.Request.Builder request = new okhttp3.Request.Builder();
            request.header(PaymasterConstants.AUTHORIZATION,
                    preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.url(url_change_password_subuser);
            request.post(body);

            String response = client.newCall(request.build()).execute().body().string();
            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD response: " + response);

            // This is a substring test on the raw text before any parsing, and it forwards the
            // constant itself as the status.
            if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new FirstSecond(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {

                JSONObject jsonObject = new JSONObject(response);
                // Both keys are read as strings. A reply with status but no data throws into the
                // catch below and reports FAILED.
                if (response != null && jsonObject.has(PaymasterConstants.STATUS)) {
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("data");

                    EventBus.getDefault().post(new FirstSecond(status, message));
                } else {
                    EventBus.getDefault().post(new FirstSecond(PaymasterConstants.FAILED, null));
                }
            }
        } catch (Exception ob) {
            // Timeouts, connection errors and bodies that are not JSON all end here as FAILED with
            // no message.
            ob.printStackTrace();
            EventBus.getDefault().post(new FirstSecond(PaymasterConstants.FAILED, null));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Supplies no retry constraint. onRun catches its own exceptions, so failures arrive as
        // events.
        return null;
    }
}
