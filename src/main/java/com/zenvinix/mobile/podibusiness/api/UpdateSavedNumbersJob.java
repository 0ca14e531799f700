/*
 * Uploads saved numbers, passed in as a JSON string, to the UPDATE_SAVED_NUMBERS endpoint with the
 * stored access token. Once the server reports success, it deletes the local
 * REMEMBER_PREPAID_NUMBERS preference. The outcome goes out on the default EventBus as a
 * ShortName: the server's status on success, ERROR in every other case. Only the most recently
 * built instance runs, and no token refresh or retry is attempted.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.ShortName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpdateSavedNumbersJob extends BaseJob {

    private static final String TAG = UpdateSavedNumbersJob.class.getSimpleName();
    /**
     * This counter is shared by all instances and holds the id of the newest one built.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int jobId;

    /**
     * This holds the JSON text as given to the constructor. It is flattened into a single string
     * value when sent.
     */
    private final String numbers;

    public UpdateSavedNumbersJob(String json){

        jobId = jobCounter.incrementAndGet();
        numbers = json;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun(){

        // A stale instance returns without a request or an event.
        if (jobId != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

            httpBuilder.connectTimeout(60, TimeUnit.SECONDS);
            httpBuilder.readTimeout(60, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient httpClient = httpBuilder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.UPDATE_SAVED_NUMBERS;
            final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

            // All double quotes are removed, and the rest is wrapped as one JSON string value.
            // Example: ["0771","0772"] becomes {"data":"[0771,0772]"}.
            String filterJSON = numbers.replace("\"", "");
            filterJSON = "{\"data\":\"" + filterJSON  + "\"}";

            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, filterJSON);

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request.Builder authRequestBuilder = new Request.Builder();
            authRequestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            authRequestBuilder.post(requestBody);
            authRequestBuilder.url(url);

            Response remoteResponse = httpClient.newCall(authRequestBuilder.build()).execute();
            String response = remoteResponse.body().string();

            // The body is parsed directly, so a body that is not a JSON object throws, and the
            // catch posts ERROR.
            JSONObject jsonResponse = new JSONObject(response);

            if (jsonResponse.has("status")) {
                String status = jsonResponse.getString("status");

                // Only a case-insensitive SUCCESS clears the local list. Any other status keeps
                // it, so the numbers are still stored for a later upload.
                if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(PaymasterConstants.REMEMBER_PREPAID_NUMBERS);
                    // commit writes synchronously, so the preference is already gone when
                    // subscribers receive the success event.
                    editor.commit();

                    // The posted name keeps the server's own spelling of the status.
                    ShortName eventBusSuccess = new ShortName(status);
                    EventBus.getDefault().post(eventBusSuccess);

                } else {
                    ShortName eventBusError = new ShortName(PaymasterConstants.ERROR);
                    EventBus.getDefault().post(eventBusError);
                }
            } else {
                ShortName eventBusError = new ShortName(PaymasterConstants.ERROR);
                EventBus.getDefault().post(eventBusError);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ShortName eventBusError = new ShortName(PaymasterConstants.ERROR);
            EventBus.getDefault().post(eventBusError);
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
