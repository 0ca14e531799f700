/*
 * Submits a payment to one of two transaction endpoints as a hand-built JSON PUT and reports the
 * outcome by posting a DetailedItem on the default EventBus. Whether threeDSecureId is empty picks
 * the route. An empty value sends the plain payment body; otherwise the 3DS endpoint also receives
 * the authorization token, enrolment value, session id and threeDSecureId. Identifying values are
 * encoded with MoneyUtils.encode before sending. The success event carries the unencoded request
 * values plus the server's code, message and save-contact flag. Socket timeouts are reported with
 * their own status string, apart from the generic ERROR.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.MoneyUtils;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Run payment in background
 */
public class MpgPaymentJob extends BaseJob {

    private static final String TAG = MpgPaymentJob.class.getSimpleName();
    /**
     * Each constructor call takes the next serial. Only the newest MpgPaymentJob gets past the
     * check in onRun(), so an older job that runs late does nothing and posts no event.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int serial;
    /**
     * amount is sent and echoed exactly as given, without encoding.
     */
    private final String amount;
    private final String cardId;
    private final String productId;
    private final String paymentType;
    private final String accountOrMobileNumber;
    private final String promoCode;
    private final String displayName;
    private final String password;

    /**
     * These four values are used only when threeDSecureId is non-empty.
     */
    private final String authorizationToken;
    private final String veResEnrolled;
    private final String sessionId;
    private final String threeDSecureId;

    /**
     * Never sent to the server. It is only echoed in the success event beside the server's own
     * shouldSaveContact.
     */
    private Boolean shouldSaveContact;
    /**
     * Counts the runs of this instance that passed the serial check. Nothing else in this class
     * reads it.
     */
    private int runCount;

    /**
     * No Params are chosen here. The implicit BaseJob no-argument constructor runs instead.
     */
    public MpgPaymentJob(String amount, String cardId, String productId,
                         String paymentType, String accountOrMobileNumber,
                         String promoCode, String displayName, String password, String authorizationToken,
                         String veResEnrolled, String sessionId, String threeDSecureId,
                         Boolean shouldSaveContact) {
        this.serial = instanceCounter.incrementAndGet();
        this.amount = amount;
        this.cardId = cardId;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.displayName = displayName;
        this.password = password;
        this.authorizationToken = authorizationToken;
        this.veResEnrolled = veResEnrolled;
        this.sessionId = sessionId;
        this.threeDSecureId = threeDSecureId;
        this.shouldSaveContact = shouldSaveContact;
    }


    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        // A payment queued twice before either copy runs is sent once, by the newer instance.
        if (serial != instanceCounter.get()) {
            return;
        }

        runCount++;

        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();

            String deviceId;
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                    PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            deviceId = preferences.getString(PaymasterConstants.DEVICE_ID, "");

            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            okhttp3.RequestBody body;
            String json;

            long startTime = System.currentTimeMillis();

            // Values are encoded once up front and reused by either body; authorizationToken is
            // encoded only on the 3DS path. amount, paymentType and veResEnrolled are inserted
            // raw, so they must contain no quotes or backslashes for the body to stay valid JSON.
            String cardIdEncoded = MoneyUtils.encode(cardId);
            String productIdEncoded = MoneyUtils.encode(productId);
            String accountOrMobileNumberEncoded = MoneyUtils.encode(accountOrMobileNumber);
            String promoCodeEncoded = MoneyUtils.encode(promoCode);
            String passwordEncoded = MoneyUtils.encode(password);
            String sessionIdEncoded = MoneyUtils.encode(sessionId);
            String threeDSecureIdEncoded = MoneyUtils.encode(threeDSecureId);
            long estimatedTime = System.currentTimeMillis() - startTime;

