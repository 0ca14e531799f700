/*
 * Exchanges the stored refresh token for a new access token by posting a form to the OAuth token
 * endpoint. It then saves both new tokens in shared preferences and reports the result on the
 * default EventBus as a ValueHolderWithOptions. The job queue calls onRun, while the constructor
 * fixes the queue options. A static counter shared by all instances lets only the newest instance
 * do any work. A run that passes that check ends by posting the temporarily-unavailable marker,
 * SUCCESS with the token fields, or ERROR.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.ValueHolderWithOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RefreshOAuthTokenWebJob extends com.birbit.android.jobqueue.Job {

    private static final String TAG = RefreshOAuthTokenWebJob.class.getSimpleName();
    /**
     * Shared by every instance in the process; each constructor bumps it, so it holds the id of
     * the most recently created job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Taken at construction: the first job gets 1 and the second gets 2, so if job 1 runs after
     * job 2 was built, 1 != 2 and it returns without sending a request.
     */
    private final int jobId = instanceCounter.incrementAndGet();

    public RefreshOAuthTokenWebJob(){
        super(createOptions());
    }

    // job options with priority 1
    private static com.birbit.android.jobqueue.Params createOptions(){
        com.birbit.android.jobqueue.Params options = new com.birbit.android.jobqueue.Params(1);
        // The queue holds the job until a network connection is available.
        options.requireNetwork();
        // The job is kept in the queue's persistent storage, so a pending refresh is kept across
        // app restarts.
        options.persist();
        return options;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        // only the most recently created job of this kind runs
        if (jobId != instanceCounter.get()) {
            return;
        }

        //http post
        try {
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

            final String POST_URL = PaymasterConstants.BASE_URL
                    + PaymasterConstants.OAUTH_TOKEN_API;

            SharedPreferences mPrefs = getApplicationContext()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Falls back to an empty string when no device id was saved; the value is encoded
            // before it goes into the form.
            String deviceID = mPrefs.getString(PaymasterConstants.DEVICE_ID, "");
            deviceID = ValidationUtils.encodeDeviceId(deviceID);

            okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
            // Sends the refresh token saved last; with none saved, an empty token is sent and the
            // server's reply decides the outcome.
            formBuilder.add("refresh_token",
                                mPrefs.getString(PaymasterConstants.REFRESH_TOKEN, ""));
            formBuilder.add("client_id", "mobile_api_client");
            formBuilder.add("grant_type", "refresh_token");
            formBuilder.add("app", "pm");
            formBuilder.add("device_id", deviceID);
            formBuilder.add("version", "v2");
            okhttp3.FormBody formBody = formBuilder.build();

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.post                  (formBody);
            requestBuilder.url                (POST_URL);
            okhttp3.Request postRequest = requestBuilder.build();

            // Blocking call on the job's worker thread; network and I/O failures throw and reach
            // the catch below, which posts ERROR.
            String responseData = client.newCall(postRequest).execute().body().string();

            Log.d(TAG, "oauth response received");
            // Checked on the raw text before JSON parsing, so the marker is found anywhere in the
            // body, even when the body is not valid JSON.
            if (responseData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new ValueHolderWithOptions(
                        PaymasterConstants.TEMPORARILY_UNAVAILABLE, null, null, null, null, null));
                return;
            }

            JSONObject jObject = new JSONObject(responseData);

            // Only these two keys are checked. token_type, expires_in and scope are read with
            // getString and getInt, which throw if a key is absent, so control goes to the catch
            // before any preference is written.
            if (jObject.has("access_token") && jObject.has("refresh_token")) {

                String access_token = jObject.getString("access_token");
                String token_type = jObject.getString("token_type");
                String refresh_token = jObject.getString("refresh_token");
                Integer expires_in = jObject.getInt("expires_in");
                String scope = jObject.getString("scope");

                SharedPreferences.Editor editor = mPrefs.edit();
                // Stored with the Bearer prefix so other jobs can put the value straight into the
                // Authorization header, as RegisterMerchantWebJob and UpdateSellerProfileWebJob
                // do.
                editor.putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + access_token);
                editor.putString(PaymasterConstants.REFRESH_TOKEN, refresh_token);
                // commit writes synchronously, so the new tokens are already in preferences when
                // the SUCCESS event is posted.
                editor.commit();

                // Subscribers receive the raw access token, without the Bearer prefix that was
                // stored.
                EventBus.getDefault().post(
                        new ValueHolderWithOptions(PaymasterConstants.SUCCESS,
                                access_token, token_type, refresh_token, expires_in, scope));
            }else{
                EventBus.getDefault().post(new ValueHolderWithOptions(
                        PaymasterConstants.ERROR, null, null, null, null, null));
            }

        }  catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ValueHolderWithOptions(
                    PaymasterConstants.ERROR, null, null, null, null, null));
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No custom retry constraint is given; onRun catches every Exception itself, so only
        // throwables that are not Exceptions could arrive here.
        return null;
    }
}
