package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.SerializableNameHolderWithSeed;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import i.a0;
import i.b0;
import i.v;
import i.x;

/**
 * Reports the bonus type to the bonus endpoint. Results are SerializableNameHolderWithSeed values
 * with a status name and an empty second field.
 */
public class AdmobPaymentResultTask extends BaseJob {
    private static final String TAG = AdmobPaymentResultTask.class.getSimpleName();
    private final int requestId;
    private final int bonusType;
    /**
     * Separate from the counters of the other task classes. Only a newer AdmobPaymentResultTask
     * supersedes this one.
     */
    private static final AtomicInteger latestRequestId = new AtomicInteger(0);

    private int attemptCount;


    public AdmobPaymentResultTask(int bonusType) {
        // Supersedes every AdmobPaymentResultTask created earlier.
        this.requestId = latestRequestId.incrementAndGet();
        this.bonusType = bonusType;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int arg0, Throwable throwable) {

    }

    @Override
    public void n() {
        // Only the most recently created task is allowed to run
        if (requestId != latestRequestId.get()) {
            return;
        }
        attemptCount++;
        try {

            SerializableNameHolderWithSeed result = null;
            String uuidString = UUID.randomUUID().toString();
            String requestId = uuidString.substring(0, uuidString.indexOf("-"));
            String clientTransactionId = UUID.randomUUID().toString();
            String clientTransactionIdString = clientTransactionId.substring(0, clientTransactionId.indexOf("-"));


            x.b_2 builder = new x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.d(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);
            x client = builder.a();

            String url = PaymasterConstants.BASE_URL
                    + PaymasterConstants.POST_ADMOB_PAYMENT_RESULT_BONUS;

            v JSON = v.d("application/json; charset=utf-8");

            SharedPreferences settings = b()
                    .getSharedPreferences(
                            PaymasterConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);

            JSONObject reqJson = new JSONObject();
            // The type is sent as a JSON string, not a number. Example: bonusType 3 gives
            // "type":"3".
            reqJson.put("type", bonusType + "");

            b0 reqBody = b0.d(JSON, reqJson.toString());

            a0.a_2 builder1 = new a0.a_2()
                    .a(PaymasterConstants.AUTHORIZATION,
                            settings.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .g(reqBody)
                    .j(url);

            a0 request = builder1.b();

            String responseString = client.a(request).i().a().j();

            if (responseString != null) {
                // Here an outage maps to ERROR, unlike GetHospitalsTask, which keeps the outage
                // status.
                if (responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.ERROR, ""));
                    return;
                } else {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        String tempStatus = "";
                        String status = "";

                            if (json.has("status")) {
                                tempStatus = json.getString("status");
                                // Status comparisons ignore case, so "Success" and "SUCCESS" both
                                // match.
                                if (tempStatus.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    status = tempStatus;
                                    SerializableNameHolderWithSeed payload = new SerializableNameHolderWithSeed(
                                            status, "");
                                    EventBus.c().l(payload);
                                    return;
                                } else if (tempStatus.equalsIgnoreCase(PaymasterConstants.ERROR)) {
                                    // isNull is true both for a missing "data" key and for JSON
                                    // null. Either gives FAILURE.
                                    if(json.isNull("data")) {
                                        EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.FAILURE, ""));
                                        return;
                                    }
                                    // Non-string data, such as an object or array, is treated as
                                    // "" and so ends as FAILURE.
                                    String object = json.get("data") instanceof String ? json.getString("data") : "";
                                    //special condition when daily gift (bonus) is not yet available
                                    if(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE.equalsIgnoreCase(object)) {
                                        EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE, ""));
                                    } else {
                                        EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.FAILURE, ""));
                                    }
                                    return;
                                } else {
                                        // A status other than success or error ends the call with
                                        // nothing produced, so listeners receive no event.
                                        return;
                                }
                            } else {
                                tempStatus = json.getString("status");
                                if(tempStatus.equalsIgnoreCase(PaymasterConstants.FAILURE)){
                                    EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.FAILURE, ""));
                                } else if(tempStatus.equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                                    EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                                } else if(tempStatus.equalsIgnoreCase(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE)) {
                                    EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.DAILY_GIFT_BONUS_NOT_AVAILABLE, ""));
                                } else {
                                    EventBus.c().l(new SerializableNameHolderWithSeed(PaymasterConstants.ERROR, ""));
                                }
                                return;
                            }

                    } catch (Exception e) {
                        e.printStackTrace();
                        SerializableNameHolderWithSeed result1 = new SerializableNameHolderWithSeed(
                                PaymasterConstants.ERROR, "");
                        EventBus.c().l(result1);
                    }

                    return;

                }

            } else {
                // A null body becomes ERROR, handed on after the if/else.
                result = new SerializableNameHolderWithSeed(
                        PaymasterConstants.ERROR, "");
            }
            EventBus.c().l(result);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            SerializableNameHolderWithSeed result = new SerializableNameHolderWithSeed(
                    "mcash_account_validation_timeout", "");

            EventBus.c().l(result);
        } catch (Exception e) {
            e.printStackTrace();
            SerializableNameHolderWithSeed result = new SerializableNameHolderWithSeed(
                    PaymasterConstants.ERROR, "");

            EventBus.c().l(result);
        }
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int i, int i1) {
        return null;
    }

}
