package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.ValueOnlyHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * Withdraws commission for the given amount and passes the server status to the default EventBus
 * as a ValueOnlyHolder with a null first value.
 */
public class CommissionWithdrawRequest extends c.a.a.a.i_2 {

    private static final String TAG = CommissionWithdrawRequest.class.getSimpleName();
    /**
     * This counter is separate from other request classes, so a newer request of another type does
     * not stop this one.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private String amount;

    public CommissionWithdrawRequest(String amount) {
        super(prepareConfig());
        this.instanceId = instanceCounter.incrementAndGet();
        this.amount = amount;
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists.
     */
    private static c.a.a.a.o prepareConfig() {
        c.a.a.a.o config = new c.a.a.a.o(1);
        config.i();
        config.h();
        return config;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int errorCode, Throwable throwable) {
    }

    @Override
    public void n() {
        // Only the most recently created request is run
        if (instanceId != instanceCounter.get()) {
            return;
        }
        try {
            i.x.b_2 b = new i.x.b_2();
            b.b(60, TimeUnit.SECONDS);
            b.d(60, TimeUnit.SECONDS);
            b.c(60, TimeUnit.SECONDS);
            i.x client = b.a();
            String apiPostURL = PaymasterConstants.BASE_URL + PaymasterConstants.POST_WITHDRAW_INFLUENCER_COMMISSION_API;
            SharedPreferences sharedPreferences = this.b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // String.valueOf turns a null amount into the text "null" rather than throwing.
            String jsonReq = new JSONObject().put("amount", String.valueOf(amount)).toString();
            i.b0 body = i.b0.d(i.v.d("application/json; charset=utf-8"), jsonReq);
            i.a0 request = new i.a0.a_2()
                    .a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .g(body)
                    .j(apiPostURL)
                    .b();

            String response = client.a(request).i().a().j();
            // The marker is checked before parsing and forwarded as TEMPORARILY_UNAVAILABLE
            // itself, not as ERROR.
            if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().l(new ValueOnlyHolder(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            } else if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "status" makes getString throw, which the catch below turns into
                    // ERROR. Both branches forward the server status unchanged, so the listener
                    // decides what counts as success.
                    String status = json.getString("status");
                    if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        EventBus.getDefault().l(new ValueOnlyHolder(null, status));
                    } else {
                        EventBus.getDefault().l(new ValueOnlyHolder(null, status));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().l(new ValueOnlyHolder(null, PaymasterConstants.ERROR));
                }
            } else {
                EventBus.getDefault().l(new ValueOnlyHolder(null, PaymasterConstants.ERROR));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception " + ex);
            EventBus.getDefault().l(new ValueOnlyHolder(null, PaymasterConstants.ERROR));
        }
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
