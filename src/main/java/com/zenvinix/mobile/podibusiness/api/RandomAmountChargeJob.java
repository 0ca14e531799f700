/*
 * Sends a PUT request to BASE_URL + PUT_CHARGE_RANDOM carrying the stored device id, sessionId and
 * threeDsId, each passed through ValidationUtils.encode. It reports the result as a NameOnlyHolder
 * on the default EventBus. The job is queued with network required and persistence on. As with the
 * other jobs here, a static counter lets only the newest instance act. The holder's first value is
 * the server's status or a constant such as ERROR. Its second value carries the response's data
 * field only when the status matches SUCCESS, and is empty otherwise.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.NameOnlyHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RandomAmountChargeJob extends com.birbit.android.jobqueue.Job {

    private final static String TAG = RandomAmountChargeJob.class.getSimpleName();
    /**
     * Shared across instances; each constructor increments it, so it always holds the id of the
     * most recently created job.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    private final int jobId;
    private String sessionId;
    private String threeDsId;
    private SharedPreferences preferences;


    public RandomAmountChargeJob(String sessionId, String tds3Id) {
        super(buildParams());
        jobId = counter.incrementAndGet();
        this.sessionId = sessionId;
        this.threeDsId = tds3Id;
    }




    /**
     * Priority 1 with requireNetwork and persist, the same settings that SessionUpdateJob uses.
     */
    private static com.birbit.android.jobqueue.Params buildParams()  {

        com.birbit.android.jobqueue.Params params = new  com.birbit.android.jobqueue.Params(1);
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
            // An older job whose id no longer matches the counter ends here and posts nothing; for
            // example, job 1 after job 2 was created.
            return;
        }
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_CHARGE_RANDOM;

            // Looked up on every run rather than in the constructor, because
            // getApplicationContext() comes from the running job.
            preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // If no device id has been stored, the empty default is still encoded and sent under
            // deviceId.
            String deviceId = preferences.getString(PaymasterConstants.DEVICE_ID, "");

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("deviceId", ValidationUtils.encode(deviceId));
            jsonObject.put("sessionId", ValidationUtils.encode(sessionId));
            // The JSON key is spelled threeD3sId, while the value comes from the threeDsId field.
            jsonObject.put("threeD3sId", ValidationUtils.encode(threeDsId));

            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, jsonObject.toString());
            okhttp3.Request.Builder request = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(url);
            // Any non-2xx reply is still read as a string and goes through the same checks below,
            // since the HTTP status code is never examined.
            String stringResponse = client
                    .newCall(request.build())
                    .execute().body().string();

            Log.d(TAG, "RandomAmountChargeWebJob request sent");

            if (stringResponse != null) {
                // A plain text match on the whole body is checked first, so such a reply is never
                // parsed as JSON.
                if (stringResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE))
                    EventBus.getDefault().post(new NameOnlyHolder(PaymasterConstants.TEMPORARILY_UNAVAILABLE, ""));
                else{
                    try {
                        JSONObject object = new JSONObject(stringResponse);
                        if (object.has("status")) {
                            String status = object.getString("status");
                            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                               // Example: a reply whose status matches SUCCESS ignoring case and
                               // whose data is "1234" posts (status, "1234"). The same reply
                               // without a data field throws here and ends as (ERROR, "").
                               String randomCode = object.getString("data");
                                EventBus.getDefault().post(new NameOnlyHolder(status, randomCode));
                            }else {
                                // Any other status is passed through unchanged, with an empty
                                // second value.
                                EventBus.getDefault().post(new NameOnlyHolder(status, ""));
                            }
                        }else{
                            // Valid JSON that has no status field counts as ERROR.
                            EventBus.getDefault().post(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        EventBus.getDefault().post(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
                    }
                }
            }else{
                EventBus.getDefault().post(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
            }
        }catch (Exception e){
            // Network failures, timeouts and encode or put errors all end here as (ERROR, "").
            EventBus.getDefault().post(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // Both catch blocks in onRun() handle every Exception, so the queue rarely has a throwable
        // to decide on.
        return null;
    }
}
