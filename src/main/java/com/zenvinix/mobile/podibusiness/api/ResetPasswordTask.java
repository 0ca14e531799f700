/*
 * Completes a forgotten-password reset by POSTing the temporary password, the new password and the
 * mobile number as a JSON body, each passed through ValidationUtils.encode first. The result goes
 * to subscribers as a FirstSecondText event on the default EventBus. A reply with a status posts
 * that status and its data text. TEMPORARILY_UNAVAILABLE, INVALID_TOKEN and ERROR cases post those
 * keys, and anything else, or any exception, posts two nulls. A static counter lets only the most
 * recently built instance run. An INVALID_TOKEN reply gets one token refresh and a recursive rerun
 * of onRun.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.FirstSecondText;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

public class ResetPasswordTask extends BaseJob {

    private static final String TAG = ResetPasswordTask.class.getSimpleName();
    /**
     * Incremented by each constructor; onRun compares it with requestId, so a task built after
     * this one makes this one return without posting.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int requestId;
    private final String tempPassword;
    private final String newPassword;
    private final String mobileNumber;
    /**
     * Counts onRun calls, including the rerun after a token refresh; the INVALID_TOKEN branch
     * refreshes only while this is below 2.
     */
    private int attempts;

    public ResetPasswordTask(String tempPassword, String newPassword, String mobileNumber) {
        this.tempPassword = tempPassword;
        this.newPassword = newPassword;
        this.mobileNumber = mobileNumber;
        this.requestId = instanceCounter.incrementAndGet();
    }

    /**
     * onRun catches all Exceptions itself, so only Errors would reach this method.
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
        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();

            String httpUrl = BASE_URL + POST_RESET_FORGOT_PASSWORD;
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE)
                    .getString(PUSH_TOKEN_ID, "");
            // Built with JSONObject so that quotes or backslashes in the values are escaped
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("tempPassword", String.valueOf(ValidationUtils.encode(tempPassword)));
            jsonBody.put("newPassword", String.valueOf(ValidationUtils.encode(newPassword)));
            jsonBody.put("mobileNumber", String.valueOf(ValidationUtils.encode(mobileNumber)));
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonBody.toString());
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.post(body);
            requestBuilder.url(httpUrl);
            String jsonResponse = client.newCall(requestBuilder.build()).execute().body().string();
            // Tested on the raw text before JSON parsing, so an unavailable page that is not JSON
            // still maps to TEMPORARILY_UNAVAILABLE.
            if (jsonResponse.contains(TEMPORARILY_UNAVAILABLE))
            {
                EventBus.getDefault().post(new FirstSecondText(TEMPORARILY_UNAVAILABLE, null));
                return;
            }
            JSONObject responseObject = new JSONObject(jsonResponse);
            // Any status passes through, success or not, but a data key must also be present,
            // otherwise getString throws JSONException and the catch posts two nulls. Example:
            // {"status":"failure","data":"bad code"} posts FirstSecondText("failure", "bad code").
            if ((jsonResponse != null && responseObject.has("status"))) {
                String status = responseObject.getString("status");
                String message = responseObject.getString("data");
                EventBus.getDefault().post(new FirstSecondText(status, message));
                return;
            } else if (responseObject.has("error") && responseObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                // The first INVALID_TOKEN reply arrives with attempts at 1, so it refreshes and
                // reruns; if the rerun sees the same error, attempts is 2 and ERROR is posted.
                if (attempts < 2) {
                    // refresh the token and retry
                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                        onRun();
                        return;
                    } else {
                        EventBus.getDefault().post(new FirstSecondText(INVALID_TOKEN, null));
                        return;
                    }
                } else {
                    EventBus.getDefault().post(new FirstSecondText(ERROR, null));
                    return;
                }
            }
            // Reached when the reply has neither a status nor an INVALID_TOKEN error.
            EventBus.getDefault().post(new FirstSecondText(null, null));
            return;
        } catch (Exception e) {
            // Network, null-body and parse failures are logged here and fall through to the
            // two-null event below.
            e.printStackTrace();
        }
        EventBus.getDefault().post(new FirstSecondText(null, null));
    }

}
