/*
 * Submits a bulk payment made of several catalog items in one PUT request and reports the outcome
 * as a DetailedItem on the default EventBus. onRun encrypts the card id, password, promo code and
 * 3-D Secure id with ValidationUtils.encrypt and adds one entry per item. It sends the JSON with
 * the stored access token and reads the data code and message from the reply into a KeyValuePair.
 * The unencrypted field values are handed back inside the DetailedItem built from a reply with a
 * status. A static counter lets only the newest instance run, and each failure becomes an ERROR or
 * timeout event.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.model.CatalogItem;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class BulkPaymentTask extends BaseJob {
    private static final String TAG = BulkPaymentTask.class.getSimpleName();
    private final int requestId;
    private final String totalAmount;
    private final String cardId;
    private final String accountNumber;
    private final String paymentType;
    private final String customerName;
    private final String promoCode;
    private final String reference;
    private final String userPassword;
    private final String cardType;
    private final String threeDSecureId;
    /**
     * Incremented by each constructor, so it holds the id of the task created last; older
     * instances compare against it in onRun and stop.
     */
    private static final AtomicInteger latestRequestId = new AtomicInteger(0);
    /**
     * Read once per run to build the request list; each item must answer getCode, getName and
     * getOption.
     */
    private ArrayList<CatalogItem> bulkItems;


    private int attemptCount;
    /**
     * Unboxed when choosing the payment source, so a null here fails before sending and the outer
     * catch posts ERROR.
     */
    private Boolean isMoto;


    public BulkPaymentTask(String amount, String primaryAccountNumber, String accountNumber,
                           String paymentType, String customerName, String promoCode, String rerefence,
                           String userPassword, String cardInfoJsonAsString, String paymentMode, String cardType, String threeDSecureId,
                           ArrayList<CatalogItem> bulkItems, Boolean isMoto) {
        this.requestId = latestRequestId.incrementAndGet();
        this.totalAmount = amount;
        this.cardId = primaryAccountNumber;
        this.accountNumber = accountNumber;
        this.paymentType = paymentType;
        this.customerName = customerName;
        this.promoCode = promoCode;
        this.reference = rerefence;
        this.userPassword = userPassword;
        this.cardType = cardType;
        this.threeDSecureId = threeDSecureId;
        this.bulkItems = bulkItems;
        this.isMoto = isMoto;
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
            // An older task returns without posting anything, so only the newest task produces an
            // event.
            return;
        }
        attemptCount++;
        try {

            DetailedItem result = null;

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences(
                            PaymasterConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            settings.getString(PaymasterConstants.DEVICE_ID, "");
            MediaType JSON = MediaType
                    .parse("application/json; charset=utf-8");


            long start = System.currentTimeMillis();
            // These locals shadow the fields of the same names; only the encrypted locals go into
            // the request body.
            String cardId = ValidationUtils.encrypt(this.cardId);
            String cardNumber = ValidationUtils.encrypt(this.accountNumber);
            String cardName = ValidationUtils.encrypt(this.customerName);
            String promoCode = ValidationUtils.encrypt(this.promoCode);
            String enteredPassword = ValidationUtils.encrypt(this.userPassword);
            String cardType = ValidationUtils.encrypt(this.cardType);
            String threeDSecureId = ValidationUtils.encrypt(this.threeDSecureId);

            start = System.currentTimeMillis();

            String url = PaymasterConstants.BASE_URL
                    + PaymasterConstants.MPG_TRANSACTION_PAY_BULK;

            JSONObject reqJson = new JSONObject();
            // totalAmount is sent as given, without encryption.
            reqJson.put("totalAmount", totalAmount);
            reqJson.put("cardId", cardId);
            reqJson.put("userEnteredPassword", enteredPassword);
            reqJson.put("promoCode", promoCode);
            reqJson.put("threeDSecureId", threeDSecureId);
            // true gives "MOTO"; false gives "INTERNET".
            reqJson.put("paymentSource", isMoto ? "MOTO" : "INTERNET");



            JSONArray array = new JSONArray();
            // An item whose fields throw, for example a null getOption(), stops the request
            // before it is sent, and the task ends as ERROR.
            for (CatalogItem item: bulkItems) {
                try {
                    JSONObject object = new JSONObject();
                    // Each entry takes its amount from getCode(), its encrypted account or mobile
                    // number from getName() and its encrypted product id from the option's id;
                    // every entry shares the task's paymentType. Two items give an array of two
                    // such objects in list order.
                    object.put("amount", item.getCode());
                    object.put("accountOrMobileNumber", ValidationUtils.encrypt(item.getName()));
                    object.put("productId", ValidationUtils.encrypt(String.valueOf(item.getOption().getId())));
                    object.put("paymentType", paymentType);
                    array.put(object);
                } catch (Exception e) {
                    throw e;
                }
            }

            reqJson.put("bulkReloadRequestList", array);

            RequestBody reqBody = RequestBody.create(JSON, reqJson.toString());

            Request.Builder builder1 = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION,
                            settings.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .put(reqBody)
                    .url(url);

            Request request = builder1.build();

            String responseString = client.newCall(request).execute().body().string();

            if (responseString != null) {
                if (responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    // Unlike a parsed error reply, this event carries no code or message payload.
                    EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));
                } else {
                    try {
                        JSONObject json = new JSONObject(responseString);

                        JSONObject responseJson = json;

                        // The presence of status is enough; its value is passed through as the
                        // DetailedItem status. The data object must hold code, message and
                        // shouldSaveContact, so a reply such as
                        // {"status":"SUCCESS","data":{"code":"00"}} throws at the message lookup
                        // and ends as ERROR with a null payload.
                        if (responseJson.has("status")) {
                            String status = responseJson.getString("status");
                            JSONObject jObject = responseJson.getJSONObject("data");
                            String code = jObject.getString("code");
                            String message = jObject.getString("message");

                            boolean shouldSaveContacts = jObject.getBoolean("shouldSaveContact");
                            KeyValuePair payload = new KeyValuePair();
                            payload.setKey(code);
                            payload.setValue(message);
                            // The result reuses the task's own fields, so the subscriber gets the
                            // raw card id, account number and customer name rather than the
                            // encrypted forms.
                            result = new DetailedItem(status, payload, totalAmount, accountNumber, paymentType, this.cardId, customerName,
                                    reference, shouldSaveContacts, isMoto);
                        } else {
                            // Without a status the reply must still carry data with code and
                            // message, which are passed along under the ERROR label.
                            JSONObject jObject = responseJson.getJSONObject("data");
                            String code = jObject.getString("code");
                            String message = jObject.getString("message");
                            KeyValuePair payload = new KeyValuePair();
                            payload.setKey(code);
                            payload.setValue(message);
                            result = new DetailedItem(PaymasterConstants.ERROR, payload);
                        }

                        EventBus.getDefault().post(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = new DetailedItem(PaymasterConstants.ERROR, null);
                        EventBus.getDefault().post(result);
                    }


                    return;
                }

            } else {
                // Only a null body text reaches here.
                result = new DetailedItem(PaymasterConstants.ERROR, null);
                EventBus.getDefault().post(result);
            }
        } catch (SocketTimeoutException e) {
            // Timeouts are reported under their own label; any other failure, including an item
            // that cannot be encoded, falls to the next catch as ERROR.
            e.printStackTrace();
            DetailedItem result = new DetailedItem(
                    "mcash_account_validation_timeout", null);

            EventBus.getDefault().post(result);
        } catch (Exception e) {
            e.printStackTrace();
            DetailedItem result = new DetailedItem(
                    PaymasterConstants.ERROR, null);

            EventBus.getDefault().post(result);
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

}
