/*
 * Submits one payment to the LPG_PAY endpoint and reports the result as an ItemRecord on the
 * default EventBus. The constructor stores the payment details and takes a number from a
 * class-wide counter. onRun sends a JSON POST only when this is the newest created instance, and
 * it authenticates with the stored access token. The response status selects which ItemRecord is
 * posted: a success record carrying the server's code and message plus the unencoded request
 * values, or a failure, insufficient-funds or error record. Timeouts are reported with their own
 * status string, separately from other exceptions.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.ItemRecord;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class PostLpgPayWebJob extends BaseJob {

    private static final String TAG = PostLpgPayWebJob.class.getSimpleName();
    private final int jobId;
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Kept as the caller passed them. onRun sends encoded forms of several of them, and the
     * success event carries some of these raw values back.
     */
    private final String amount;
    private final String productId;
    private final String paymentType;
    private final String accountOrMobileNumber;
    private final String promoCode ;
    private final String productName;
    private final String userPassword;
    private final String receiptMobileNumber;
    private int retryCount;

    public PostLpgPayWebJob(String amount, String productId, String paymentType, String accountOrMobileNumber,
                            String promoCode, String productName , String userPassword, String receiptMobileNumber) {
        super();

        jobId = jobCounter.incrementAndGet();

        this.amount = amount;
        this.productId = productId;
        this.paymentType = paymentType;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.promoCode = promoCode;
        this.productName = productName;
        this.userPassword = userPassword;
        this.receiptMobileNumber =receiptMobileNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // Only the most recently created job of this kind runs its request
        if (jobId != jobCounter.get()) {
            return;
        }

        retryCount++;

        try {
            String urn = UUID.randomUUID()
                    .toString();

            urn = urn.substring(0, urn.indexOf('-'));

            String signature = UUID.randomUUID()
                    .toString();

            signature = signature.substring(0, signature.indexOf('-'));

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            // These 120-second limits are twice those of the read-only jobs. A connect or read
            // timeout raises SocketTimeoutException, which the dedicated catch below reports.
            clientBuilder.connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS);

            OkHttpClient client = clientBuilder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.LPG_PAY;

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences sharedPerferences = getApplicationContext()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);

            // productId, accountOrMobileNumber, promoCode, userPassword and receiptMobileNumber go
            // through ValidationUtils.encode before they are placed in the body; amount and
            // paymentType are inserted as given.
            String newProductId = ValidationUtils.encode(productId);
            String newAccountNumber = ValidationUtils.encode(accountOrMobileNumber);
            String newPromoCode = ValidationUtils.encode(promoCode);
            String newUserPassword = ValidationUtils.encode(userPassword);
            String newReceiptMobileNumber = ValidationUtils.encode(receiptMobileNumber);


            // The body is built by string concatenation. Its keys are amount, paymentType,
            // productId, accountOrMobileNumber, promoCode, userEnteredPassword and
            // receiptMobileNumber, and every value is sent as a JSON string.
            String requestBody = "{\"amount\":\"" + amount + "\", \"paymentType\":\"" + paymentType + "\", \"productId\":\""
                    + newProductId + "\", \"accountOrMobileNumber\":\"" + newAccountNumber + "\", \"promoCode\":\"" + newPromoCode
                    + "\",\"userEnteredPassword\":\"" + newUserPassword + "\",\"receiptMobileNumber\":\"" + newReceiptMobileNumber + "\"}";

            Log.d(TAG, "PostLPGPayWebJob url: " + url);

            RequestBody body = RequestBody.create(mediaType, requestBody);

			Request.Builder requestBuilder = new Request.Builder();
			// The stored access token is sent as the Authorization header as it is, or the empty
			// string when none is stored.
			requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPerferences
                    .getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(body);
            requestBuilder.url(url);
            Request request = requestBuilder.build();


            // The HTTP status code is not inspected; only the body text decides which event is
            // posted.
            String result = client.newCall(request).execute().body()
                    .string();

            Log.d(TAG, "PostLPGPayWebJob response: " + result);

            // Here a body containing the unavailable marker is reported as ERROR, not as
            // TEMPORARILY_UNAVAILABLE as in the read-only jobs.
            if (result != null && !result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // Only this first branch checks that status exists. If status is absent, the
                    // getString in the next condition throws and the catch posts ERROR with no
                    // details.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        String status = jsonObject.getString("status");
                        String content = jsonObject.getString("data");

                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        String code = jsonObjectData.getString("code");
                        String message = jsonObjectData.getString("message");
                        // getBoolean accepts a JSON boolean or the strings "true" and "false". Any
                        // other value, or a missing field, throws, so even a successful payment is
                        // then reported as ERROR.
                        boolean shouldSaveContact = jsonObjectData.getBoolean("shouldSaveContact");

                        KeyValuePair keyValuePair = new KeyValuePair();
                        keyValuePair.setKey(code);
                        keyValuePair.setValue(message);

                        // The success event carries the server's code and message as a key/value
                        // pair, this job's unencoded paymentType, amount, productId, account
                        // number and productName, and the shouldSaveContact flag.
                        EventBus.getDefault()
                                .post(new ItemRecord(status, keyValuePair, paymentType, amount, productId, accountOrMobileNumber,
                                        productName, shouldSaveContact));

                    } else if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                        // FAILURE keeps the paymentType, while INSUFFICIENT_FUNDS below carries
                        // neither a pair nor a type.
                        EventBus.getDefault().post(new ItemRecord(PaymasterConstants.FAILURE, null, paymentType));

                    } else if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new ItemRecord(PaymasterConstants.INSUFFICIENT_FUNDS, null, null));

                    }  else {
                        // Any other status is reported as ERROR but still forwards the server's
                        // code and message. If data or either field is missing, the catch posts
                        // ERROR without them.
                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        String code = jsonObjectData.getString("code");
                        String message = jsonObjectData.getString("message");

                        KeyValuePair keyValuePair = new KeyValuePair();
                        keyValuePair.setKey(code);
                        keyValuePair.setValue(message);

                        EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, keyValuePair, null));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));

                }

            } else {

                EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
            }
        }  catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ItemRecord("mcash_account_validation_timeout", null, null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ItemRecord(PaymasterConstants.ERROR, null, null));
        }

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRetryCount, int maxRetryCount) {
        // Reached only for a Throwable that is not an Exception, because onRun catches every
        // Exception itself.
        return null;
    }
}
