/*
 * Enables or disables a merchant sub-user by POSTing the sub-user's name and an entered password
 * as JSON to one of two endpoints chosen by the enable flag. The constructor stores the inputs;
 * onRun builds the request with the stored access token, sends it, and posts a ValuePairAlt of
 * status and data on the EventBus. An INVALID_TOKEN reply leads to one token refresh and one
 * re-run, counted in attemptCount. Only the most recently constructed instance sends anything.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.ValuePairAlt;
import com.zenvinix.mobile.podibusiness.data.StringArgHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class PostEnableDisableSubUserWebJob extends BaseJob {
    /**
     * Static for this class and incremented by each constructor, so it holds the newest instance's
     * id.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private static final String TAG = PostEnableDisableSubUserWebJob.class.getSimpleName();
    /**
     * onRun proceeds only while this equals requestCounter, so a job superseded by a newer one
     * sends no request.
     */
    private final int jobId;
    /**
     * 1 on the first run and 2 on the re-run after a refresh; this limits the refresh path to a
     * single extra attempt.
     */
    private int attemptCount;
    /**
     * Chooses the endpoint: true posts to the enable URL, false to the disable URL.
     */
    private boolean enable;
    private String password;
    private String username;

    public PostEnableDisableSubUserWebJob(boolean enableUser, String subUsername, String userPassword) {
        this.jobId = requestCounter.incrementAndGet();
        this.enable = enableUser;
        this.username = subUsername;
        this.password = userPassword;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int permissionLevel, Throwable throwable) {
    }

    @Override
    public void onRun() {
        // Empty until the enable flag picks an endpoint below.
        String url = "";
        if (this.jobId == requestCounter.get()) {
            this.attemptCount++;
            try {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
                if (enable) {
                    url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_MERCHANT_SUB_USER_ENABLE;
                } else {
                    url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_MERCHANT_SUB_USER_DISABLE;
                }
                SharedPreferences pref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
                JSONObject jsonObject = new JSONObject();
                // The password and the username both pass through ValidationUtils.encode before
                // going into the JSON body.
                jsonObject.put("userEnteredPassword", ValidationUtils.encode(this.password));
                jsonObject.put("username", ValidationUtils.encode(this.username));
                // The JSON is sent with a UTF-8 JSON media type.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                Request request = new Request.Builder().header(AUTHORIZATION, pref.getString(ACCESS_TOKEN, "")).post(body).url(url).build();
                Log.d(TAG, "PostEnableDisableSubUserWebJob url: " + url);
                String responseString = okHttpClient.newCall(request).execute().body().string();
                Log.d(TAG, "PostEnableDisableSubUserWebJob Response: " + responseString);
                // Checked before parsing, so a body carrying the marker yields
                // TEMPORARILY_UNAVAILABLE even if it is not JSON; the return keeps it from
                // reaching the parser.
                if (responseString.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new ValuePairAlt(TEMPORARILY_UNAVAILABLE, ""));
                    return;
                }
                JSONObject jsonData = new JSONObject(responseString);
                if (jsonData.has("status") && jsonData.getString("status").equalsIgnoreCase(SUCCESS)) {
                    String status = jsonData.getString("status");
                    String data = "";
                    // Data stays an empty string when the field is absent or JSON null, so the
                    // posted value is never null on success.
                    if (jsonData.has("data") && !jsonData.isNull("data")) {
                        data = jsonData.getString("data");
                    }
                    EventBus.getDefault().post(new ValuePairAlt(status, data));
                } else if (jsonData.has("error") && jsonData.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                    // Run once more if the expired token could be refreshed
                    if (this.attemptCount < 2) {
                        // A successful refresh re-runs onRun() once. A second INVALID_TOKEN falls
                        // through to ERROR.
                        if (refreshToken() == null || !refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                            // A refresh that returns null or a non-success value is reported as
                            // INVALID_TOKEN with empty data.
                            EventBus.getDefault().post(new ValuePairAlt(INVALID_TOKEN, ""));
                        } else {
                            // The nested run re-checks jobId and raises attemptCount to 2, so a
                            // repeated INVALID_TOKEN falls to ERROR.
                            onRun();
                        }
                    } else {
                        // Reached only on a second INVALID_TOKEN, after a refresh that had
                        // succeeded.
                        EventBus.getDefault().post(new ValuePairAlt(ERROR, ""));
                    }
                } else {
                    // Any other reply without a success status or the INVALID_TOKEN error is
                    // reported as ERROR.
                    EventBus.getDefault().post(new ValuePairAlt(ERROR, ""));
                }
            } catch (Exception jSONException) {
                jSONException.printStackTrace();
                // A null body, a timeout, a network error or malformed JSON all end here as ERROR
                // with empty data.
                EventBus.getDefault().post(new ValuePairAlt(ERROR, ""));
            }
        }
    }
}
