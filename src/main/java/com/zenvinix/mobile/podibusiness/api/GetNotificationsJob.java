/*
 * Loads one page of notifications, filtered by a search string, and publishes the raw data array
 * on the default EventBus as a NamedArray with a status. As in the other jobs here, only the most
 * recently constructed instance sends its request. An invalid-token reply leads to one
 * refreshToken call and a rerun. Parsing has no try block of its own, so a malformed reply reaches
 * the outer catch and posts a NamedArray with both values null.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.NamedArray;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class GetNotificationsJob extends BaseJob{

    private static final String TAG = GetNotificationsJob.class.getSimpleName();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private int attempts = 0;
    /**
     * Sent as the page query parameter; the constructor calls it offset, but the value is passed
     * through unchanged.
     */
    private int page;
    private String search;

    public GetNotificationsJob(int offset, String s){
        this.page = offset;
        this.search = s;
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
        attempts = attempts + 1;
        try {
            OkHttpClient client = null;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            client = builder.build();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_NOTIFICATIONS_API + "?page=" + page + "&search=" + search;
            Context context = this.getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, context.MODE_PRIVATE);
            Request.Builder request = new Request.Builder();
            request.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.get();
            request.url(url);
            Request jsonRequest = request.build();

            String response = client.newCall(jsonRequest).execute().body().string();
            // A reply containing the unavailable marker is reported as TEMPORARILY_UNAVAILABLE
            // before any JSON parsing.
            if(!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject json = new JSONObject(response);
                if(json.has("status") && json.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    String status = json.getString("status");
                    // A data field that is present but JSON null fails the isNull test and is
                    // reported as ERROR; a data value that is not an array makes getJSONArray
                    // throw and ends in the outer catch.
                    if (json.has("data") && !json.isNull("data") && json.getJSONArray("data") != null) {
                        JSONArray categories = json.getJSONArray("data");
                        // The JSONArray is forwarded unparsed, so subscribers read its elements
                        // themselves.
                        EventBus.getDefault().post(new NamedArray(status, categories));
                    } else {
                        EventBus.getDefault().post(new NamedArray(PaymasterConstants.ERROR, null));
                    }

                } else if(json.has("error") && json.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)){
                    // attempts is 1 on the first run and 2 on the rerun, so each job tries only
                    // one refresh.
                    if(attempts < 2) {
                        // refresh the access token and run again
                        if(refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().post(new NamedArray(PaymasterConstants.INVALID_TOKEN, null));
                        }
                    } else{
                        EventBus.getDefault().post(new NamedArray(PaymasterConstants.ERROR, null));
                    }
                } else {
                    // Replies with neither a success status nor the invalid-token error post a
                    // null status, as the outer catch does, so subscribers cannot tell these two
                    // cases apart.
                    EventBus.getDefault().post(new NamedArray(null, null));
                }
            } else {
                EventBus.getDefault().post(new NamedArray(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        } catch (Exception e){
            e.printStackTrace();
            EventBus.getDefault().post(new NamedArray(null, null));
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
