/*
 * Fetches one page of saved prepaid numbers and posts the raw JSON array from the reply as a
 * NamedArrayItem. A static counter lets only the newest created job run, so an older job that has
 * not yet run exits without posting. An invalid-token reply triggers the inherited refreshToken()
 * and, on SUCCESS, one repeat of onRun; a second invalid-token reply is posted as ERROR. Every
 * failure carries a null array, so listeners must check the name before touching the array.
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

import com.zenvinix.mobile.podibusiness.data.NamedArrayItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RetrieveSavedNumbersJob extends BaseJob {
    private static final String TAG = RetrieveSavedNumbersJob.class.getSimpleName();

    /**
     * Shared by all instances; each constructor call bumps it.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    /**
     * Appended to the query string unchanged, e.g. 2 gives "?pageNo=2".
     */
    private int pageNo;
    private int attempts;

    public RetrieveSavedNumbersJob(int pageNo) {
        this.requestId = requestCounter.incrementAndGet();
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created job runs
        if (requestId != requestCounter.get()) {
            return;
        }

        // Counted only after the id check; the repeated onRun still passes that check because no
        // new job was created, so it sees 2.
        attempts++;

        try {

            OkHttpClient.Builder b = new OkHttpClient.Builder();
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_SAVED_PREPAID_NUMBERS + "?pageNo=" + this.pageNo;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE); // 0 - for private mode

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            Response response = client.newCall(request).execute();
            String result = response.body().string();

            if(result != null) {
                if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NamedArrayItem(PaymasterConstants.ERROR, null));
                    return;
                }

                try {
                    JSONObject jsonData = new JSONObject(result);
                    if (jsonData.has("status") && jsonData.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        String status = jsonData.getString("status");
                        // The array is passed on unparsed; a missing or non-array "data" throws
                        // and the inner catch posts ERROR.
                        JSONArray data = jsonData.getJSONArray("data");

                        EventBus.getDefault().post(new NamedArrayItem(status, data));
                    } else {
                        if (jsonData.has("error") && jsonData.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                            // The first run has attempts 1 and may refresh; the repeat has 2 and
                            // posts ERROR instead of looping.
                            if(attempts < 2) {
                                if ((refreshToken() != null) && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    // A refresh that does not succeed is reported as
                                    // INVALID_TOKEN.
                                    EventBus.getDefault().post(new NamedArrayItem(PaymasterConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedArrayItem(PaymasterConstants.ERROR, null));
                            }
                        } else {
                            // Any other non-success reply, including one without a status key, is
                            // ERROR.
                            EventBus.getDefault().post(new NamedArrayItem(PaymasterConstants.ERROR, null));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedArrayItem(PaymasterConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new NamedArrayItem(PaymasterConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Network failures and timeouts end here without a stack trace.
            EventBus.getDefault().post(new NamedArrayItem(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
