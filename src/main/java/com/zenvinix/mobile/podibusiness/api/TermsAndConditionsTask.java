package com.zenvinix.mobile.podibusiness.api;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.NamedArrayEntry;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

/**
 * Fetches the terms and conditions and posts a NamedArrayEntry carrying the data array on success.
 * It keeps no attempt count and never retries.
 */
public class TermsAndConditionsTask extends c.a.a.a.i_2 {

    private static final String TAG = TermsAndConditionsTask.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int requestId;

    public TermsAndConditionsTask() {
        super(createParams());
        this.requestId = instanceCounter.incrementAndGet();
    }

    /**
     * Static because it is evaluated as the argument to super(), before any instance field exists.
     */
    private static c.a.a.a.o createParams() {
        // Job parameters with priority 1
        c.a.a.a.o params = new c.a.a.a.o(1);
        params.i();
        params.h();
        return params;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int code, Throwable throwable) {

    }

    @Override
    public void n() {
        // Only the most recently constructed TermsAndConditionsTask proceeds. A superseded one
        // posts nothing.
        if (requestId != instanceCounter.get()) {
            // Abort if a newer request has superseded this one.
            return;
        }
        try {
            i.x.b_2 clientBuilder = new i.x.b_2();
            clientBuilder.b(60, TimeUnit.SECONDS);
            clientBuilder.d(60, TimeUnit.SECONDS);
            clientBuilder.c(60, TimeUnit.SECONDS);
            i.x client = clientBuilder.a();
            String httpUrl = BASE_URL + GET_TAndC;
            i.a0.a_2 requestBuilder = new i.a0.a_2();
            requestBuilder.c();
            requestBuilder.j(httpUrl);
            String responseStr = client.a(requestBuilder.b()).i().a().j();
            // A null body skips to the final ERROR post.
            if (responseStr != null) {
                if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NamedArrayEntry(TEMPORARILY_UNAVAILABLE, null));
                    return;
                }

                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(responseStr);
                    // getString throws when status is missing, and getJSONArray throws when data
                    // is not an array. Both end in the inner catch, which posts ERROR.
                    String status = jsonResponse.getString("status");
                    if (status != null) {
                        if (status.equalsIgnoreCase(SUCCESS)) {
                            // SUCCESS with null or absent data, or any other status, falls through
                            // to the final ERROR post.
                            if (!jsonResponse.isNull("data")) {
                                JSONArray data = jsonResponse.getJSONArray("data");
                                EventBus.getDefault().post(new NamedArrayEntry(SUCCESS, data));
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedArrayEntry(ERROR, null));
                    return;
                }
            }
        } catch (Exception e) {
        }
        // Also reached when the outer catch swallows an exception without logging it, so every
        // non-superseded run posts exactly one event.
        EventBus.getDefault().post(new NamedArrayEntry(ERROR, null));
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
