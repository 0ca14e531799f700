package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.Caption;
import com.zenvinix.mobile.podibusiness.data.SubItemList;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Fetches the loan agreement for the given amount and terms and posts the result as a Caption. It
 * posts nothing if a newer instance was created before n() runs.
 */
public class InAppLoanAgreementRequest extends c.a.a.a.i_2 {
    private final int requestNumber;
    private static final AtomicInteger instanceCount;

    static {
        instanceCount = new AtomicInteger(0);
    }

    private String amount;
    private String terms;
    private String fullName;
    private String reference;
    private String nic;
    private SharedPreferences preferences;

    private final static String TAG = "INAPPTERMS";

    public InAppLoanAgreementRequest(String amount,  String terms,
                                     String fullName, String reference, String nic) {
        super(createRetryPolicy());
        this.requestNumber = instanceCount.incrementAndGet();

        this.amount = amount;
        this.terms = terms;
        this.fullName = fullName;
        this.reference = reference;
        this.nic = nic;
    }


    @Override
    public void l() {

    }


    @Override
    protected void m(int code, Throwable t) {
    }

    @Override
    public void n() {
        // only the most recently created request is executed
        if (this.requestNumber != instanceCount.get()) {
            return;
        }

        try {
            i.x.b_2 builder = new i.x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.d( 60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);
            i.x client = builder.a();

            // the encoded values are discarded; the body carries the raw values
            URLEncoder.encode(fullName, "utf-8");
            URLEncoder.encode(terms, "utf-8");
            URLEncoder.encode(nic, "utf-8");
            URLEncoder.encode(reference, "utf-8");

            URLEncoder.encode(amount, "utf-8");

            // URLEncoder.encode throws on null, so reaching this line means none of the five
            // fields was null. A null field ends in the outer catch before any network call.
            String url= PaymasterConstants.BASE_URL+ PaymasterConstants.GET_INAPP_LOAN_AGREEMENT;

            // Kept in a field but only read during this run.
            preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);

            JSONObject obj = new JSONObject();
            // reference is not part of the body.
            obj.put("amount",amount);
            obj.put("terms",terms);
            obj.put("fullName",fullName);
            obj.put("nic",nic);
            i.v mediaType = i.v.d("application/json; charset=utf-8");

            i.b0 body = i.b0.d(mediaType, obj.toString());
            i.a0.a_2 requestBuilder = new i.a0.a_2();
            requestBuilder.a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.g(body);
            requestBuilder.j(url);

            i.a0 request = requestBuilder.b();

            String resp = client.a(request).i().a().j();



            if (resp == null) {
                EventBus.c().l(new Caption(PaymasterConstants.ERROR, ""));
                return;
            }

            // This check runs on the raw text before parsing. A matching substring anywhere in the
            // body, JSON or not, takes priority over the status field.
            if(resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.c().l(new Caption(PaymasterConstants.TEMPORARILY_UNAVAILABLE, ""));
                return;
            }

            try {
                JSONObject respMain = new JSONObject(resp);


                if (!respMain.has("status")) {
                    EventBus.c().l(new Caption(PaymasterConstants.ERROR, ""));
                    return;
                }
                // On a case-insensitive success, the data string becomes the second value. A
                // missing data key throws into the catch below.
                String status = respMain.getString("status");
                if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    String terms_location = respMain.getString("data");
                    EventBus.c().l(new Caption(status, terms_location ));
                    return;
                }
                // Any other status is forwarded unchanged with an empty second value.
                EventBus.c().l(new Caption(status, ""));
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.c().l(new Caption(PaymasterConstants.ERROR, ""));
            }
        } catch (Exception e) {
            // Exceptions outside the parsing block, including network failures, post a SubItemList
            // with an empty list instead of a Caption.
            EventBus.c().l(new SubItemList(PaymasterConstants.ERROR, new ArrayList<>()));
        }
    }

    private static c.a.a.a.o createRetryPolicy() {
        c.a.a.a.o retryPolicy = new c.a.a.a.o(1);
        retryPolicy.i();
        retryPolicy.h();
        return retryPolicy;
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int i, int i1) {
        return null;
    }


}
