/*
 * Sends a bonus claim as a JSON POST and turns the server's reply into a single label carried by a
 * SerializableNameHolderWithSeed posted on the default EventBus. onRun builds the request from the
 * bonus type and the access token kept in the shared preferences. It reads the whole body as text
 * and picks the label from the top-level status and, for errors, from the data field. Instances
 * share a static counter, so only the instance created last does any network work. Network and
 * parse failures are caught inside onRun and reported as labels rather than thrown.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.SerializableNameHolderWithSeed;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class AdmobPaymentResultTask extends BaseJob {
    private static final String TAG = AdmobPaymentResultTask.class.getSimpleName();
    private final int requestId;
    private final int bonusType;
    /**
     * Shared by every instance of this class; the constructor increments it, so its value is the
     * id of the newest task. With tasks built as ids 1 and 2, task 1 sees 2 here when it runs and
     * stops.
     */
    private static final AtomicInteger latestRequestId = new AtomicInteger(0);

    private int attemptCount;


    public AdmobPaymentResultTask(int bonusType) {
        this.requestId = latestRequestId.incrementAndGet();
        this.bonusType = bonusType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int arg0, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created task is allowed to run
        if (requestId != latestRequestId.get()) {
            // Returning here posts no event, so a subscriber waiting for an older task hears
            // nothing from it.
            return;
        }
        attemptCount++;
        try {

            SerializableNameHolderWithSeed result = null;
            String uuidString = UUID.randomUUID().toString();
            String requestId = uuidString.substring(0, uuidString.indexOf("-"));
            String clientTransactionId = UUID.randomUUID().toString();
            String clientTransactionIdString = clientTransactionId.substring(0, clientTransactionId.indexOf("-"));


            // A new client is built on each run. The 60-second limits apply to connect, read and
            // write separately, and a read that exceeds its limit arrives as the
            // SocketTimeoutException handled below.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            String url = PaymasterConstants.BASE_URL
                    + PaymasterConstants.POST_ADMOB_PAYMENT_RESULT_BONUS;

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // The token is sent as the Authorization header value; when none is stored, the
            // default empty string is sent.
            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences(
                            PaymasterConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            JSONObject reqJson = new JSONObject();
            // The type goes out as text, so a bonusType of 3 yields the body {"type":"3"}.
            reqJson.put("type", bonusType + "");

            RequestBody reqBody = RequestBody.create(JSON, reqJson.toString());

            Request.Builder builder1 = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION,
                            settings.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(reqBody)
                    .url(url);

            Request request = builder1.build();

            // execute blocks the calling thread until the whole body has been read into a String.
            String responseString = client.newCall(request).execute().body().string();

            if (responseString != null) {
                // The check runs on the raw text before any JSON parsing, so the marker anywhere
                // in the body, even in a non-JSON reply, yields ERROR.
                if (responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.ERROR, ""));
                    return;
                } else {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        String tempStatus = "";
                        String status = "";

                            if (json.has("status")) {
                                tempStatus = json.getString("status");
                                // Status values compare case-insensitively, so "Success" and
                                // "SUCCESS" both match.
                                if (tempStatus.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    status = tempStatus;
                                    SerializableNameHolderWithSeed payload = new SerializableNameHolderWithSeed(
                                            status, "");
                                    EventBus.getDefault().post(payload);
                                    return;
                                } else if (tempStatus.equalsIgnoreCase(PaymasterConstants.ERROR)) {
                                    // isNull is true both for a missing data key and for an
                                    // explicit JSON null, and both give FAILURE.
                                    if(json.isNull("data")) {
                                        EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.FAILURE, ""));
                                        return;
                                    }
                                    // Only a string data value is checked against the daily gift
                                    // marker; an object or array becomes "" and so gives FAILURE.
                                    String object = json.get("data") instanceof String ? json.getString("data") : "";
                                    //special condition when daily gift (bonus) is not yet available
                                    if(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE.equalsIgnoreCase(object)) {
                                        EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE, ""));
                                    } else {
                                        EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.FAILURE, ""));
                                    }
                                    return;
                                } else {
                                        // A status that is neither success nor error ends the run
                                        // without posting any event.
                                        return;
                                }
                            } else {
                                tempStatus = json.getString("status");
                                if(tempStatus.equalsIgnoreCase(PaymasterConstants.FAILURE)){
                                    EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.FAILURE, ""));
                                } else if(tempStatus.equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                                    EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                                } else if(tempStatus.equalsIgnoreCase(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE)) {
                                    EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE, ""));
                                } else {
                                    EventBus.getDefault().post(new SerializableNameHolderWithSeed(PaymasterConstants.ERROR, ""));
                                }
                                return;
                            }

                    } catch (Exception e) {
                        e.printStackTrace();
                        SerializableNameHolderWithSeed result1 = new SerializableNameHolderWithSeed(
                                PaymasterConstants.ERROR, "");
                        EventBus.getDefault().post(result1);
                    }

                    return;

                }

            } else {
                result = new SerializableNameHolderWithSeed(
                        PaymasterConstants.ERROR, "");
            }
            // Reached only when the body text is null, since every other branch above returns
            // first.
            EventBus.getDefault().post(result);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            SerializableNameHolderWithSeed result = new SerializableNameHolderWithSeed(
                    "mcash_account_validation_timeout", "");

            EventBus.getDefault().post(result);
        } catch (Exception e) {
            e.printStackTrace();
            SerializableNameHolderWithSeed result = new SerializableNameHolderWithSeed(
                    PaymasterConstants.ERROR, "");

            EventBus.getDefault().post(result);
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

}
