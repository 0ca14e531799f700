/*
 * Submits a card payment to the server as a background job and reports the outcome on the default
 * EventBus as a DetailedItem. The constructor only stores the payment details. onRun reads the
 * device ID and access token from shared preferences, fills a GatewayMap with the payment fields,
 * serializes it with Gson and sends it as a JSON PUT. The response's data code and message are
 * wrapped in a KeyValuePair and posted along with the request fields. Every failure path posts an
 * ERROR item instead of throwing, and a static counter lets only the newest instance send its
 * request.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.mastercard.gateway.android.sdk.GatewayMap;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;
import org.greenrobot.eventbus.EventBus;

public class PayByCardTask extends BaseTask {
    private static final String TAG = PayByCardTask.class.getSimpleName();
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Assigned by the field initializers before the constructor body runs; onRun compares this
     * value against instanceCounter.
     */
    private final int requestNumber = instanceCounter.incrementAndGet();




    /**
     * Shared by all instances and used only to turn the GatewayMap into the request body.
     */
    static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

    private String sessionId;
    private String cardNumber;
    private String cardExpiry;
    private String amount;
    private String currency;
    private String productType;
    private String productId;
    private String accountOrMobileNumber;
    private String reference;
    private int attemptCount = 0;

    private String paymentType;
    private String userEnteredPassword;
    private String threeDSecureId;


    /**
     * Stores the payment details for onRun, and nothing is checked or sent until the job runs.
     * threeDSecureId may be null, in which case the 3DSecureId field is left out of the request.
     */
    public PayByCardTask(String sessionId, String cardNumber, String cardExpiry, String amount, String currency,
                         String threeDSecureId, String productType, String productId, String paymentType,
                         String accountOrMobileNumber, String TopupSubType, String userEnteredPassword, String reference) {
        this.sessionId = sessionId;
        this.cardNumber = cardNumber;
        this.cardExpiry = cardExpiry;
        this.amount = amount;
        this.currency = currency;
        this.threeDSecureId = threeDSecureId;
        this.productType = productType;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.userEnteredPassword = userEnteredPassword;
        this.reference = reference;



    }

        @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created instance sends its request.
        if (requestNumber != instanceCounter.get()) {
            return;
        }
        attemptCount++;
        try {

            // Mode 0 is Context.MODE_PRIVATE. A missing device ID falls back to an empty string,
            // which is still encoded and sent as deviceUuid.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);
            String deviceId = sharedPref.getString(PaymasterConstants.DEVICE_ID, "");


            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();
            ValidationUtils.encode(cardNumber);
            ValidationUtils.encode(cardExpiry);
            deviceId = ValidationUtils.encode(deviceId);

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_PUT_PAY_BY_CARD;

            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

            // productId, accountOrMobileNumber, userEnteredPassword and the device ID pass through
            // ValidationUtils.encode before being stored. The amount appears twice, under both
            // order.amount and amount.
            GatewayMap pay_parameter = new GatewayMap();
            pay_parameter.set("deviceUuid", deviceId);
            pay_parameter.set("apiOperation", "PAY");
            pay_parameter.set("session.id", sessionId);
            pay_parameter.set("order.amount", amount);
            pay_parameter.set("order.currency", currency);
            pay_parameter.set("sourceOfFunds.type", "CARD");
            pay_parameter.set("productId", ValidationUtils.encode(productId));
            pay_parameter.set("paymentType", paymentType);
            pay_parameter.set("accountOrMobileNumber", ValidationUtils.encode(accountOrMobileNumber));
            pay_parameter.set("userEnteredPassword", ValidationUtils.encode(userEnteredPassword));
            pay_parameter.set("amount", amount);
            // The key is added only when a 3-D Secure ID was supplied; otherwise the body has no
            // such key.
            if (threeDSecureId != null) {
                pay_parameter.put("3DSecureId", threeDSecureId);
            }

            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, gson.toJson(pay_parameter));

            okhttp3.Request.Builder builderRequest = new okhttp3.Request.Builder();
            // The stored access token, or an empty string if none is saved, goes in the
            // authorization header. The blocking call below may wait up to the 60-second timeouts.
            builderRequest.header(PaymasterConstants.AUTHORIZATION, sharedPref.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builderRequest.put(body);
            builderRequest.url(url);
            String responseObject = client.newCall(builderRequest.build()).execute().body().string();
            if (responseObject != null) {
                // A body that contains the unavailable marker anywhere is reported as a plain
                // ERROR with no code or message.
                if (!responseObject.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {
                        JSONObject responseJson = new JSONObject(responseObject);
                        // Any status value, success or not, is forwarded unchanged with the code
                        // and message, because this method does not check what the status says.
                        // data.code, data.message and data.shouldSaveContact are all required, and
                        // if one is missing the catch below posts ERROR with a null pair.
                        if (responseJson.has("status")) {
                            String responseStatus = responseJson.getString("status");
                            JSONObject data = responseJson.getJSONObject("data");
                            String code = data.getString("code");
                            String message = data.getString("message");
                            boolean shouldSaveContact = data.getBoolean("shouldSaveContact");

                            KeyValuePair keyValuePair = new KeyValuePair();
                            keyValuePair.setKey(code);
                            keyValuePair.setValue(message);
                            // The last argument is false in this task. The remaining arguments
                            // echo the constructor's values back alongside the result.
                            EventBus.getDefault().post(new DetailedItem(responseStatus, keyValuePair, amount, productId, paymentType, productType, accountOrMobileNumber, reference, shouldSaveContact, false));

                        } else {
                            // Without a status, the server's code and message are still passed on,
                            // but under the ERROR status; a missing data object or key falls to
                            // the catch below.
                            JSONObject data = responseJson.getJSONObject("data");
                            String code = data.getString("code");
                            String message = data.getString("message");

                            KeyValuePair keyValuePair = new KeyValuePair();
                            keyValuePair.setKey(code);
                            keyValuePair.setValue(message);
                            EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, keyValuePair));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));

                    }

                } else {
                    EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Network errors and timeouts from execute() end here with a null pair, after the
            // stack trace is printed.
            EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));
        }

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
