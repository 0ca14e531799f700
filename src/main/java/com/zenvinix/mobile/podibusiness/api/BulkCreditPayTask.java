/*
 * Sends one bulk credit payment to the server as a background job and reports the outcome on the
 * EventBus as an ItemRecord instead of returning it. The constructor keeps the caller's inputs and
 * a list of CatalogItem entries. onRun builds one JSON body from them, with a shared totalAmount,
 * password and promo code plus one entry per item, and POSTs it with the stored access token. It
 * then maps the reply's status to SUCCESS, FAILURE, INSUFFICIENT_FUNDS or ERROR events. The early
 * return for an outdated instance posts nothing, while every other way out of onRun that ends
 * normally or through an Exception posts one event.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.ItemRecord;
import com.zenvinix.mobile.podibusiness.model.CatalogItem;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

public class BulkCreditPayTask extends BaseJob {

    /**
     * Shared by all instances of this class, and each constructor takes the next value. After
     * building tasks with ids 1 and 2, only task 2 passes the check in onRun, and task 1 returns
     * without posting any event.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    private static final String TAG = BulkCreditPayTask.class.getSimpleName();

    private final String amount;

    private final String accountOrMobile;

    private final String paymentType;

    private final String contactNumber;
    private final String promoCode;
    private final String sourceAccount;
    private final String password;

    private final int taskId;
    private int attemptCount;

    /**
     * Each entry becomes one element of bulkReloadRequestList. The list is iterated directly, so a
     * null list throws inside onRun and ends in the generic ERROR event.
     */
    private ArrayList<CatalogItem> creditItems;

    /**
     * Stores the inputs as given, because encoding happens only in onRun. The success event later
     * carries these unencoded values back.
     */
    public BulkCreditPayTask(String amount, String accountOrMobile, String paymentType, String contactNumber, String promoCode, String sourceAccount, String password, ArrayList<CatalogItem> data) {

        this.amount = amount;
        this.accountOrMobile = accountOrMobile;
        this.paymentType = paymentType;
        this.contactNumber = contactNumber;
        this.promoCode = promoCode;
        this.sourceAccount = sourceAccount;
        this.password = password;
        this.creditItems = data;

        taskId = idCounter.incrementAndGet();

    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {

        if (taskId != idCounter.get()) {
            // a newer task has been created since, so this one is skipped
            return;
        }

        attemptCount++;

        try {

            String random = UUID.randomUUID().toString();
            // Keeps the 8 hex characters that come before the first hyphen of a random UUID
            // string.
            String referenceNumber = random.substring(0, random.indexOf('-'));

            String random2 = UUID.randomUUID().toString();
            String transactionId = random2.substring(0, random2.indexOf('-'));

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            // The 60-second limits cover connecting, reading and writing. A socket timeout is
            // caught at the bottom and reported under its own status rather than ERROR.
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.INAPP_CREDIT_BULK_PAY;

            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            final String account_number = ValidationUtils.encode(accountOrMobile);
            final String contact_label = ValidationUtils.encode(contactNumber);
            final String promo_code = ValidationUtils.encode(promoCode);
            // The password and promo code go into the body only after ValidationUtils.encode, as
            // do each item's account and product id. The amount and paymentType are sent as given.
            final String hashedText = ValidationUtils.encode(password);

            JSONObject loadRequest = new JSONObject();
            // totalAmount is the caller's value and is not recomputed from the items.
            loadRequest.put("totalAmount", amount);
            loadRequest.put("userEnteredPassword", hashedText);
            loadRequest.put("promoCode", promo_code);

            JSONArray reloadRequests = new JSONArray();

            for (CatalogItem item : creditItems){

                // Each item is guarded on its own. One that throws, for example because its option
                // is null, stops the payment and posts ERROR, and a list left empty is
                // sent as is.
                try {

                    JSONObject eachRequest = new JSONObject();
                    // An item's amount comes from its code, its account from its name and its
                    // productId from its option's id. paymentType is the same constructor value
                    // for every item.
                    eachRequest.put("amount", item.getCode());
                    eachRequest.put("accountOrMobileNumber", ValidationUtils.encode(item.getName()));
                    eachRequest.put("productId", ValidationUtils.encode(String.valueOf(item.getOption().getId())));
                    eachRequest.put("paymentType", paymentType);

                    reloadRequests.put(eachRequest);
                }catch (Exception ex){
                    // an item that cannot be serialized stops the whole request
                    ex.printStackTrace();
                    EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
                    return;
                }
            }

            loadRequest.put("bulkReloadRequestList", reloadRequests);

            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, loadRequest.toString());

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // The token saved under ACCESS_TOKEN becomes the Authorization header, and if none is
            // stored the header is sent with an empty value.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(body);
            requestBuilder.url(url);

            // This call blocks the job thread. The body is read whatever the HTTP status is, so
            // the outcome is decided only by the body's text and JSON.
            String jsonData = client.newCall(requestBuilder.build()).execute().body().string();

            if (jsonData != null) {

                // A body that contains the TEMPORARILY_UNAVAILABLE text anywhere is never parsed
                // and is reported as a plain ERROR.
                if (!jsonData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject object = new JSONObject(jsonData);

                        // The status comparison ignores case. A body without a status key skips
                        // this branch, so the next getString throws and the catch turns that into
                        // ERROR.
                        if (object.has("status") && object.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            String status = object.getString("status");

                            object.getString("data");
                            JSONObject dataObject = object.getJSONObject("data");

                            // code, message and shouldSaveContact must all be present in data. If
                            // one is missing, getString or getBoolean throws and the payment is
                            // reported as ERROR even though the server's status matched SUCCESS.
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");
                            boolean shouldSaveContact = dataObject.getBoolean("shouldSaveContact");

                            KeyValuePair data = new KeyValuePair();
                            data.setKey(code);
                            data.setValue(message);

                            // The posted status is the server's own string, so its case may differ
                            // from SUCCESS. The event also carries the caller's unencoded amount,
                            // account, contact number and source account, and sourceAccount
                            // appears only here, never in the request.
                            EventBus.getDefault().post(new ItemRecord(status, data, paymentType, amount, accountOrMobile, contactNumber, sourceAccount, shouldSaveContact));
                            return;
                        }
                        else if (object.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)) {

                            // FAILURE carries only the payment type, with no code or message from
                            // the server.
                            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.FAILURE, null, paymentType));
                            return;

                        } else if (object.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {

                            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.INSUFFICIENT_FUNDS, null, null));
                            return;
                        }
                        else {

                            // Any other status still expects a data object with code and message
                            // and forwards them with ERROR. If they are absent, the catch posts
                            // ERROR with no detail instead.
                            JSONObject dataObject = object.getJSONObject("data");
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");

                            KeyValuePair data = new KeyValuePair();
                            data.setKey(code);
                            data.setValue(message);

                            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, data, null));
                            return;
                        }

                    } catch (Exception ex) {

                        ex.printStackTrace();
                        EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
                        return;
                    }

                } else {

                    EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
                    return;
                }
            } else {

                EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
                return;
            }
        }
        catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            // Only a SocketTimeoutException raised outside the inner parsing try gets here, such
            // as one from execute() or from reading the body.
            EventBus.getDefault().post(new ItemRecord("mcash_account_validation_timeout", null, null));
        } catch (Exception ex) {

            ex.printStackTrace();
            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Exceptions raised inside onRun's try are caught there and posted as events, so they do
        // not propagate out of onRun.
        return null;
    }

    @Override
    protected void onCancel(int statusCode, Throwable details) {
    }
}
