package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import c.a.a.a.q;
import com.zenvinix.mobile.podibusiness.data.ValueHolderAlt;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import i.a0.a_2;
import i.b0;
import i.v;
import i.x;
import org.greenrobot.eventbus.EventBus;

/**
 * Deletes the card with the given id and reports the outcome as a ValueHolderAlt.
 */
public class DeleteCardTask extends BaseJob {

    private static final String TAG = DeleteCardTask.class.getSimpleName();

    /**
     * This static counter is shared only among DeleteCardTask instances, so a newer delete request
     * makes an older one skip its run, even when the two are for different cards.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();
    private final Long cardId;

    private int attempts;

    public DeleteCardTask(Long cardId) {
        this.cardId = cardId;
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
            builder.b(60, TimeUnit.SECONDS);
            builder.d(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);

            x client = builder.a();
            // The id is appended as is, so a null cardId becomes "id=null".
            String url = PaymasterConstants.BASE_URL + "/card/delete?id=" + cardId;
            v JSON =
                    v.d("application/json; charset=utf-8");

            SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String tokenId = sharedPreferences.getString(PaymasterConstants.PUSH_TOKEN_ID, "");
            b0 postBody = b0.d(JSON, "");
            a_2 requestBuilder = new a_2();
            requestBuilder.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.g(postBody);
            requestBuilder.j(url);
            String resp = client.a(requestBuilder.b()).i().a().j();
            if (!resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jsonObject = new JSONObject(resp);

                // Any status value is passed on together with "data", so receivers must check the
                // status themselves.
                if (resp != null && jsonObject.has("status")) {
                    String deleteCardApiResp = jsonObject.getString("status");
                    String message = jsonObject.getString("data");
                    EventBus.c().l(new ValueHolderAlt(deleteCardApiResp, message));
                } else {
                    // A pair of nulls means the body had no status or an exception was thrown.
                    EventBus.c().l(new ValueHolderAlt(null, null));
                }
            } else {
                EventBus.c().l(new ValueHolderAlt(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.c().l(new ValueHolderAlt(null, null));
        }
    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
