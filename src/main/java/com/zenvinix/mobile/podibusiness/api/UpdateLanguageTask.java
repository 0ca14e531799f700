package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.JsonArgHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import c.a.a.a.i_2;
import c.a.a.a.o;
import c.a.a.a.q;
import i.a0;
import i.b0;
import i.v;
import i.x;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Sends the chosen language to the server and posts the outcome as a JsonArgHolder carrying only a
 * status.
 */
public class UpdateLanguageTask extends i_2 {
    private static final String TAG = UpdateLanguageTask.class.getSimpleName();

    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    private String language;

    public UpdateLanguageTask(String language) {
        super(createJobParams());
        this.language = language;
    }

    /**
     * LoanDetailsTask builds its parameters in the same way.
     */
    private static o createJobParams() {
        o params = new o(1);
        params.i();
        params.h();
        return params;
    }

    @Override
    public void l() {

    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    public void n() {
        // Only the most recently created task does its work
        if (requestId != requestCounter.get()) {
            return;
        }
        try {
            JsonArgHolder resultObject;
            x.b_2 clientBuilder = new x.b_2();
            clientBuilder.b(60, TimeUnit.SECONDS);
            clientBuilder.d(60, TimeUnit.SECONDS);
            clientBuilder.c(60, TimeUnit.SECONDS);

            x client = clientBuilder.a();
            String postUrl = PaymasterConstants.BASE_URL + PaymasterConstants.UPDATE_LANGUAGE_API;
            final SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            v JSON = v.d("application/json; charset=utf-8");

            // The value goes into the JSON text unescaped and unencoded. Callers must pass a plain
            // code with no quotes or backslashes.
            String postBody = "{\"language\":\"" + language + "\"}";
            b0 postResponse = b0.d(JSON, postBody);
            a0.a_2 requestBuilder = new a0.a_2();
            requestBuilder.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.h(postResponse);
            requestBuilder.j(postUrl);
            a0 postRequest = requestBuilder.b();
            String responseBody = client.a(postRequest).i().a().j();
            if (!responseBody.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                String status = null;
                if (responseBody != null) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseBody);
                        status = jsonObject.getString("status");
                        // Success and failure post the same shape, JsonArgHolder(null, status).
                        // Subscribers must compare the status themselves, and the return only
                        // prevents a second post.
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            resultObject = new JsonArgHolder(null, status);
                            EventBus.c().l(resultObject);
                            return;
                        }
                        resultObject = new JsonArgHolder(null, status);
                        EventBus.c().l(resultObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultObject = new JsonArgHolder(null, PaymasterConstants.ERROR);
                        EventBus.c().l(resultObject);
                    }
                } else {
                    resultObject = new JsonArgHolder(null, PaymasterConstants.ERROR);
                    EventBus.c().l(resultObject);
                }
            } else {
                resultObject = new JsonArgHolder(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE);
                EventBus.c().l(resultObject);
            }
        } catch (Exception e) {
            // Covers network failures.
            Log.e(TAG, "Exception " + e);
            JsonArgHolder resultObject = new JsonArgHolder(null, PaymasterConstants.ERROR);
            EventBus.c().l(resultObject);
        }
    }
}
