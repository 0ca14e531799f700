package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import c.a.a.a.q;
import com.zenvinix.mobile.podibusiness.data.MutablePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import i.a0.a_2;
import i.x;
import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the commission balance and reports it as a MutablePair. An invalid-token reply triggers
 * at most one token refresh and retry.
 */
public class CommissionBalanceTask extends BaseJob {

    private static final String TAG = CommissionBalanceTask.class.getSimpleName();

    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    /**
     * This counts runs of this instance, including the retry started from inside n().
     */
    private int attempts;

    public CommissionBalanceTask() {

    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int statusCode, Throwable throwable) {

    }

    @Override
    public void n() {
        // Only the most recently created request is run
        if (requestId != requestCounter.get()) {
            return;
        }
        attempts++;

        try {
            x.b_2 builder = new x.b_2();
            builder.b(10, TimeUnit.SECONDS);
            builder.d(10, TimeUnit.SECONDS);
            // These limits are shorter than the 60-second values used by the other tasks.
            builder.c(15, TimeUnit.SECONDS);

            x client = builder.a();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.INFLUENCER_COMMISSION_BALANCE_API;


            SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            a_2 requestBuilder = new a_2();
            String authToken = sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, "");
            requestBuilder.a(PaymasterConstants.AUTHORIZATION, authToken);
            requestBuilder.c();
            requestBuilder.j(url);
            String resp = client.a(requestBuilder.b()).i().a().j();

            if (!resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.has("status")) {
                    String loginApiResp = jsonObject.getString("status");
                    String dataObj = jsonObject.getString("data");
                    // Only a status of SUCCESS forwards the data. Any other status gives a pair of
                    // nulls.
                    if (loginApiResp != null && loginApiResp.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        EventBus.c().l(new MutablePair(loginApiResp, dataObj));
                    } else {

                        EventBus.c().l(new MutablePair(null, null));
                    }
                } else if (jsonObject.has("error")) {
                    String error = jsonObject.getString("error");
                    if (error.equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // Refresh the token and retry once
                        if (attempts < 2) {
                            if (refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                // The retry re-enters n() and repeats the request-id check. If a
                                // newer CommissionBalanceTask was created in the meantime, the
                                // retry returns without reporting any MutablePair.
                                n();
                            } else {
                                // The refresh failed, so INVALID_TOKEN is reported instead of
                                // retrying.
                                EventBus.c().l(new MutablePair(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.c().l(new MutablePair(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        // Errors other than an invalid token give a pair of nulls.
                        EventBus.c().l(new MutablePair(null, null));
                    }
                } else {
                    EventBus.c().l(new MutablePair(null, null));
                }
            } else {
                EventBus.c().l(new MutablePair(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.c().l(new MutablePair(null, null));
        }
    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
