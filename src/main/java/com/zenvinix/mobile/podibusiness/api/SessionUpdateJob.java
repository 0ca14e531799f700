package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.TokenName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionUpdateJob extends c.a.a.a.i_2 {

    private final static String TAG = SessionUpdateJob.class.getSimpleName();
    /**
     * Per-class counter, so only a newer SessionUpdateJob supersedes this one.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final int jobId;
    private String sessionId;
    private String uniqueId;
    private String cardType;

    public SessionUpdateJob(String sessionId, String uniqueId, String cardType) {
        super(buildParams());
        // Any earlier instance that has not yet run will now return without posting.
        jobId = counter.incrementAndGet();
        this.sessionId = sessionId;
        this.uniqueId = uniqueId;
        this.cardType = cardType;
    }

    private static c.a.a.a.o buildParams() {

        c.a.a.a.o params = new c.a.a.a.o(1);
        params.i();
        params.h();
        return params;
    }


    @Override
    public void l() {

    }

    @Override
    public void n() {

        // only the most recently created job runs
        if (jobId != counter.get()) {
            return;
        }
        try {
            i.x.b_2 builder = new i.x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.d(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);
            i.x client = builder.a();
            String url;
            // Only cardType "55", in any case, uses MPG_SESSION_UPDATE, and every other value uses
            // the COM endpoint. A null cardType throws here and ends as ERROR.
            if (cardType.equalsIgnoreCase("55"))
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION_UPDATE;
            else
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION_UPDATE_COM;

            SharedPreferences preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", ValidationUtils.encode(sessionId));
            // uniqueId is sent under the key "cardId".
            jsonObject.put("cardId", ValidationUtils.encode(uniqueId));
            i.b0 body = i.b0.d(i.v.d("application/json; charset=utf-8"), jsonObject.toString());

            i.a0.a_2 request = new i.a0.a_2()
                    .a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .h(body)
                    .j(url);
            String stringResponse = client
                    .a(request.b())
                    .i().a().j();

            // A body containing the marker posts TEMPORARILY_UNAVAILABLE and skips JSON parsing.
            if (stringResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE))
                EventBus.c().l(new TokenName(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            else {

                if (stringResponse != null) {
                    try {
                        // getString throws when "status" is missing, which the catch reports as
                        // ERROR.
                        String status = new JSONObject(stringResponse).getString("status");
                        // Both branches post the status unchanged, so subscribers decide success
                        // by comparing it to SUCCESS.
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            EventBus.c().l(new TokenName(status));
                        }else {
                            EventBus.c().l(new TokenName(status));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.c().l(new TokenName(PaymasterConstants.ERROR));
                    }
                }else{
                    EventBus.c().l(new TokenName(PaymasterConstants.ERROR));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
            // Request or connection failures are logged and reported as ERROR, so each run past
            // the jobId check posts one TokenName.
            EventBus.c().l(new TokenName(PaymasterConstants.ERROR));
        }
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
