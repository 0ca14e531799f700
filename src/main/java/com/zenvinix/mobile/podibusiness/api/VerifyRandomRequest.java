package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableFirstSecondPair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

/**
 * Sends the encoded device id and the given random amount as JSON, then posts the reply's status
 * and data as a SerializableFirstSecondPair.
 */
public class VerifyRandomRequest extends c.a.a.a.i_2 {

    private static final String TAG = VerifyRandomRequest.class.getSimpleName();

    private final int requestId;

    /**
     * Shared by all instances. Only the most recently created request gets past the check in n().
     */
    private final static AtomicInteger requestCounter = new AtomicInteger(0);

    public VerifyRandomRequest(String randomAmount) {
        super(prepare(new c.a.a.a.o(1)));

        this.requestId = requestCounter.incrementAndGet();

        this.randomAmount = randomAmount;
    }

    private String randomAmount;
    private SharedPreferences preferences;

    /**
     * This is static because it runs inside the super(...) argument, where instance methods cannot
     * be called yet. It calls i() then h() on the given object and returns that same instance.
     */
    private static c.a.a.a.o prepare(c.a.a.a.o myBackoff) {
        myBackoff.i();
        myBackoff.h();
        return myBackoff;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int failedAttempts, Throwable throwable) {

    }

    @Override
    public void n() {


        if (requestId != requestCounter.get()) {

            // stop execution as the request with the higher id has started
            return;
        }

        try {

            i.x.b_2 b = new i.x.b_2();
            b.b(60L, TimeUnit.SECONDS);
            b.d(60L, TimeUnit.SECONDS);
            b.c(60L, TimeUnit.SECONDS);

            i.x client = b.a();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_VERIFY_RANDOM;

            // Kept in a field and read again for the token header below.
            preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = preferences.getString(PaymasterConstants.DEVICE_ID, "");


            i.v mediaType;

            mediaType = i.v.d("application/json; charset=utf-8");

            i.b0 body;

            JSONObject json = new JSONObject();

            // Only the device id goes through ValidationUtils.encode. randomAmount is sent as
            // given.
            json.put("deviceId", ValidationUtils.encode(deviceId));

            json.put("randomAmount", randomAmount);

            body = i.b0.d(mediaType, json.toString());

            i.a0.a_2 builder = new i.a0.a_2();

            builder.a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.h(body);
            builder.j(url);

            final String res = client.a(builder.b()).i().a().j();

            if (res != null) {
                if (res.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().l(new SerializableFirstSecondPair(PaymasterConstants.TEMPORARILY_UNAVAILABLE, ""));

                } else {

                    try {

                        JSONObject responseObject = new JSONObject(res);

                        if (responseObject.has("status")) {

                            String status = responseObject.getString("status");

                            // Both branches read "data" as a string, so a reply without it throws
                            // and the catch below reports ERROR. Any non-SUCCESS status is passed
                            // through unchanged.
                            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                String data = responseObject.getString("data");

                                EventBus.getDefault().l(new SerializableFirstSecondPair(status, data));

                            } else {

                                String data = responseObject.getString("data");

                                EventBus.getDefault().l(new SerializableFirstSecondPair(status, data));

                            }

                        } else {

                            // A reply without "status" is reported as ERROR with an empty second
                            // value.
                            EventBus.getDefault().l(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        EventBus.getDefault().l(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));
                    }
                }
            } else {

                EventBus.getDefault().l(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));
            }

        } catch (Exception e) {

            // Unlike the inner catch, this one posts ERROR without printing the stack trace.
            EventBus.getDefault().l(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));
        }
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int failedAttempts, int maxRetryAttempts) {

        return null;
    }
}
