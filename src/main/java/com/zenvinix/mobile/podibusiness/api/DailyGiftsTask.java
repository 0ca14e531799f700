/*
 * Posts a record id to the daily-gifts endpoint as a background job and reports the outcome as a
 * ValuePair on the default EventBus instead of returning it. Each new instance takes a ticket from
 * a class-wide counter, and onRun does work only while its ticket is still the latest, so a newer
 * instance supersedes older queued ones. The Authorization header carries the access token read
 * from shared preferences. An invalid-token reply calls refreshToken() and retries onRun once, and
 * the attempts field tracks that retry.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.ValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DailyGiftsTask extends BaseJob {

    private static final String TAG = DailyGiftsTask.class.getSimpleName();
    /**
     * Shared by all instances and incremented once per construction, so its current value always
     * equals the ticket of the newest instance.
     */
    private static final AtomicInteger attemptCounter = new AtomicInteger(0);
    private final int ticket;
    private int recordId;
    private int attempts;

    public DailyGiftsTask(int recordId) {
        ticket = attemptCounter.incrementAndGet();
        this.recordId = recordId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int statusCode, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // A superseded instance returns here without posting any event, so subscribers hear only
        // from the newest task. Example: tasks get tickets 1 and 2; when ticket 1 runs, the
        // counter reads 2 and it exits.
        if (ticket != attemptCounter.get())
            return;

        // Counts runs of onRun() on this instance, including the one retry after an invalid token.
        attempts++;
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient okHttpClient = builder.build();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_DAILY_GIFTS;

            // For recordId 42 the body is {"id":"42"}, with the id sent as a JSON string rather
            // than a number.
            okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"),
                    "{\"id\":\"" + recordId + "\"}");


            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, ContextWrapper.MODE_PRIVATE);

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(requestBody);
            requestBuilder.url(url);

            String result = okHttpClient.newCall(requestBuilder.build()).execute().body().string();
            // A body that contains the TEMPORARILY_UNAVAILABLE marker anywhere skips parsing and
            // falls to the final else, which posts ERROR. The TEMPORARILY_UNAVAILABLE pair is
            // posted only when result is null.
            if (result != null && !result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject response = new JSONObject(result);

                    if (response.has("status") && response.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        String status = response.getString("status");
                        String data = response.getString("data");

                        ValuePair pair = new ValuePair(status, data);
                        EventBus.getDefault().post(pair);

                    } else if (response.has("error") && response.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // The first pass has attempts 1, so a successful refresh reruns onRun with
                        // attempts 2. A second invalid-token reply then posts ERROR instead of
                        // refreshing again.
                        if (attempts < 2) {
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                onRun();
                                return;
                            }
                            EventBus.getDefault().post(new ValuePair(PaymasterConstants.INVALID_TOKEN, null));
                        } else {
                            EventBus.getDefault().post(new ValuePair(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new ValuePair(PaymasterConstants.ERROR, response.optString("data", null)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures and missing fields post a pair of two nulls, the same shape
                    // the outer catch posts for network and I/O errors.
                    EventBus.getDefault().post(new ValuePair(null, null));
                }
            } else if (result == null) {
                EventBus.getDefault().post(new ValuePair(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                EventBus.getDefault().post(new ValuePair(PaymasterConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new ValuePair(null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }


}
