/*
 * Sends the chosen language to the server with a PUT that carries the access token, and reports
 * the result as a JsonArgHolder event on the default EventBus. Every post here passes null as the
 * first argument and a status string as the second. The job is queued with priority 1, needs
 * network and is persisted, and only the newest instance does work when run. Outages, parse
 * failures and network errors each map to fixed status strings, while server replies pass their
 * own status through.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.JsonArgHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateLanguageTask extends Job {
    private static final String TAG = UpdateLanguageTask.class.getSimpleName();

    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    private String language;

    public UpdateLanguageTask(String language) {
        super(createJobParams());
        // The string is placed into the JSON body as given, without encoding. For example, "en"
        // becomes {"language":"en"}.
        this.language = language;
    }

    private static Params createJobParams() {
        // Priority 1, run only with network, and kept by the queue across restarts together with
        // the language field.
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created task does its work
        if (requestId != requestCounter.get()) {
            return;
        }
        try {
            JsonArgHolder resultObject;
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = clientBuilder.build();
            String postUrl = PaymasterConstants.BASE_URL + PaymasterConstants.UPDATE_LANGUAGE_API;
            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            String postBody = "{\"language\":\"" + language + "\"}";
            RequestBody postResponse = RequestBody.create(JSON, postBody);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            // This endpoint is called with PUT, unlike the POST and GET calls in the other tasks.
            requestBuilder.put(postResponse);
            requestBuilder.url(postUrl);
            Request postRequest = requestBuilder.build();
            String responseBody = client.newCall(postRequest).execute().body().string();
            // A body containing the TEMPORARILY_UNAVAILABLE text is reported as that status before
            // any JSON parsing.
            if (!responseBody.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                String status = null;
                if (responseBody != null) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseBody);
                        status = jsonObject.getString("status");
                        // Success and non-success both post the server's status text and differ
                        // only in the early return. Subscribers must compare the status
                        // themselves.
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            resultObject = new JsonArgHolder(null, status);
                            EventBus.getDefault().post(resultObject);
                            return;
                        }
                        resultObject = new JsonArgHolder(null, status);
                        EventBus.getDefault().post(resultObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A missing status key or a non-JSON body ends here and is posted as
                        // ERROR.
                        resultObject = new JsonArgHolder(null, PaymasterConstants.ERROR);
                        EventBus.getDefault().post(resultObject);
                    }
                } else {
                    resultObject = new JsonArgHolder(null, PaymasterConstants.ERROR);
                    EventBus.getDefault().post(resultObject);
                }
            } else {
                resultObject = new JsonArgHolder(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE);
                EventBus.getDefault().post(resultObject);
            }
        } catch (Exception e) {
            // Network and timeout failures from execute() are logged and posted as ERROR.
            Log.e(TAG, "Exception " + e);
            JsonArgHolder resultObject = new JsonArgHolder(null, PaymasterConstants.ERROR);
            EventBus.getDefault().post(resultObject);
        }
    }
}
