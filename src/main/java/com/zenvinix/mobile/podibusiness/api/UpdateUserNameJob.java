/*
 * Posts a new display name for a merchant user to one of two endpoints, chosen by whether the user
 * is a parent or a sub-user. The server's status is reported on the default EventBus as a
 * JsonNamed whose first value is always null. Unlike the BaseJob subclasses, this class extends
 * the queue's Job directly, with its own parameters that require a network and persist the job,
 * and it has no token-refresh retry. Only the most recently constructed instance sends its
 * request. Past that check, every path posts exactly one event.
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
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.JsonNamed;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class UpdateUserNameJob extends Job {
    private static final String TAG = UpdateUserNameJob.class.getSimpleName();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private String username;
    private String name;
    /**
     * true selects the parent-user endpoint, and false selects the sub-user endpoint.
     */
    private boolean isParent;

    /**
     * Params(1) sets the job priority to 1; requireNetwork keeps the queue from running the job
     * offline, and persist keeps it stored across app restarts.
     */
    private static Params createBaseConfig(){
        Params jobConfig = new Params(1);
        jobConfig.requireNetwork();
        jobConfig.persist();
        return jobConfig;
    }

    /**
     * The argument order is name first, then username; swapping them sends the values under the
     * wrong JSON keys.
     */
    public UpdateUserNameJob(String n, String u, boolean isParent){
        super(createBaseConfig());
        this.username = u;
        this.name = n;
        this.isParent = isParent;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // if this is not the latest job, then return
        if (jobId != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = null;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            client = builder.build();
            String url;
            if(!isParent){
                url = PaymasterConstants.BASE_URL+ PaymasterConstants.POST_MERCHANT_SUB_USER_UPDATE_NAME;
            } else{
                url = PaymasterConstants.BASE_URL+ PaymasterConstants.POST_MERCHANT_PARENT_USER_UPDATE_NAME;
            }

            Context context = this.getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, context.MODE_PRIVATE);
            //JSON
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            // The body is built with JSONObject, so quotes and other special characters in the
            // values are escaped.
            JSONObject json = new JSONObject();


            json.put("name",name);
            json.put("username",username);

            RequestBody productJson = RequestBody.create(mediaType, json.toString());
            Request.Builder request = new Request.Builder();
            // Carries the stored access token, or an empty value if none is stored; an invalid
            // token is not refreshed here and only shows up through the status.
            request.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.post(productJson);
            request.url(url);
            Request jsonRequest = request.build();
            Log.d(TAG, "POST_MERCHANT_SUB_USER_UPDATE_NAME: " + url);
            Log.d(TAG, "POST_MERCHANT_SUB_USER_UPDATE_NAME json: " + json);
            String response = client.newCall(jsonRequest).execute().body().string();
            Log.d(TAG, "POST_MERCHANT_SUB_USER_UPDATE_NAME Response: " + response);
            // A reply containing the unavailable marker is reported as TEMPORARILY_UNAVAILABLE
            // without being parsed.
            if(!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws when status is absent, and the inner catch reports that
                        // as ERROR.
                        String status = jsonObject.getString("status");
                        // Both branches post the same event, so any server status, such as a
                        // failure text, reaches subscribers unchanged.
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            EventBus.getDefault().post(new JsonNamed(null, status));
                        } else {
                            EventBus.getDefault().post(new JsonNamed(null, status));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        EventBus.getDefault().post(new JsonNamed(null, PaymasterConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new JsonNamed(null, PaymasterConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new JsonNamed(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE));

            }
        } catch (Exception e){
            // Network, timeout and body-read failures land here and are logged before ERROR is
            // posted.
            Log.e(TAG, "Exception " + e);
            EventBus.getDefault().post(new JsonNamed(null, PaymasterConstants.ERROR));
        }


    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
