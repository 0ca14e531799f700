package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.StringPair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

/**
 * Looks up the card type for a bin and posts the reply as a StringPair: the status and "data" on
 * success, otherwise an error key and null.
 */
public class CardTypeRequest extends BaseJob {

    private static final String TAG = CardTypeRequest.class.getSimpleName();

    private final int requestId;

    /**
     * Shared by all instances. Only the most recently created request gets past the check in n().
     */
    private final static AtomicInteger requestCounter = new AtomicInteger(0);

    public CardTypeRequest(String bin) {

        this.requestId = requestCounter.incrementAndGet();

        this.bin = bin;
    }

    private final String bin;

    private int attempts;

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

        // Counts runs on this instance, including the rerun after a token refresh. This allows at
        // most one refresh: the run where attempts is 2 posts ERROR.
        attempts++;

        try {

            i.x.b_2 b = new i.x.b_2();
            b.b(60L, TimeUnit.SECONDS);
            b.d(60L, TimeUnit.SECONDS);
            b.c(60L, TimeUnit.SECONDS);

            i.x client = b.a();

            // The encoded bin is URL-encoded as UTF-8, so reserved characters such as +, / or =
            // are escaped in the query string.
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_CHECK_CARDTYPE
                    + "?bin=" + URLEncoder.encode(ValidationUtils.encode(bin), "utf-8");

            SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            i.a0.a_2 builder = new i.a0.a_2();
            builder.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.c();
            builder.j(url);

            final String res = client.a(builder.b()).i().a().j();


            if (res != null) {
                // The mapping here is the reverse of the null case below: a body containing the
                // marker posts ERROR, while a null body posts TEMPORARILY_UNAVAILABLE.
                if (res.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().l(new StringPair(PaymasterConstants.ERROR, null));

                } else {

                    try {

                        JSONObject responseObject = new JSONObject(res);

                        if (responseObject.has("status")
                                && responseObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            final String status = responseObject.getString("status");
                            final String data = responseObject.getString("data");

                            EventBus.getDefault().l(new StringPair(status, data));

                        } else if (responseObject.has("error")) {
                            if (responseObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                                if (attempts < 2) {

                                    if (refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                        // The rerun passes through the id check again. It returns
                                        // silently if a newer request was created meanwhile.
                                        n();

                                    } else {

                                        EventBus.getDefault().l(new StringPair(PaymasterConstants.INVALID_TOKEN, null));

                                    }

                                } else {

                                    EventBus.getDefault().l(new StringPair(PaymasterConstants.ERROR, null));
                                }

                                // Keeps the generic ERROR below from being posted as well.
                                return;
                            }

                            EventBus.getDefault().l(new StringPair(PaymasterConstants.ERROR, null));

                        } else {

                            EventBus.getDefault().l(new StringPair(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        // Parse failures post a pair of nulls rather than ERROR, and the outer
                        // catch does the same.
                        EventBus.getDefault().l(new StringPair(null, null));
                    }
                }
            } else {

                EventBus.getDefault().l(new StringPair(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        } catch (Exception e) {

            EventBus.getDefault().l(new StringPair(null, null));
        }
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int failedAttempts, int maxRetryAttempts) {

        return null;
    }
}
