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
 * nothing if a newer instance was created before n() runs.
 */
public class MpgTransactionVoidRequest extends BaseJob {
    private final int requestNumber;
    private final String cvv;
    private final String cardNumber;
    private final String expiryMonth;
    private final String expiryYear;
    private final String sessionId;
    private final String defaultStatus;
    private final String threeDsId;
    private int attempts;

    /**
     * Shared by all instances. Each constructor takes the next number, so only the instance
     * holding the latest number still does its work.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);

    private static final String TAG = MpgTransactionVoidRequest.class.getSimpleName();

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
    public void l() {

    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int retries, int delayMillis) {
        return null;
    }


    @Override
    public void n() {
        // only the most recently created request is executed
        if (requestNumber != instanceCount.get())
            return;

        attempts++;

        try {
            SharedPreferences preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);
            // A missing device ID falls back to "" and is still encrypted and sent.
            String deviceID =preferences.getString(PaymasterConstants.DEVICE_ID, "");

            i.x.b_2 builder = new i.x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.d(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);

            i.x client = builder.a();

            String url = PaymasterConstants.BASE_URL+ PaymasterConstants.MPG_TRANSACTION_VOID;

            i.v mediaType = i.v.d("application/json; charset=utf-8");

            // Card fields, session ID, 3DS ID and device ID are all encrypted. default_status is
            // the only body value sent as given.
            String cardCVV = ValidationUtils.encrypt(cvv);
            // The locals cardNumber and threeDsId shadow the fields, so the raw values are read
            // through this.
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



            i.b0 body = i.b0.d(mediaType, obj.toString());
            i.a0.a_2 requestBuilder = new i.a0.a_2();
            // A missing access token sends an empty header value; the header is not skipped.
            requestBuilder.a(PaymasterConstants.AUTHORIZATION,preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.h(body);
            requestBuilder.j(url);

            i.a0 request = requestBuilder.b();

            String resp = client.a(request).i().a().j();

            if (resp == null) {
                EventBus.c().l(new ValuePair2(PaymasterConstants.ERROR, null, ""));
                return;
            }
            try {
                JSONObject respMain = new JSONObject(resp);
                // Statuses are matched case-insensitively. A body without a status key throws here
                // and ends in the ERROR post of the catch below.
                String status = respMain.getString("status");

                if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    // The success event carries the plain sessionId field, not the encrypted copy
                    // sent in the body.
                    EventBus.c().l(new ValuePair2(PaymasterConstants.SUCCESS,sessionId, ""));
                } else if (status.equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                    EventBus.c().l(new ValuePair2(PaymasterConstants.FAILURE,null, ""));
                } else if (status.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                    EventBus.c().l(new ValuePair2("mobile_number_or_device_id_blacklisted", null, ""));
                } else if (status.equalsIgnoreCase(PaymasterConstants.CARD_NUMBER_ALREDY_EXISTS)) {
                    EventBus.c().l(new ValuePair2(PaymasterConstants.CARD_NUMBER_ALREDY_EXISTS, null, ""));
                } else if (status.equalsIgnoreCase(PaymasterConstants.CARD_USER_LIMIT_EXCEEDED)) {
                    EventBus.c().l(new ValuePair2(PaymasterConstants.CARD_USER_LIMIT_EXCEEDED, null, ""));
                }
                else if (status.equalsIgnoreCase(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.c().l(new ValuePair2(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null, ""));
                }else {
                    // Any status not listed above posts ERROR, with the server's data string as
                    // the third value when present.
                    if(respMain.has("data")&& respMain.getString("data")!=null){
                        String data = respMain.getString("data");
                        EventBus.c().l(new ValuePair2(PaymasterConstants.ERROR,null, data));
                    }else
                    EventBus.c().l(new ValuePair2(PaymasterConstants.ERROR, null, ""));
                }


            } catch (Exception e) {
                e.printStackTrace();
                EventBus.c().l(new ValuePair2(PaymasterConstants.ERROR, null, ""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.c().l(new ValuePair2(PaymasterConstants.ERROR, null, ""));
        }
    }
}
