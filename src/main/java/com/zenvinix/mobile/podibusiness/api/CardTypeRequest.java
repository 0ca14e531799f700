/*
 * Looks up the card type for the given bin with an authorized GET and reports the result as a
 * StringPair on the default EventBus instead of returning it. A counter shared by all instances
 * lets only the newest instance run, and older ones return at the top of onRun(). The access token
 * comes from the app's SharedPreferences. An INVALID_TOKEN reply leads to one refreshToken() call
 * and a rerun of onRun() on the same instance. Every outcome ends in an event, so a receiver must
 * handle ERROR, TEMPORARILY_UNAVAILABLE and a pair of nulls.
 */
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

public class CardTypeRequest extends BaseJob {

    private static final String TAG = CardTypeRequest.class.getSimpleName();

    /**
     * Ticket taken from requestCounter at construction and compared with the counter's current
     * value in onRun().
     */
    private final int requestId;

    /**
     * Shared by all instances. Only the most recently created request gets past the check in onRun().
     */
    private final static AtomicInteger requestCounter = new AtomicInteger(0);

    public CardTypeRequest(String bin) {

        // The counter is incremented before its value is stored, so the first instance gets 1, and
        // any later construction makes this instance stale if it has not run yet.
        this.requestId = requestCounter.incrementAndGet();

        this.bin = bin;
    }

    private final String bin;

    /**
     * Counts runs of onRun() on this instance, including the rerun after a token refresh, so only
     * the first run can refresh.
     */
    private int attempts;

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int failedAttempts, Throwable throwable) {

    }

    @Override
    public void onRun() {


        // The rerun after a token refresh passes through this check too, so if a newer request was
        // created in between, the rerun returns without posting any event.
        if (requestId != requestCounter.get()) {

            // stop execution as the request with the higher id has started
            return;
        }

        attempts++;

        try {

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            b.connectTimeout(60L, TimeUnit.SECONDS);
            b.readTimeout(60L, TimeUnit.SECONDS);
            b.writeTimeout(60L, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();

            // bin goes through ValidationUtils.encode and then URL encoding as UTF-8 before it is
            // placed in the query string.
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_CHECK_CARDTYPE
                    + "?bin=" + URLEncoder.encode(ValidationUtils.encode(bin), "utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            // The stored token is read on every run, so the rerun after refreshToken() sends
            // whatever token is stored at that point.
            builder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.get();
            builder.url(url);

            final String res = client.newCall(builder.build()).execute().body().string();


            if (res != null) {
                // A body that contains the unavailable marker anywhere is reported as ERROR here,
                // before any JSON parsing.
                if (res.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().post(new StringPair(PaymasterConstants.ERROR, null));

                } else {

                    try {

                        JSONObject responseObject = new JSONObject(res);

                        if (responseObject.has("status")
                                && responseObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            final String status = responseObject.getString("status");
                            // getString turns a non-string data value into its text, and a missing
                            // data key throws into the inner catch, which posts a pair of nulls.
                            final String data = responseObject.getString("data");

                            EventBus.getDefault().post(new StringPair(status, data));

                        } else if (responseObject.has("error")) {
                            if (responseObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                                // On the first run attempts is 1, so the token is refreshed and
                                // onRun() is called again; that rerun makes attempts 2 and posts
                                // ERROR if the token is still rejected.
                                if (attempts < 2) {

                                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                        onRun();

                                    } else {

                                        EventBus.getDefault().post(new StringPair(PaymasterConstants.INVALID_TOKEN, null));

                                    }

                                } else {

                                    EventBus.getDefault().post(new StringPair(PaymasterConstants.ERROR, null));
                                }

                                // Returning here keeps the ERROR post below this block from being
                                // sent as well.
                                return;
                            }

                            EventBus.getDefault().post(new StringPair(PaymasterConstants.ERROR, null));

                        } else {

                            EventBus.getDefault().post(new StringPair(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        EventBus.getDefault().post(new StringPair(null, null));
                    }
                }
            } else {

                // Reached only when the body string is null, and it posts TEMPORARILY_UNAVAILABLE,
                // unlike the marker case above.
                EventBus.getDefault().post(new StringPair(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        } catch (Exception e) {

            // Network and I/O failures land here and post a pair of nulls without printing the
            // stack trace.
            EventBus.getDefault().post(new StringPair(null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int failedAttempts, int maxRetryAttempts) {

        return null;
    }
}
