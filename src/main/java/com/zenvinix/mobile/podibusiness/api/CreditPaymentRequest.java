/*
 * Sends an in-app credit payment to the server and reports the outcome on the default EventBus as
 * an ItemRecord. onRun builds a JSON body from the constructor's fields and posts it with the
 * stored access token. Before sending, the product, the account or mobile number, the promo code
 * and the password pass through ValidationUtils.encode. The response status then picks one of
 * several ItemRecord shapes. Only the most recently built instance sends its request. Parse
 * failures and network errors end in a posted ERROR or timeout event, and neither is thrown out of
 * onRun.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.ItemRecord;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.FAILURE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INSUFFICIENT_FUNDS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class CreditPaymentRequest extends BaseJob {
    private static final String TAG = com.zenvinix.mobile.podibusiness.api.CreditPaymentRequest.class.getSimpleName();
    /**
     * Shared by all instances of this class. Each constructor call takes the next value, so the
     * counter holds the id of the newest request.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Set at construction, e.g. the third instance built gets 3.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private final String amount;
    private final String productId;
    private final String paymentType;
    private final String accountOrMobileNumber;
    private final String promoCode;
    private final String accountType, password;
    private int attempts;

    public CreditPaymentRequest(String amount, String productId, String paymentType, String accountOrMobileNumber, String promoCode, String accountType, String password) {
        this.amount = amount;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.accountType = accountType;
        this.password=password;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // Drops superseded requests. If instances 1 and 2 were both built before 1 runs, the
        // counter reads 2, so instance 1 returns without calling the server or posting any event.
        if (requestId != requestCounter.get()) {
            return;
        }
        attempts++;
        try {

            String uuid = UUID.randomUUID().toString();
            int index = uuid.indexOf('-');
            String uu = uuid.substring(0,index);

            uuid = UUID.randomUUID().toString();
            index = uuid.indexOf('-');
            String nonce = uuid.substring(0,index);

            // A fresh client is built on every run, with 60-second connect, read and write
            // timeouts. A timeout surfaces as the SocketTimeoutException handled at the end of
            // this method.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = clientBuilder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.INAPP_CREDIT_PAY;

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
            // If no token was saved, the empty string is sent as the Authorization header value.
            String accessToken = settings.getString(ACCESS_TOKEN, "");

            // Only these four fields are encoded. Amount and paymentType go into the body as
            // given, and a null one becomes the quoted text "null" through String.valueOf rather
            // than JSON null.
            String productEnc = ValidationUtils.encode(productId);

            String accountOrMobileNumberEnc = ValidationUtils.encode(accountOrMobileNumber);

            String promocodeEnc = ValidationUtils.encode(promoCode);

            String loginPasswordEnc = ValidationUtils.encode(password);

            // values are quoted and escaped as JSON string literals
            RequestBody body = RequestBody.create(JSON, "{\"amount\":" + JSONObject.quote(String.valueOf(amount)) + ", \"paymentType\":" + JSONObject.quote(String.valueOf(paymentType)) + ", \"productId\":" + JSONObject.quote(String.valueOf(productEnc)) + ", \"accountOrMobileNumber\":" + JSONObject.quote(String.valueOf(accountOrMobileNumberEnc)) + ", \"promoCode\":" + JSONObject.quote(String.valueOf(promocodeEnc)) +
                    "," +
                    "\"userEnteredPassword\":" + JSONObject.quote(String.valueOf(loginPasswordEnc)) +
                    "}");

            Request.Builder builder = new Request.Builder();
            builder.header(AUTHORIZATION, accessToken);

            builder.post(body);
            builder.url(url);

            Request request = builder.build();
            // Blocks the job thread until the whole response body has been read. The HTTP status
            // code is not checked, so an error response goes through the same body parsing below.
            String jsonData = okHttpClient.newCall(request).execute().body().string();

            if (jsonData != null) {
                // The marker is searched for in the raw text before any JSON parsing, so it is
                // found even in a body that is not valid JSON. It yields a plain ERROR event with
                // no code or message.
                if (!jsonData.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jObjLogin = new JSONObject(jsonData);
                        // Any status other than failure or insufficient funds takes this branch
                        // and is forwarded as received. The data object must then hold code,
                        // message and shouldSaveContact; if any is missing the parse throws and
                        // ERROR is posted instead.
                        if (jObjLogin.has("status") && !jObjLogin.getString("status").equalsIgnoreCase(FAILURE) && !jObjLogin.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
                            // Status checks ignore case, and the status is forwarded exactly as
                            // received, e.g. "success" stays lower case.
                            String status = jObjLogin.getString("status");

                            String data = jObjLogin.getString("data");
                            JSONObject jObjData = jObjLogin.getJSONObject("data");
                            String dataCode = jObjData.getString("code");
                            String dataMessage = jObjData.getString("message");
                            boolean shouldSaveContact = jObjData.getBoolean("shouldSaveContact");

                            KeyValuePair keyValuePair = new KeyValuePair();
                            keyValuePair.setKey(dataCode);
                            keyValuePair.setValue(dataMessage);

                            // The event carries the original, unencoded productId and
                            // accountOrMobileNumber, plus accountType, which is never sent in the
                            // request body.
                            EventBus.getDefault().post(new ItemRecord(status, keyValuePair, paymentType, amount, productId, accountOrMobileNumber, accountType, shouldSaveContact));
                        } else if (jObjLogin.getString("status").equalsIgnoreCase(FAILURE)) {
                            // A failure event carries only the paymentType. An insufficient-funds
                            // event carries neither a code pair nor a type.
                            EventBus.getDefault().post(new ItemRecord(FAILURE, null, paymentType));
                        } else if (jObjLogin.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new ItemRecord(INSUFFICIENT_FUNDS, null, null));
                        } else {

                            JSONObject jObjData = jObjLogin.getJSONObject("data");
                            String dataCode = jObjData.getString("code");
                            String dataMessage = jObjData.getString("message");

                            KeyValuePair keyValuePair = new KeyValuePair();
                            keyValuePair.setKey(dataCode);
                            keyValuePair.setValue(dataMessage);

                            EventBus.getDefault().post(new ItemRecord(ERROR, keyValuePair, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new ItemRecord(ERROR, null, null));
                    }
                } else {
                    EventBus.getDefault().post(new ItemRecord(ERROR, null, null));
                }
            } else {
                EventBus.getDefault().post(new ItemRecord(ERROR, null, null));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // This catch must stay ahead of the general Exception catch, because Java rejects a
            // subclass catch placed after its superclass. A timeout posts its own status string
            // instead of ERROR.
            EventBus.getDefault().post(new ItemRecord("mcash_account_validation_timeout", null, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ItemRecord(ERROR, null, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }


    @Override
    protected void onCancel(int i, Throwable throwable) {

    }


}
