/*
 * Sends an invitation request for one mobile number and reports the result on the default EventBus
 * as a LabelValue. Each onRun() builds its own OkHttpClient with 60-second timeouts and reads the
 * access token from the shared preferences. It then posts a JSON body holding the encrypted number
 * and turns the response text into a single label. A success reply posts the server's status with
 * its data. Other replies post PaymasterConstants.ERROR with a reason, an empty string or null,
 * and a socket timeout gets a label of its own.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.LabelValue;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InviteNewUserTask extends BaseJob {
    private static final String TAG = InviteNewUserTask.class.getSimpleName();
    /**
     * Shared by every instance of this class. Each construction takes the next value into mSeq, so
     * AI.get() always equals the sequence number of the newest instance.
     */
    private static final AtomicInteger AI = new AtomicInteger(0);
    /**
     * Only the most recently created instance runs; older ones return from onRun() without
     * posting.
     */
    private final int mSeq = AI.incrementAndGet();
    private int count;

    private String mobileNumber;

    /**
     * Stores the number in plain form. It is encrypted only when onRun() builds the request body.
     */
    public InviteNewUserTask(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int attemptCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // The counter is read when the task runs, not when it is built. Example: if tasks 1 and 2
        // are constructed and task 1 runs afterwards, it sees 1 != 2 and returns.
        if (mSeq != AI.get()) {
            return;
        }
        count++;

        try {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            SharedPreferences sharePref = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String url = PaymasterConstants.BASE_URL +
                    PaymasterConstants.GET_INVITE_NEW_USER;

            JSONObject obj = new JSONObject();
            try {
                // If encryption throws, the exception is dropped and the body is sent without the
                // mobileNumber key.
                obj.put("mobileNumber", ValidationUtils.encrypt(mobileNumber));
            } catch (Exception e) {

            }

            RequestBody body = RequestBody.create(JSON, obj.toString());

            Request.Builder requestBuilder = new Request.Builder();
            // A missing stored token falls back to an empty string, and the request is still sent.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharePref.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url);
            Request request = requestBuilder.build();
            okhttp3.Call call = client.newCall(request);
            // Network failures and timeouts raised by execute() skip all parsing and go straight
            // to the outer catch blocks.
            okhttp3.Response response = call.execute();
            String responseString = response.body().string();
            Log.d(TAG, "GET_INVITE_NEW_USER url: " + url);
            Log.d(TAG, "GET_INVITE_NEW_USER jsonRequest: " + obj);
            Log.d(TAG, "GET_INVITE_NEW_USER response: " + responseString);

            if (responseString == null) {
                // A null value marks an unusable response. Data-level failures further down carry
                // a reason or an empty string instead, so subscribers can tell the two apart.
                EventBus.getDefault().post(new LabelValue(PaymasterConstants.ERROR, null));
            } else if (responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                // The marker counts wherever it appears in the raw text, and it is checked before
                // any JSON parsing.
                EventBus.getDefault().post(new LabelValue(PaymasterConstants.ERROR, null));
            } else {
                try {
                    JSONObject obj_ = new JSONObject(responseString);
                    if (obj_.has("status")) {
                        String status = obj_.getString("status");
                        // Compared case-insensitively. On success the label is the server's status
                        // string as received, not the constant, and a missing data key makes
                        // getString throw into the inner catch.
                        if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            String statusReason = obj_.getString("data");
                            EventBus.getDefault().post(new LabelValue(status, statusReason));
                        } else {
                            // The data key must be present and not JSON null to be used as the
                            // reason. Otherwise an empty reason is posted.
                            if (obj_.has("data") &&
                                    !obj_.isNull("data")) {
                                String statusReason = obj_.getString("data");
                                EventBus.getDefault().post(new LabelValue(PaymasterConstants.ERROR, statusReason));
                            } else {
                                EventBus.getDefault().post(new LabelValue(PaymasterConstants.ERROR, ""));
                            }
                        }
                    } else {
                        EventBus.getDefault().post(new LabelValue(PaymasterConstants.ERROR, ""));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new LabelValue(PaymasterConstants.ERROR, null));
                }
            }
        } catch (SocketTimeoutException e) {
            // This catch comes before the general Exception catch, which would otherwise take
            // timeouts too. The separate label lets a subscriber tell a timeout from other
            // failures.
            e.printStackTrace();
            EventBus.getDefault().post(new LabelValue("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new LabelValue(PaymasterConstants.ERROR, null));
        }
    }

    @Override

    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int attemptCount, int maxAttempts) {

        // Returns null for every throwable. onRun() catches every Exception itself and reports it
        // as an event.
        return null;

    }
}