            String url;
            // A null threeDSecureId throws here and reaches the generic catch as ERROR. A
            // zero-length value selects the plain endpoint.
            if (threeDSecureId.length() == 0) {
                url = PaymasterConstants.BASE_URL
                        + PaymasterConstants.MPG_TRANSACTION_PAY;
                // a null flag fails here and ends in the error event
                shouldSaveContact.booleanValue();
                // A hand-concatenated body with seven string fields. No escaping is applied beyond
                // what MoneyUtils.encode produces.
                json = "{"
                        + "\"amount\":\""
                        + amount + "\", "
                        + "\"cardId\":\""
                        + cardIdEncoded + "\", "
                        + "\"productId\":\""
                        + productIdEncoded + "\", "

                        + "\"paymentType\":\""
                        + paymentType + "\", "

                        + "\"accountOrMobileNumber\":\""
                        + accountOrMobileNumberEncoded + "\", "

                        + "\"promoCode\":\""
                        + promoCodeEncoded + "\","
                        + "\"userEnteredPassword\":\""
                        + passwordEncoded + "\""
                        + "}";

                body = okhttp3.RequestBody.create(JSON, json);
            } else {
                // The 3DS body repeats the seven plain fields and appends four more, eleven in
                // all.
                url = PaymasterConstants.BASE_URL
                        + PaymasterConstants.MPG_TRANSACTION_PAY_3DS;
                String authorizationTokenEncoded = MoneyUtils.encode(authorizationToken);

                json = "{"
                        + "\"amount\":\""
                        + amount + "\", "
                        + "\"cardId\":\""
                        + cardIdEncoded + "\", "
                        + "\"productId\":\""
                        + productIdEncoded + "\", "

                        + "\"paymentType\":\""
                        + paymentType + "\", "

                        + "\"accountOrMobileNumber\":\""
                        + accountOrMobileNumberEncoded + "\", "

                        + "\"promoCode\":\""
                        + promoCodeEncoded + "\","
                        + "\"userEnteredPassword\":\""
                        + passwordEncoded + "\","
                        + "\"authorizationToken\":\""
                        + authorizationTokenEncoded + "\","
                        + "\"veResEnrolled\":\""
                        + veResEnrolled + "\","
                        + "\"sessionId\":\""
                        + sessionIdEncoded + "\","
                        + "\"threeDSecureId\":\""
                        + threeDSecureIdEncoded + "\""
                        + "}";
                body = okhttp3.RequestBody.create(JSON, json);
            }


            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // The Authorization header is the stored access token, or empty if none is stored. The
            // constructor's authorizationToken goes in the body, not the header.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.put(body);
            requestBuilder.url(url);

            // Blocks until the full body arrives. A connect, read or write taking over 60 seconds
            // throws SocketTimeoutException, which is handled separately below.
            String result = client.newCall(requestBuilder.build()).execute().body().string();

            if(result == null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(
                        new DetailedItem(PaymasterConstants.ERROR, null));
                return;
            }

            // Unlike the other jobs, this one reports the unavailable marker as plain ERROR with
            // null detail.
            if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                org.greenrobot.eventbus.EventBus.getDefault().post(
                        new DetailedItem(PaymasterConstants.ERROR, null));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // When status is present, data must hold code, message and a boolean
                // shouldSaveContact. Any missing key throws and is reported as ERROR with null
                // detail, even if the status was success.
                if(jsonObject.has("status")) {
                    String status = jsonObject.getString("status");

                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    String code = dataObject.getString("code");
                    String message = dataObject.getString("message");
                    boolean serShouldSaveContact = dataObject.getBoolean("shouldSaveContact");


                    KeyValuePair keyValuePair = new KeyValuePair();
                    keyValuePair.setKey(code);
                    keyValuePair.setValue(message);

                    // The event carries the raw request values, not the encoded ones, along with
                    // the server's flag and the caller's flag.
                    org.greenrobot.eventbus.EventBus.getDefault().post(
                            new DetailedItem(status,
                                    keyValuePair,
                                    amount, productId, paymentType, cardId,
                                    accountOrMobileNumber, displayName, serShouldSaveContact,
                                    shouldSaveContact));

                } else {

                    // Without a status key the response is treated as a failure, but the server's
                    // code and message still travel with the ERROR event. If data is missing, this
                    // throws into the catch.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    String code = dataObject.getString("code");
                    String message = dataObject.getString("message");

                    KeyValuePair keyValuePair = new KeyValuePair();
                    keyValuePair.setKey(code);
                    keyValuePair.setValue(message);

                    org.greenrobot.eventbus.EventBus.getDefault().post(
                            new DetailedItem(PaymasterConstants.ERROR, keyValuePair));
                }
            } catch (Exception e) {
                e.printStackTrace();
                org.greenrobot.eventbus.EventBus.getDefault().post(
                        new DetailedItem(PaymasterConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            // This catch sits before the generic one, since SocketTimeoutException is also an
            // Exception. It gives timeouts a separate status string from other errors.
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new DetailedItem("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new DetailedItem(PaymasterConstants.ERROR, null));
        }
    }

    /**
     * Returns null for every throwable. onRun catches Exception itself, so only throwables that
     * are not Exceptions could reach this.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }
}
