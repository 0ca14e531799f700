/*
 * Asks the server to start a password reset for a mobile number with one GET request, and reports
 * the outcome to subscribers as a NameOnly event on the default EventBus. A static counter gives
 * each new task an id, and onRun exits early on any id but the latest, so only the most recently
 * built instance does any work. A SUCCESS status is posted as the server sent it, and
 * TEMPORARILY_UNAVAILABLE and INVALID_TOKEN replies map to their own keys. Any other reply, and
 * any exception, posts null.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.NameOnly;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

public class ForgotPasswordTask extends BaseJob {

    private static final String TAG = ForgotPasswordTask.class.getSimpleName();
    /**
     * Shared by all instances; each constructor bumps it, so it always holds the newest task's id.
     * Example: tasks built as ids 1 then 2; when task 1 runs it sees 2 and returns without posting
     * anything.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int requestId;
    private String mobileNumber;
    /**
     * Counts onRun calls on this instance, including the recursive rerun after a token refresh.
     */
    private int attempts;

    public ForgotPasswordTask(String mobileNumber) {
        this.requestId = instanceCounter.incrementAndGet();
        this.mobileNumber = mobileNumber;
    }

    /**
     * onRun catches every Exception itself, so only an Error escaping it would reach this method.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int code, Throwable throwable) {

    }

    @Override
    public void onRun() {
        if (requestId != instanceCounter.get()) {
            // Abort if a newer request has superseded this one.
            return;
        }
        attempts++;
        String encodedMobileNumber;
        String httpUrl;
        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();
            // Percent-encodes the result of ValidationUtils.encode so it fits in the query string,
            // e.g. "a+b=" becomes "a%2Bb%3D".
            encodedMobileNumber = URLEncoder.encode(ValidationUtils.encode(mobileNumber), "utf-8");
            httpUrl = BASE_URL + GET_REQUEST_FORGOT_PASSWORD + "?mobileNumber=" + encodedMobileNumber;
            getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.get();
            requestBuilder.url(httpUrl);
            String jsonResponse = client.newCall(requestBuilder.build()).execute().body().string();
            // Checked on the raw text before JSON parsing, so the marker is caught even when the
            // body is not JSON.
            if (jsonResponse.contains(TEMPORARILY_UNAVAILABLE))
            {
                EventBus.getDefault().post(new NameOnly(TEMPORARILY_UNAVAILABLE));
                return;
            }
            JSONObject responseObject = new JSONObject(jsonResponse);
            // The status is compared ignoring case, and the event carries the server's own
            // spelling.
            if ((responseObject.has("status") && responseObject.getString("status").equalsIgnoreCase(SUCCESS))) {
                String status = responseObject.getString("status");
                EventBus.getDefault().post(new NameOnly(status));
                return;
            } else if (responseObject.has("error") && responseObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                // attempts is incremented at the top of onRun(), so the first INVALID_TOKEN reply gets
                // one refresh and retry, and a second one posts ERROR.
                if (attempts < 2) {
                    // refresh the token and retry
                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                        onRun();
                        return;
                    } else {
                        EventBus.getDefault().post(new NameOnly(INVALID_TOKEN));
                        return;
                    }
                } else {
                    EventBus.getDefault().post(new NameOnly(ERROR));
                    return;
                }
            }
            // Also reached for a non-success status without an INVALID_TOKEN error; null tells
            // subscribers there is no usable result.
            EventBus.getDefault().post(new NameOnly(null));
            return;
        } catch (Exception e) {
            // Network, null-body and parse failures are logged here and fall through to the null
            // event below.
            e.printStackTrace();
        }
        EventBus.getDefault().post(new NameOnly(null));
    }

}
