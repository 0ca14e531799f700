/*
 * Sends a sub-user password change to the server as a queued background job and reports the
 * outcome on the default EventBus as a ReferenceName. The constructor stores the new password, the
 * merchant password and the username. onRun builds an OkHttp client and reads the access token
 * from the shared preferences file. It then posts the three values as JSON and turns the response
 * text into an event. If a newer instance of this class has been constructed, onRun returns
 * without posting anything.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.ReferenceName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class ChangeSubUserPasswordRequest extends Job {
    private static final String TAG = ChangeSubUserPasswordRequest.class.getSimpleName();
    /**
     * Shared by every instance of this class: each constructor call takes the next value, so only
     * the most recently built instance matches the counter when onRun starts.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    private String newPassword;
    private String merchantPassword;
    private String username;


    public ChangeSubUserPasswordRequest(String newPassword, String merchantPassword, String username) {
        super(newRetryPolicy());
        this.newPassword = newPassword;
        this.merchantPassword = merchantPassword;
        this.username = username;
    }


    /**
     * Job parameters are priority 1 and run only when the job queue sees a network connection. The
     * job is not persisted, so a queued change is lost if the process dies.
     */
    private static Params newRetryPolicy() {
        Params retry = new Params(1);
        retry.requireNetwork();
        retry.setPersistent(false);
        return retry;
    }


    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // If another ChangeSubUserPasswordRequest was constructed after this one, this run returns
        // without posting any event, so a subscriber waiting on this instance hears nothing.
        if (instanceId != instanceCounter.get())
            return; // skip stale request
        try {
            OkHttpClient client = null;

            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            okHttpClient.connectTimeout(60, TimeUnit.SECONDS);
            okHttpClient.readTimeout(60, TimeUnit.SECONDS);
            okHttpClient.writeTimeout(60,TimeUnit.SECONDS);

            client = okHttpClient.build();


            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String DEVICE_ID = sharedPreferences.getString(PaymasterConstants.DEVICE_ID, "");

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_MERCHANT_SUB_USER_CHANGE_PASSWORD;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject jsonObjectParameter = new JSONObject();
            jsonObjectParameter.put("newPassword",newPassword);
            jsonObjectParameter.put("username",username);
            jsonObjectParameter.put("merchantPassword",merchantPassword);
            RequestBody body = RequestBody.create(JSON, jsonObjectParameter.toString());
            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD url: " + url);
            Request.Builder builder = new Request.Builder();
            // The Authorization header carries the stored access token unchanged, falling back to
            // an empty string when none is stored.
            builder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.url(url);
            builder.post(body);
            Request request = builder.build();
            String jsonResponse = client.newCall(request).execute().body().string();
            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD response: " + jsonResponse);
            // The raw body is searched for the TEMPORARILY_UNAVAILABLE text before any parsing, so
            // a match anywhere in the body, even inside a field value, yields that status instead
            // of a parsed one.
            if (!jsonResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject objectResponse = new JSONObject(jsonResponse);
                // Any status the server sends is passed through with its data, including a failure
                // status; for example {"status":"x","data":"y"} posts ReferenceName("x","y"). A
                // reply with status but no data field makes getString throw, and the catch posts
                // FAILED.
                if (jsonResponse != null && objectResponse.has(PaymasterConstants.STATUS)) {
                    String status = objectResponse.getString("status");
                    String data = objectResponse.getString("data");
                    EventBus.getDefault().post(new ReferenceName(status, data));
                } else {
                    EventBus.getDefault().post(new ReferenceName(PaymasterConstants.FAILED, null));
                }
            } else {
                EventBus.getDefault().post(new ReferenceName(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }


        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ReferenceName(PaymasterConstants.FAILED, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
