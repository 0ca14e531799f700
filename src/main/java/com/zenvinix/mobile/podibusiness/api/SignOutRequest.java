/*
 * Signs the user out on the server and then wipes the app's shared preferences file, as a queued
 * background job. onRun posts an empty JSON body with the access token given to the constructor
 * and parses the reply. Only when the reply has both status and data does it clear the
 * preferences. No event is posted, so the outcome shows only in the cleared preferences or a
 * printed stack trace.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class SignOutRequest extends BaseJob {

    private static final String TAG = SignOutRequest.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private String accessToken;

    /**
     * The token comes from the caller rather than from the stored preferences.
     */
    public SignOutRequest(String accessToken) {

        this.accessToken = accessToken;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // A SignOutRequest built after this one makes this run return before contacting the
        // server.
        if (instanceId != instanceCounter.get())
            return; // skip stale request

        try {
            OkHttpClient client = null;

            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            okHttpClient.connectTimeout(60, TimeUnit.SECONDS);
            okHttpClient.readTimeout(60, TimeUnit.SECONDS);
            okHttpClient.writeTimeout(60, TimeUnit.SECONDS);
            client = okHttpClient.build();


            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_SIGNOUT;
            // The body is empty under a JSON content type, so the server receives only the
            // Authorization header.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request.Builder builder = new Request.Builder();
            builder.header(PaymasterConstants.AUTHORIZATION, accessToken);
            builder.post(body);
            builder.url(url);

            Request request = builder.build();
            String jsonResponse = client.newCall(request).execute().body().string();

            JSONObject jsonObject = new JSONObject(jsonResponse);

            // getString throws if status or data is missing, which jumps to the catch before the
            // preferences are touched, so a malformed reply leaves the stored tokens in place.
            String status = jsonObject.getString("status");
            String data = jsonObject.getString("data");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(PaymasterConstants.ACCESS_TOKEN);
            editor.remove(PaymasterConstants.REFRESH_TOKEN);
            // clear() removes every key in the file, such as the device id, not just the two
            // tokens. commit writes synchronously on this job thread.
            editor.clear();
            editor.commit();

            if (status != null) {
                status.equalsIgnoreCase(PaymasterConstants.SUCCESS);
            }

        } catch (Exception e) {
            // Network and parsing failures are only printed: nothing is posted and the stored
            // tokens stay.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
