/*
 * Asks the server how a card payment of a given amount should go and reports the answer on the
 * default EventBus as a VerifyTransactionEvent. onRun() posts the amount, the encrypted device id
 * and the encrypted card id with the stored access token. It maps the response's status, data and
 * error fields to one event label: CHALLENGE_PAYMENT, PROCEED, a rejection, a blacklisting,
 * FAILURE, INVALID_TOKEN or ERROR. A url from the response is passed along in most events. An
 * invalid-token reply calls refreshToken() and then onRun() again on the same instance, and count
 * stops this from happening twice.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PaymentChallengeTask extends BaseJob {
    private static final String TAG = PaymentChallengeTask.class.getSimpleName();
    /**
     * Shared by all instances. Each construction takes the next number, so only the most recently
     * created task passes the check in onRun().
     */
    private static final AtomicInteger AI = new AtomicInteger(0);
    /**
     * Fixed when the task is built and compared with AI at the start of every onRun(), including
     * the nested re-run.
     */
    private final int mSeq = AI.incrementAndGet();
    /**
     * Counts onRun() runs on this instance, including the re-run after a token refresh. It
     * limits that re-run to one.
     */
    private int count;
    /**
     * Kept in plain form for the events. Only the request body gets the encrypted card id, and the
     * amount is sent as a quoted string.
     */
    private String actualAmount;
    private String cardId;
    private String errorMessage;
    private String transactionRef;
    private String merchantRef;
    private String channel;
    private String currency;
    private String referenceCode;

    public PaymentChallengeTask(String actualAmount, String cardId) {
        this.actualAmount = actualAmount;
        this.cardId = cardId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int attemptCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // The nested re-run after a token refresh also has to pass this check. If a newer task was
        // constructed in the meantime, it returns and this task posts no event at all.
        if (mSeq != AI.get()) {
            return;
        }
        count++;

        try {
            // Read once before the request. The same string then goes into both the
            // CHALLENGE_PAYMENT and the PROCEED events.
            String deviceInformation = String.valueOf(ValidationUtils.getDeviceInfo());
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            String url = PaymasterConstants.BASE_URL +
                    PaymasterConstants.POST_CHALLENGE_DEFAULT_API;

            SharedPreferences sharePref = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceKey = ValidationUtils.encrypt(sharePref.getString(PaymasterConstants.DEVICE_ID, ""));
            String cardEncrypted = ValidationUtils.encrypt(cardId);

            // The JSON is built by concatenation. JSONObject.quote adds the quotes and escaping
            // for the amount, so "150.00" becomes "actualAmount":"150.00". The two encrypted ids
            // are wrapped in literal quotes as they are.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    "{" +
                            "\"actualAmount\":" + JSONObject.quote(String.valueOf(actualAmount)) + ", " +
                            "\"deviceId\":\"" + deviceKey + "\", " +
                            "\"cardId\":\"" + cardEncrypted + "\"" +
                            "}"
            );

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharePref.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url);
            Request request = requestBuilder.build();
            okhttp3.Call call = client.newCall(request);
            okhttp3.Response response = call.execute();
            String responseString = response.body().string();

            if (responseString != null) {
                if (!responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject obj = new JSONObject(responseString);
                        if (obj.has("status")) {
                            String status = obj.getString("status");
                            // Starts empty and takes the response's url only when that key is
                            // present, so events built from a parsed status always get a non-null
                            // url.
                            String url_success = "";
                            if (obj.has("url")) {
                                if (obj.getString("url") != null) {
                                    url_success = obj.getString("url");
                                }
                            }
                            // A success status alone does not decide the outcome. The data field
                            // picks it, compared case-insensitively, and any unrecognised data
                            // value ends up as ERROR.
                            if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                if (obj.has("data")) {
                                    String status_data = obj.getString("data");
                                    if (status_data.equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)) {
                                        // Only this branch and PROCEED pass on the request's
                                        // amount, device information and card id. Every other
                                        // outcome sends nulls in those slots.
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                PaymasterConstants.CHALLENGE_PAYMENT, actualAmount,
                                                deviceInformation, cardId, transactionRef,
                                                merchantRef, channel, currency, referenceCode, errorMessage, url_success));
                                    } else if (status_data.equalsIgnoreCase(PaymasterConstants.PROCEED)) {
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                PaymasterConstants.PROCEED, actualAmount,
                                                deviceInformation, cardId, transactionRef, merchantRef, channel,
                                                currency, referenceCode, errorMessage, url_success));
                                    } else if (status_data.equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)) {
                                        // Rejection, blacklisting and FAILURE keep their own
                                        // labels but carry no payment details.
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                PaymasterConstants.PAYMENT_REQUEST_REJECTED, null,
                                                null, null, null, null, null, null, null, errorMessage, url_success));
                                    } else if (status_data.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                "mobile_number_or_device_id_blacklisted", null,
                                                null, null, null, null, null, null, null, errorMessage, url_success));
                                    } else if (status_data.equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                PaymasterConstants.FAILURE, null,
                                                null, null, null, null, null, null, null, errorMessage, url_success));
                                    } else {
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                PaymasterConstants.ERROR, null,
                                                null, null, null, null, null, null, null, errorMessage, url_success));
                                    }
                                } else {
                                    // A success reply without data posts ERROR with an empty url,
                                    // even if the response contained a url.
                                    EventBus.getDefault().post(new VerifyTransactionEvent(
                                            PaymasterConstants.ERROR, null,
                                            null, null, null, null, null, null, null, errorMessage, ""));
                                }
                            } else if (obj.has("error") && obj.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                                // count is 1 on the first run, so an invalid token triggers a
                                // refresh. The nested onRun() raises count to 2, and a second
                                // invalid token there posts ERROR instead of INVALID_TOKEN.
                                if (count < 2) {
                                    // Refresh the token and run again once, else post the error
                                    if (refreshToken() != null &&
                                            refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                        // The nested call reads the access token from the shared
                                        // preferences again and rebuilds the whole request. Once
                                        // it returns, this outer call posts nothing more.
                                        onRun();
                                    } else {
                                        // Reached when the refresh returns null or a non-success
                                        // value. The event carries INVALID_TOKEN so subscribers
                                        // can treat it apart from a generic error.
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                PaymasterConstants.INVALID_TOKEN, null,
                                                null, null, null, null, null, null, null, errorMessage, url_success));
                                    }
                                } else {
                                    EventBus.getDefault().post(new VerifyTransactionEvent(
                                            PaymasterConstants.ERROR, null,
                                            null, null, null, null, null, null, null, errorMessage, url_success));
                                }
                            } else if (status.equalsIgnoreCase(PaymasterConstants.ERROR)) {
                                // A non-empty data string is attached with setData. Apart from
                                // that, the event matches the plain ERROR event posted when data
                                // is empty or missing.
                                if (obj.has("data") && obj.getString("data") != null) {
                                    String data = obj.getString("data");
                                    if (!data.equalsIgnoreCase("")) {
                                        VerifyTransactionEvent event = new VerifyTransactionEvent(
                                                PaymasterConstants.ERROR, null,
                                                null, null, null, null, null, null, null, errorMessage, url_success);
                                        event.setData(data);
                                        EventBus.getDefault().post(event);
                                    } else {
                                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                                PaymasterConstants.ERROR, null,
                                                null, null, null, null, null, null, null, errorMessage, url_success));
                                    }
                                } else {
                                    EventBus.getDefault().post(new VerifyTransactionEvent(
                                            PaymasterConstants.ERROR, null,
                                            null, null, null, null, null, null, null, errorMessage, url_success));
                                }
                            } else {
                                EventBus.getDefault().post(new VerifyTransactionEvent(
                                        PaymasterConstants.ERROR, null,
                                        null, null, null, null, null, null, null, errorMessage, url_success));
                            }
                        } else {
                            // Parsed JSON without a status key posts ERROR with an empty url.
                            EventBus.getDefault().post(new VerifyTransactionEvent(
                                    PaymasterConstants.ERROR, null,
                                    null, null, null, null, null, null, null, errorMessage, ""));
                        }
                    } catch (Exception ex) {
                        // Reached when the body is not valid JSON or an expected key is missing,
                        // since getString throws in that case.
                        ex.printStackTrace();
                        EventBus.getDefault().post(new VerifyTransactionEvent(
                                PaymasterConstants.ERROR, null,
                                null, null, null, null, null, null, null, errorMessage, ""));
                    }
                } else {
                    // Here the unavailable marker is reported as plain ERROR. VehicleUsageTask
                    // posts a separate TEMPORARILY_UNAVAILABLE label for the same case.
                    EventBus.getDefault().post(new VerifyTransactionEvent(
                            PaymasterConstants.ERROR, null,
                            null, null, null, null, null, null, null, errorMessage, ""));
                }
            } else {
                EventBus.getDefault().post(new VerifyTransactionEvent(
                        PaymasterConstants.ERROR, null,
                        null, null, null, null, null, null, null, errorMessage, ""));
            }
        } catch (Exception e) {
            // Covers failures in encryption, request building and the network call, timeouts
            // included. All of them share the ERROR label with an empty url.
            e.printStackTrace();
            EventBus.getDefault().post(new VerifyTransactionEvent(
                    PaymasterConstants.ERROR, null,
                    null, null, null, null, null, null, null, errorMessage, ""));
        }
    }

    /**
     * Always returns null. Outcomes are reported only through the events posted by onRun().
     */
    @Override

    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int attemptCount, int maxAttempts) {

        // Returns null for every throwable.
        return null;

    }
}
