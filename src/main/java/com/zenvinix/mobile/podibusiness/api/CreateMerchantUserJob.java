/*
 * Posts a name and mobile number as JSON to the merchant create-user endpoint with the stored
 * access token. It reports the outcome on the default EventBus as a SerializableNameOnly. The
 * first field is the server's status string, ERROR, or a timeout marker. Only the most recently
 * built instance does any work: each constructor bumps a shared counter, and onRun returns
 * silently once its id no longer matches. No token refresh or retry happens here, and each caught
 * exception ends in a posted event rather than being thrown.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.SerializableNameOnly;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CreateMerchantUserJob extends BaseJob{

    private static final String TAG = CreateMerchantUserJob.class.getSimpleName();
    /**
     * This counter is shared by all instances of this class and holds the id of the newest one
     * built.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    /**
     * Ids start at 1 and rise by one per construction.
     */
    private final int jobId;
    private int runCount;

    private String name;
    private String mobileNumber;

    public CreateMerchantUserJob(String name, String mobileNumber, String merchantPin) {
        // Taking the next id makes every earlier instance of this class stale.
        jobId = jobCounter.incrementAndGet();
        this.name = name;
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {

        // Example: jobs 1 and 2 are built before either runs. When job 1 runs, the counter reads
        // 2, so it returns with no request and no event, and only job 2 posts a result.
        if (jobId != jobCounter.get()) {
            return;
        }

        runCount++;

        OkHttpClient httpClient = null;
        try {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

            // A connect, read or write that takes longer than 60 seconds surfaces as
            // SocketTimeoutException, which gets its own event below.
            httpBuilder.connectTimeout(60, TimeUnit.SECONDS);
            httpBuilder.readTimeout(60, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(60, TimeUnit.SECONDS);

            httpClient = httpBuilder.build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
            String url =  PaymasterConstants.BASE_URL + PaymasterConstants.POST_MERCHANT_CREATE_USER;
            JSONObject jsonRequest = new JSONObject();

            // A failure while filling the request is ignored, and the request is still sent with
            // whatever fields were added.
            try {

                jsonRequest.put("mobileNumber", mobileNumber);
                jsonRequest.put("name", name);

            } catch (Exception ex) {
            }
            String body = null;
            String response = null;

            try {
                body = jsonRequest.toString();

                RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, body);

                Request.Builder requestBuilder = new Request.Builder();
                // The stored string is used as the whole header value. The token refresh in
                // BaseJob stores it already prefixed with Bearer.
                requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
                requestBuilder.post(requestBody);
                requestBuilder.url(url);

                Response response1 = httpClient.newCall(requestBuilder.build()).execute();
                response = response1.body().string();

                Log.d(TAG, "PostInsurancePAWebJob url: " + url);
                Log.d(TAG, "PostInsurancePAWebJob jsonRequest: " + jsonRequest);
                Log.d(TAG, "PostInsurancePAWebJob response: " + response);

                if (response == null) {
                    EventBus.getDefault().post(new SerializableNameOnly(PaymasterConstants.ERROR, null));
                } else if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new SerializableNameOnly(PaymasterConstants.ERROR, null));
                } else {
                    try {

                        JSONObject jsonResponse = new JSONObject(response);
                        // The server's status is forwarded verbatim whether it means success or
                        // not, so subscribers must compare it themselves. A JSON body without
                        // status becomes ERROR.
                        if (jsonResponse.has("status")) {

                            String jsonStatus = jsonResponse.getString("status");
                            // The second field is an empty string on these parsed paths and null
                            // on the exception paths.
                            EventBus.getDefault().post(new SerializableNameOnly(jsonStatus, ""));

                        } else {
                            EventBus.getDefault().post(new SerializableNameOnly(PaymasterConstants.ERROR, ""));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new SerializableNameOnly(PaymasterConstants.ERROR, null));
                    }
                }
            } catch (SocketTimeoutException ex) {
                ex.printStackTrace();
                EventBus.getDefault().post(new SerializableNameOnly("mcash_account_validation_timeout", null));
            } catch (Exception ex) {
                ex.printStackTrace();
                EventBus.getDefault().post(new SerializableNameOnly(PaymasterConstants.ERROR, null));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SerializableNameOnly(PaymasterConstants.ERROR, null));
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
