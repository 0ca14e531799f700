/*
 * Sends a PUT to the MPG transaction void endpoint with the stored access token as the
 * Authorization header. The card number, CVV, expiry month and year, session id, stored device id
 * and 3DS id each pass through ValidationUtils.encrypt, and the default status goes as given. A
 * class-wide counter taken at construction lets only the most recently built instance run. The
 * reply's status is matched, ignoring case, against a fixed list of outcomes, each posted as a
 * ValuePair2 whose second value is the plain session id on success and null otherwise. For
 * unlisted statuses, the third value carries any server data text.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.ValuePair2;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Voids an MPG transaction and posts exactly one ValuePair2 on the default EventBus. It posts
 * nothing if a newer instance was created before onRun() runs.
 */
public class MpgTransactionVoidRequest extends BaseJob {
    private final int requestNumber;
    private final String cvv;
    private final String cardNumber;
    private final String expiryMonth;
    private final String expiryYear;
    private final String sessionId;
    /**
     * Sent under "default_status" without encryption, unlike every other field in the body.
     */
    private final String defaultStatus;
    private final String threeDsId;
    private int attempts;

    /**
     * Counts this class's instances only, so loan requests never supersede a void.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);

    private static final String TAG = MpgTransactionVoidRequest.class.getSimpleName();

    /**
     * Numbering happens here, so a newer instance that is built but not yet enqueued already makes
     * this one skip its run.
     */
    public MpgTransactionVoidRequest(String cvv, String cardNumber, String expiryMonth, String expiryYear, String sessionId, String defaultStatus, String threeDsId) {
        this.requestNumber = instanceCount.incrementAndGet();
        this.cvv = cvv;
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.sessionId = sessionId;
        this.defaultStatus = defaultStatus;
        this.threeDsId = threeDsId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int retries, int delayMillis) {
        return null;
    }


    @Override
    public void onRun() {
        // only the most recently created request is executed
        if (requestNumber != instanceCount.get())
            return;

        attempts++;

        try {
            // Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same private
            // preferences file the loan requests read.
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);
            // A missing device id does not stop the request; the empty default is encrypted and
            // sent like any other value.
            String deviceID =preferences.getString(PaymasterConstants.DEVICE_ID, "");

            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = builder.build();

            String url = PaymasterConstants.BASE_URL+ PaymasterConstants.MPG_TRANSACTION_VOID;

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

            String cardCVV = ValidationUtils.encrypt(cvv);
            // This local shadows the field, so the field is read through this.cardNumber and the
            // local holds only the encrypted text; threeDsId below follows the same pattern.
            String cardNumber = ValidationUtils.encrypt(this.cardNumber);
            String cardExpiryMonth = ValidationUtils.encrypt(this.expiryMonth);
            String cardExpiryYear = ValidationUtils.encrypt(this.expiryYear);
            String sessionID = ValidationUtils.encrypt(this.sessionId);
            String shaDeviceId = ValidationUtils.encrypt(deviceID);
            String threeDsId =  ValidationUtils.encrypt(this.threeDsId);

            JSONObject obj = new JSONObject();
            obj.put("cvv",cardCVV);
            obj.put("cardNumber",cardNumber);
            obj.put("expiryMonth",cardExpiryMonth);
            obj.put("expiryYear",cardExpiryYear);
            obj.put("sessionId",sessionID);
            obj.put("deviceId",shaDeviceId);
            obj.put("default_status",this.defaultStatus);
            obj.put("threeDsId",threeDsId);



            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, obj.toString());
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION,preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            // The void is sent with PUT, while the loan requests use POST.
            requestBuilder.put(body);
            requestBuilder.url(url);

            okhttp3.Request request = requestBuilder.build();

            // Blocks the job's thread until the reply is read or a 60-second limit is hit; a
            // failure here goes to the outer catch.
            String resp = client.newCall(request).execute().body().string();

            if (resp == null) {
                EventBus.getDefault().post(new ValuePair2(PaymasterConstants.ERROR, null, ""));
                return;
            }
            try {
                JSONObject respMain = new JSONObject(resp);
                // A reply without a status makes getString throw, ending in the inner catch with
                // ERROR.
                String status = respMain.getString("status");

                if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // The event carries the sessionId field, the plain value passed to the
                    // constructor, not the encrypted local sessionID.
                    EventBus.getDefault().post(new ValuePair2(PaymasterConstants.SUCCESS,sessionId, ""));
                } else if (status.equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                    EventBus.getDefault().post(new ValuePair2(PaymasterConstants.FAILURE,null, ""));
                } else if (status.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                    EventBus.getDefault().post(new ValuePair2("mobile_number_or_device_id_blacklisted", null, ""));
                } else if (status.equalsIgnoreCase(PaymasterConstants.CARD_NUMBER_ALREDY_EXISTS)) {
                    EventBus.getDefault().post(new ValuePair2(PaymasterConstants.CARD_NUMBER_ALREDY_EXISTS, null, ""));
                } else if (status.equalsIgnoreCase(PaymasterConstants.CARD_USER_LIMIT_EXCEEDED)) {
                    EventBus.getDefault().post(new ValuePair2(PaymasterConstants.CARD_USER_LIMIT_EXCEEDED, null, ""));
                }
                else if (status.equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.getDefault().post(new ValuePair2(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null, ""));
                }else {
                    // An unlisted status with data forwards that text, e.g.
                    // {"status":"declined","data":"Card expired"} posts ValuePair2(ERROR, null,
                    // "Card expired"); without data, the third value is empty.
                    if(respMain.has("data")&& respMain.getString("data")!=null){
                        String data = respMain.getString("data");
                        EventBus.getDefault().post(new ValuePair2(PaymasterConstants.ERROR,null, data));
                    }else
                    EventBus.getDefault().post(new ValuePair2(PaymasterConstants.ERROR, null, ""));
                }


            } catch (Exception e) {
                // A reply that is not a JSON object also lands here and posts ERROR.
                e.printStackTrace();
                EventBus.getDefault().post(new ValuePair2(PaymasterConstants.ERROR, null, ""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ValuePair2(PaymasterConstants.ERROR, null, ""));
        }
    }
}
