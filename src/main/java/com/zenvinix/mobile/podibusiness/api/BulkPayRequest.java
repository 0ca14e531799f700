/*
 * Builds one bulk reload payment from the caller's totals and item list and posts it as JSON to
 * the bulk pay endpoint with the stored access token. The reply is turned into a single ItemRecord
 * event. Each instance takes a number from a shared static counter, and onRun() does nothing once
 * a later instance has been created, so only the newest one sends. Inputs pass through
 * ValidationUtils.sanitize before they enter the body. Timeouts, unavailable replies, parse errors
 * and the FAILURE and INSUFFICIENT_FUNDS statuses each map to their own event status.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.ItemRecord;
import com.zenvinix.mobile.podibusiness.model.CatalogItem;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends every reload item in one JSON body and reports the outcome only as ItemRecord events on
 * the default EventBus. onRun() returns nothing.
 */
public class BulkPayRequest extends BaseRequest {
    private static final String TAG = BulkPayRequest.class.getSimpleName();
    /**
     * Shared by every BulkPayRequest in the process. Each constructor increments it, so its
     * current value is always the id of the newest instance.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final String totalAmount;
    private final String accountNumber;
    private final String paymentType;
    private final String reference;
    private final String promoCode;
    private final String telco;
    private final String userPassword;
    /**
     * onRun() walks this list to build one array element per item. An empty list sends an empty
     * bulkReloadRequestList. A null list makes the loop throw, and the outer catch reports that as
     * ERROR.
     */
    private ArrayList<CatalogItem> reloadItems;

    private final int requestId;
    private int attemptCount;

    public BulkPayRequest(String totalAmount, String accountNumber, String paymentType, String reference, String promoCode, String telco, String userPassword, ArrayList<CatalogItem> reloadItems) {
        // The id is taken at construction, not in onRun(). So creating a later request makes this one
        // stale even before it runs.
        requestId = requestCounter.incrementAndGet();

        this.totalAmount = totalAmount;
        this.accountNumber = accountNumber;
        this.paymentType = paymentType;
        this.reference = reference;
        this.promoCode = promoCode;
        this.telco = telco;
        this.userPassword = userPassword;
        this.reloadItems = reloadItems;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int statusCode, Throwable t) {

    }

    @Override
    public void onRun() {
        // Only the most recently created request is executed
        if (requestId != requestCounter.get()) {
            return;
        }
        attemptCount++;

        try {

            String refField = UUID.randomUUID().toString();
            String ref = refField.substring(0, refField.indexOf('-'));

            String reqId = UUID.randomUUID().toString();
            String requestId = reqId.substring(0, reqId.indexOf('-'));

            // A new client is built on every run, with 120-second connect, read and write
            // timeouts. A timeout surfaces as SocketTimeoutException and gets its own status in
            // the catch at the end.
            final okhttp3.OkHttpClient.Builder loginBuilder = new okhttp3.OkHttpClient.Builder();
            loginBuilder.connectTimeout(120L, TimeUnit.SECONDS);
            loginBuilder.readTimeout(120L, TimeUnit.SECONDS);
            loginBuilder.writeTimeout(120L, TimeUnit.SECONDS);

            final okhttp3.OkHttpClient loginClient = loginBuilder.build();

            final String httpUrl = PaymasterConstants.BASE_URL + PaymasterConstants.LPG_BULK_PAY;
            final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

            // Only the access token is read from these preferences. If no token is stored, the
            // Authorization header is sent with an empty value.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            // The password and promo code go into the body in sanitized form. The success event at
            // the end carries the unsanitized accountNumber and reference from the constructor.
            String accNo = ValidationUtils.sanitize(accountNumber);
            String promoCode_ = ValidationUtils.sanitize(reference);
            String promoCd = ValidationUtils.sanitize(promoCode);
            String pass = ValidationUtils.sanitize(userPassword);


            // The top-level body holds totalAmount as given, the password and the promo code,
            // followed by the item array under bulkReloadRequestList.
            JSONObject postRequestData = new JSONObject();
            postRequestData.put("totalAmount", totalAmount);
            postRequestData.put("userEnteredPassword", pass);
            postRequestData.put("promoCode", promoCd);
            JSONArray mainArray = new JSONArray();
            for (CatalogItem item: reloadItems) {
                // An item that throws while being built stops the request before it goes out and
                // posts the generic ERROR event.
                try{

                    // Each element carries the item's code as amount, its sanitized name as the
                    // account or mobile number, its option id as productId, and the request-wide
                    // paymentType.
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("amount", item.getCode());
                    dataJson.put("accountOrMobileNumber", ValidationUtils.sanitize(item.getName()));
                    dataJson.put("productId", ValidationUtils.sanitize(String.valueOf(item.getOption().getId())));
                    dataJson.put("paymentType", paymentType);

                    mainArray.put(dataJson);
                } catch (Exception exception){
                    exception.printStackTrace();
                    EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
                    return;
                }

            }
            postRequestData.put("bulkReloadRequestList", mainArray);


            final okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(JSON, postRequestData.toString());
            final okhttp3.Request post = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(httpUrl)
                    .build();

            // execute() blocks the job thread until a reply arrives or a timeout fires, and the
            // whole body is read into one string. The HTTP status code is not looked at, so
            // outcomes are told apart only from the body text.
            String result = loginClient.newCall(post).execute()
                    .body().string();


            // A reply that contains TEMPORARILY_UNAVAILABLE anywhere in its text is posted as
            // ERROR, while the other two requests post that status itself.
            if (result == null) {
                EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
            } else if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // A FAILURE event carries paymentType, and an INSUFFICIENT_FUNDS event carries
                    // no extras. Both return before the success parsing below.
                    if (jsonObject.has("status") && (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)
                            || jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS))) {
                        if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.FAILURE, null, paymentType));
                            return;
                        } else if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.INSUFFICIENT_FUNDS, null, null));
                            return;
                        } else {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String code = data.getString("code");
                            String message = data.getString("message");
                            KeyValuePair keyValuePair = new KeyValuePair();
                            keyValuePair.setKey(code);
                            keyValuePair.setValue(message);
                            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, keyValuePair, null));
                            return;
                        }
                    }

                    // Any other status is read here. data must be an object holding code, message
                    // and shouldSaveContact. If any of these keys is missing, the call throws and
                    // the catch posts ERROR instead.
                    String status = jsonObject.getString("status");
                    jsonObject.getString("data");
                    JSONObject data = jsonObject.getJSONObject("data");
                    String code = data.getString("code");
                    String message = data.getString("message");
                    boolean shouldSaveContact = data.getBoolean("shouldSaveContact");
                    KeyValuePair keyValuePair = new KeyValuePair();
                    keyValuePair.setKey(code);
                    keyValuePair.setValue(message);

                    // The event pairs the server's status, code and message with the constructor's
                    // amount, account number, reference and telco, plus the shouldSaveContact
                    // flag.
                    EventBus.getDefault().post(new ItemRecord(status, keyValuePair, paymentType, totalAmount, accountNumber, reference, telco, shouldSaveContact));

                } catch (Exception exception) {
                    exception.printStackTrace();
                    EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
                }

            }
        } catch (SocketTimeoutException exception) {
            // Java requires this narrower catch to come before the general Exception handler. Only
            // a timeout from the call gets this dedicated status; every other failure becomes
            // ERROR.
            exception.printStackTrace();
            EventBus.getDefault().post(new ItemRecord("mcash_account_validation_timeout", null, null));

        } catch (Exception exception) {
            exception.printStackTrace();
            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable,
                                                    int attemptsSoFar,
                                                    int maxRetryAttempts) {
        return null;
    }

}
