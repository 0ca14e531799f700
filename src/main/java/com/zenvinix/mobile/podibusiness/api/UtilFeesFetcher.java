/*
 * A persistent job that needs a network connection. It fetches the utility fee list with the
 * stored access token and caches the response's data array, as a JSON string, in shared
 * preferences under UTIL_FEE_ARRAY. Every ContextHolder it posts on the default EventBus carries
 * null as its second argument, so subscribers must read the fees back from preferences after a
 * SUCCESS event. Only the newest instance runs, and failures are posted as ERROR or
 * TEMPORARILY_UNAVAILABLE rather than thrown.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.ContextHolder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_UTIL_FEES;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class UtilFeesFetcher extends Job {


    private static final String TAG = UtilFeesFetcher.class.getSimpleName();
    /**
     * The counter is shared by all instances of this class, and each constructor call takes the
     * next id. An older instance whose onRun() runs after a newer one is built posts nothing.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();


    public UtilFeesFetcher() {
        super(createParams());
    }

    /**
     * Priority 1. The job is held until a network is available and is stored so it survives a
     * process restart.
     */
    private static Params createParams() {
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();

        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created instance does the work
        if (instanceId != instanceCounter.get()) return;

        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            // All three timeouts are 60 seconds. A timeout throws into the outer catch, which
            // posts ERROR.
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient okHttpClient = clientBuilder.build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

            String getFeesUrl = BASE_URL + GET_UTIL_FEES;

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(getFeesUrl);
            // This blocks until the full body is read, and the HTTP status code is not checked.
            // The URL and the raw body are then written to the debug log.
            String responseStr = okHttpClient.newCall(requestBuilder.build()).execute().body().string();
            Log.d(TAG, "GET_UTIL_FEES url: " + getFeesUrl);
            Log.d(TAG, "GET_UTIL_FEES Response: " + responseStr);

            if (responseStr != null) {
                // A substring test on the raw text, done before parsing, so the marker anywhere in
                // the body counts.
                if(!responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // getString throws when status is missing, so such a body ends in the
                        // inner catch and is posted as ERROR.
                        String statusStr = jsonObject.getString("status");
                        if (statusStr != null && statusStr.equalsIgnoreCase(SUCCESS)) {
                            // A SUCCESS body without data still posts SUCCESS and leaves the
                            // previously cached array in place.
                            if(jsonObject.has("data")){
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                prefsEditor.putString("UTIL_FEE_ARRAY", jsonArray.toString());
                                // commit writes synchronously before the event is posted, so a
                                // subscriber that reacts to SUCCESS already finds the new array
                                // stored.
                                prefsEditor.commit();
                            }
                            EventBus.getDefault().post(new ContextHolder(statusStr, null));
                        }else{
                            // Unlike BanksFetcher, the server's non-success status is not passed
                            // on; it is replaced with ERROR.
                            EventBus.getDefault().post(new ContextHolder(ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new ContextHolder(ERROR, null));
                    }
                }else{
                    EventBus.getDefault().post(new ContextHolder(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new ContextHolder(ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new ContextHolder(ERROR, null));
        }
    }

    /**
     * onRun catches every Exception, so only throwables outside that catch, such as Errors, reach
     * this hook.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
