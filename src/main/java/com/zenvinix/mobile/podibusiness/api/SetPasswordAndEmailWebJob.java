/*
 * Updates the user's password and email through an authenticated PUT carrying a hand-built JSON
 * body. The reply becomes a single EmailUpdateEvent on the EventBus, holding either the server's
 * status and data text or a fixed error status. As in the transfer job, a static counter lets only
 * the most recently constructed instance send the request. Older instances return silently.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.EmailUpdateEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SetPasswordAndEmailWebJob extends Job {

    private static final String TAG = SetPasswordAndEmailWebJob.class.getSimpleName();

    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Each construction raises the shared counter, so only the last-built instance passes the
     * check in onRun().
     */
    private final int instanceId = instanceCounter.incrementAndGet();

    private String userEnteredPassword;
    private String email;
    private int securityOption;

    public SetPasswordAndEmailWebJob(String userEnteredPassword, String email, int securityOption) {
        super(createParams());
        this.userEnteredPassword = userEnteredPassword;
        this.email = email;
        this.securityOption = securityOption;
    }

    /**
     * Priority 1, held back until a network is available, and not persistent, so a queued job is
     * kept only in memory and is lost if the process dies.
     */
    private static Params createParams() {
        Params params = new Params(1)
                .requireNetwork()
                .setPersistent(false);

        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int erroCode, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created job of this kind does the request
        if (instanceId != instanceCounter.get()) {
            // Returns without posting an event, so no EmailUpdateEvent comes from an older
            // instance.
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            final String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_SET_PASSWORD_AND_EMAIL;
            final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Only the email goes through JSONObject.quote, which supplies its surrounding quotes
            // and escapes it; securityOption is written as a JSON string, e.g. 2 gives
            // "securityOption":"2".
            final String json = "{\"userEnteredPassword\":\""+ValidationUtils.encode(userEnteredPassword)
                    +"\",\"email\":"+JSONObject.quote(email)
                    +",\"securityOption\":\""+securityOption
                    +"\"}";

            RequestBody body = RequestBody.create(MEDIA_TYPE, json);

            // Uses PUT rather than POST, with the stored access token as the Authorization header,
            // or an empty string if none is stored.
            Request request = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();

            String batchData = response.body().string();

            // A body containing the unavailable marker produces an event whose status is that
            // marker itself, unlike the transfer job, which maps the same marker to ERROR.
            if(!batchData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                if (batchData != null) {
                    try {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(batchData);
                        // getString throws if "status" or "data" is missing, so such a reply posts
                        // ERROR through the catch; {"status":"success","data":"Email updated"}
                        // posts EmailUpdateEvent("Email updated", "success").
                        String status = jsonObject.getString("status");
                        String message = jsonObject.getString("data");
                        if(status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                            EventBus.getDefault().post(new EmailUpdateEvent(message, status));
                        }else{
                            EventBus.getDefault().post(new EmailUpdateEvent(message, status));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new EmailUpdateEvent(null, PaymasterConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new EmailUpdateEvent(null, PaymasterConstants.ERROR));
                }
            }else{
                EventBus.getDefault().post(new EmailUpdateEvent(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            // Network failures, timeouts included, all end here as ERROR and are logged rather
            // than printed.
            Log.e(TAG, "Exception " + e);
            EventBus.getDefault().post(new EmailUpdateEvent(null, PaymasterConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
