/*
 * Builds a JSON money transfer request from the constructor's fields, plus a device id and access
 * token read from shared preferences, and POSTs it to the transfer endpoint. The reply body is
 * classified into one CodedText event: success, the server's status with an optional message, a
 * dedicated timeout code, or ERROR. A static counter shared by every instance lets only the most
 * recently constructed job send anything. An older job that runs after a newer one was built
 * returns at once and posts no event.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.CodedText;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one money transfer as JSON. The outcome reaches callers only as a CodedText posted on the
 * EventBus; every exception is caught inside onRun(), so none escapes the job.
 */
public class PostMoneyTransferWebJob extends BaseJob {

    private static final String TAG = PostMoneyTransferWebJob.class.getSimpleName();

    /**
     * Shared by all instances in the process; each constructor call raises it, and onRun()
     * compares its current value with the instance's own id.
     */
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * The counter is static, so ids start at 1 and rise by one for each instance built in the
     * process. The check in onRun() therefore lets a newer instance silence any older one that has not
     * run yet.
     */
    private final int instanceId = instanceCounter.incrementAndGet();

    private String userEnteredPassword;
    private String fromAccountNumber;
    private String expiryDate;
    private String cvv;
    private String fromFirstName;
    private String fromLastName;
    private String toAccountNumber;
    private String amount;
    private int type;
    private String address1;
    private String address2;
    private String address3;
    private String street;
    private String city;
    private String postalCode;

    private int attempts;

    public PostMoneyTransferWebJob(String userEnteredPassword, String fromAccountNumber, String expiryDate
            , String cvv, String fromFirstName, String fromLastName, String toAccountNumber
            , String amount, int type, String address1, String address2, String address3, String street
            , String city, String postalCode, int attempts) {
        super();

        this.userEnteredPassword = userEnteredPassword;
        this.fromAccountNumber = fromAccountNumber;
        this.expiryDate = expiryDate;
        this.cvv = cvv;
        this.fromFirstName = fromFirstName;
        this.fromLastName = fromLastName;
        this.toAccountNumber = toAccountNumber;
        this.amount = amount;
        this.type = type;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.street = street;
        this.city = city;
        this.postalCode = postalCode;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int erroCode, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created job of this kind does the request
        if (instanceId != instanceCounter.get()) {
            return;
        }

        // Counted only after the instance check, so a silenced older job does not add to it.
        attempts++;

        try {
            // A fresh client is built on every run with 60-second connect, read and write limits;
            // a read or write that exceeds its limit raises SocketTimeoutException, which the
            // first outer catch turns into its own event code.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            final String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_MONEY_TRANSFER;
            final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

            // The same preferences supply the device id for the body and the access token for the
            // Authorization header; a missing entry is sent as an empty string.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Text fields pass through ValidationUtils.encode, while amount, type and reasonId are
            // put as they are; the recipient names are always sent as encoded empty strings and
            // reasonId is fixed at 0.
            JSONObject registrationObject1 = new JSONObject();
            registrationObject1.put("userEnteredPassword", ValidationUtils.encode(userEnteredPassword));
            registrationObject1.put("fromAccountNumber", ValidationUtils.encode(fromAccountNumber));
            registrationObject1.put("expiryDate", ValidationUtils.encode(expiryDate));
            registrationObject1.put("cvv", ValidationUtils.encode(cvv));
            registrationObject1.put("fromFirstName", ValidationUtils.encode(fromFirstName));
            registrationObject1.put("fromLastName", ValidationUtils.encode(fromLastName));
            registrationObject1.put("toFirstName", ValidationUtils.encode(""));
            registrationObject1.put("toLastName", ValidationUtils.encode(""));
            registrationObject1.put("toAccountNumber", ValidationUtils.encode(toAccountNumber));
            registrationObject1.put("amount", amount);
            registrationObject1.put("type", type);
            registrationObject1.put("address1", ValidationUtils.encode(address1));
            registrationObject1.put("address2", ValidationUtils.encode(address2));
            registrationObject1.put("address3", ValidationUtils.encode(address3));
            registrationObject1.put("street", ValidationUtils.encode(street));
            registrationObject1.put("city", ValidationUtils.encode(city));
            registrationObject1.put("postalCode", ValidationUtils.encode(postalCode));
            registrationObject1.put("reasonId", 0);
            registrationObject1.put("deviceId", ValidationUtils.encode(prefs.getString(PaymasterConstants.DEVICE_ID, "")));

            Log.d(TAG, "PostMoneyTransferWebJob url: " + url);

            RequestBody body = RequestBody.create(MEDIA_TYPE, registrationObject1.toString());

            Request request = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // Blocks the job's thread until a reply or a timeout; the HTTP status code is never
            // checked, so error replies are classified by their body alone.
            Response response = client.newCall(request).execute();

            // Reads the whole body into memory and closes it, so the body can be read only once.
            String json = response.body().string();

            Log.d(TAG, "PostMoneyTransferWebJob response: " + json);

            if(json != null){
                // A body containing the unavailable marker anywhere, even one that is not JSON, is
                // reported as plain ERROR before any parsing is tried.
                if(json.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.getDefault().post(new CodedText(PaymasterConstants.ERROR, ""));
                }else {
                    try {
                        // A body that is not a JSON object throws here, and the inner catch posts
                        // ERROR.
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            // The match ignores case, and the server's own status text is posted,
                            // so a listener sees it exactly as the server spelled it.
                            if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                EventBus.getDefault().post(new CodedText(status, ""));
                            } else {
                                // A plain string message is forwarded as is, e.g.
                                // {"status":"failure","message":"Card expired"} posts
                                // CodedText("failure", "Card expired").
                                if (!jsonObject.isNull("message") && jsonObject.get("message") instanceof String
                                        && jsonObject.getString("message") != null) {
                                    String message = jsonObject.getString("message");
                                    EventBus.getDefault().post(new CodedText(status, message));
                                } else {
                                    // A nested object is searched for its own message field, e.g.
                                    // {"status":"failure","message":{"message":"Limit exceeded"}}
                                    // posts CodedText("failure", "Limit exceeded"); a message that
                                    // is JSON null, missing or any other type leaves the message
                                    // empty.
                                    if (!jsonObject.isNull("message") && jsonObject.get("message") instanceof JSONObject
                                            && jsonObject.getJSONObject("message") != null) {
                                        JSONObject messageObject = jsonObject.getJSONObject("message");
                                        if (messageObject.has("message") && !messageObject.isNull("message")) {
                                            String message = messageObject.getString("message");
                                            EventBus.getDefault().post(new CodedText(status, message));
                                        } else {
                                            EventBus.getDefault().post(new CodedText(status, ""));
                                        }
                                    } else {
                                        EventBus.getDefault().post(new CodedText(status, ""));
                                    }
                                }
                            }
                        } else {
                            if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                                EventBus.getDefault().post(new CodedText(PaymasterConstants.FAILURE, ""));
                            } else if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                                EventBus.getDefault().post(new CodedText(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                            } else {
                                EventBus.getDefault().post(new CodedText(PaymasterConstants.ERROR, ""));
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new CodedText(PaymasterConstants.ERROR, ""));
                    }
                }
            }else {
                EventBus.getDefault().post(new CodedText(PaymasterConstants.ERROR, ""));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CodedText("mcash_account_validation_timeout", ""));
        } catch(Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CodedText(PaymasterConstants.ERROR, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
