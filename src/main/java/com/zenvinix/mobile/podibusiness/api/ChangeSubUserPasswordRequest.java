package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.ReferenceName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import c.a.a.a.i_2;
import c.a.a.a.o;
import c.a.a.a.q;
import i.a0;
import i.b0;
import i.v;
import i.x;

/**
 * Posts the sub-user password change and reports the server's status and data as a ReferenceName
 * event.
 */
public class ChangeSubUserPasswordRequest extends i_2 {
    private static final String TAG = ChangeSubUserPasswordRequest.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    private String newPassword;
    private String merchantPassword;
    private String username;


    public ChangeSubUserPasswordRequest(String newPassword, String merchantPassword, String username) {
        super(newRetryPolicy());
        this.newPassword = newPassword;
        this.merchantPassword = merchantPassword;
        this.username = username;
    }


    private static o newRetryPolicy() {
        o retry = new o(1);
        retry.i();
        retry.h();
        return retry;
    }


    @Override
    public void l() {

    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    public void n() {
        // A newer instance of this class makes this one return silently, with no event posted.
        if (instanceId != instanceCounter.get())
            return; // skip stale request
        try {
            x client = null;

            x.b_2 okHttpClient = new x.b_2();
            okHttpClient.b(60, TimeUnit.SECONDS);
            okHttpClient.d(60, TimeUnit.SECONDS);
            okHttpClient.c(60,TimeUnit.SECONDS);

            client = okHttpClient.a();


            SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String DEVICE_ID = sharedPreferences.getString(PaymasterConstants.DEVICE_ID, "");

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_MERCHANT_SUB_USER_CHANGE_PASSWORD;
            v JSON = v.d("application/json; charset=utf-8");
            JSONObject jsonObjectParameter = new JSONObject();
            // With org.json a null value removes the key, so a null argument is left out of the
            // body rather than sent as null.
            jsonObjectParameter.put("newPassword",newPassword);
            jsonObjectParameter.put("username",username);
            jsonObjectParameter.put("merchantPassword",merchantPassword);
            b0 body = b0.d(JSON, jsonObjectParameter.toString());
            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD url: " + url);
            a0.a_2 builder = new a0.a_2();
            builder.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.j(url);
            builder.g(body);
            a0 request = builder.b();
            String jsonResponse = client.a(request).i().a().j();
            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD response: " + jsonResponse);
            // A null response throws here and ends in FAILED through the outer catch.
            if (!jsonResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject objectResponse = new JSONObject(jsonResponse);
                if (jsonResponse != null && objectResponse.has(PaymasterConstants.STATUS)) {
                    // Any status value is forwarded as-is, not only success. A missing "status" or
                    // "data" throws and also yields FAILED.
                    String status = objectResponse.getString("status");
                    String data = objectResponse.getString("data");
                    EventBus.c().l(new ReferenceName(status, data));
                } else {
                    EventBus.c().l(new ReferenceName(PaymasterConstants.FAILED, null));
                }
            } else {
                EventBus.c().l(new ReferenceName(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }


        } catch (Exception e) {
            e.printStackTrace();
            EventBus.c().l(new ReferenceName(PaymasterConstants.FAILED, null));
        }
    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
