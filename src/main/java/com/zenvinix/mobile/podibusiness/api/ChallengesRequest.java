/*
 * Loads the current challenge with an authorized GET and posts the outcome on the default EventBus
 * as a NamedItemHolder whose item is a LoanRecord or null. A counter shared by all instances lets
 * only the newest instance run, checked at the top of onRun(). The token is read from
 * SharedPreferences. An INVALID_TOKEN error triggers refreshToken() and at most one rerun of
 * onRun() on the same instance. A successful reply without data still posts its status, with a
 * null record.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.NamedItemHolder;
import com.zenvinix.mobile.podibusiness.data.ResultPair;
import com.zenvinix.mobile.podibusiness.model.LoanRecord;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * Fetches the current challenge, builds a LoanRecord from it and posts a NamedItemHolder.
 * Exceptions post a NamedItemHolder with a null name.
 */
public class ChallengesRequest extends BaseJob {

    private static final String TAG = ChallengesRequest.class.getSimpleName();

    /**
     * Ticket taken from requestCounter at construction and compared with the counter's current
     * value in onRun().
     */
    private final int requestId;

    /**
     * Shared by all instances. Only the most recently created request gets past the check in onRun().
     */
    private final static AtomicInteger requestCounter = new AtomicInteger(0);

    public ChallengesRequest() {

        // The first instance gets 1, and any later construction makes earlier instances that have
        // not run yet stale.
        this.requestId = requestCounter.incrementAndGet();
    }

    private int attempts;

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int failedAttempts, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // The rerun after a token refresh also passes this check, so a newer request created in
        // between makes the rerun return without posting anything.
        if (requestId != requestCounter.get()) {

            // stop execution as the request with the higher id has started
            return;
        }

        // Counts runs of onRun() on this instance, including the rerun after a token refresh. With the
        // limit of 2 below, the first run may refresh and rerun, and the second run posts ERROR
        // instead of refreshing again.
        attempts++;

        try {

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            b.connectTimeout(60L, TimeUnit.SECONDS);
            b.readTimeout(60L, TimeUnit.SECONDS);
            b.writeTimeout(60L, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_CHALLENGES;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            // The token is read on every run, so a rerun sends the token stored after
            // refreshToken().
            builder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.get();
            builder.url(url);

            final String res = client.newCall(builder.build()).execute().body().string();

            // A marker anywhere in the body is passed on as TEMPORARILY_UNAVAILABLE before
            // parsing, and a body that is not JSON throws at the next step into the catch.
            if (res.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new NamedItemHolder(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));

            } else {

                JSONObject responseObject = new JSONObject(res);

                if (responseObject.has("status")
                        && responseObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                    // The status is posted in the server's own letter case, because the check
                    // above ignores case.
                    final String status = responseObject.getString("status");

                    LoanRecord loanRecord = null;
                    // A data key that is absent or JSON null leaves loanRecord null, and the
                    // success event is still posted with it.
                    if (!responseObject.isNull("data") && responseObject.has("data")) {

                        JSONObject dataObject = responseObject.getJSONObject("data");

                        // Every field read here is required. A missing one throws, and the outer
                        // catch posts NamedItemHolder(null, null).
                        double points = dataObject.getDouble("points");

                        double bonusAmount = dataObject.getDouble("bonusAmount");

                        // getLong accepts a fractional number and drops the fraction, so 12.7
                        // becomes 12.
                        long percentage = dataObject.getLong("percentage");

                        long bonusPct = dataObject.getLong("bonusPct");

                        long remainingTimeInMillis = dataObject.getLong("remainingTimeInMillis");

                        String imageUrl = dataObject.getString("imageUrl");

                        String description = dataObject.getString("description");

                        String title = dataObject.getString("title");

                        String code = dataObject.getString("code");

                        int achieved = dataObject.getInt("achieved");
                        int target = dataObject.getInt("target");

                        boolean areShopsLoaded;

                        // areShopsLoaded is true only when points is above zero: 0 gives false and
                        // 12.5 gives true.
                        if (!dataObject.isNull("points") && dataObject.has("points"))

                            areShopsLoaded = dataObject.getDouble("points") > 0;

                        else

                            areShopsLoaded = false;

                        // code is passed last, after areShopsLoaded, not next to the other
                        // strings.
                        loanRecord = new LoanRecord(points, bonusAmount, percentage, bonusPct, remainingTimeInMillis, imageUrl, description, title, achieved, target, areShopsLoaded, code);
                    }

                    EventBus.getDefault().post(new NamedItemHolder(status, loanRecord));

                } else if (responseObject.has("error")) {
                    if (responseObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        if (attempts < 2) {

                            // The rerun happens only if refreshToken() gives a non-null result
                            // whose value equals SUCCESS ignoring case. Otherwise INVALID_TOKEN is
                            // posted.
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                onRun();

                            } else {

                                EventBus.getDefault().post(new NamedItemHolder(PaymasterConstants.INVALID_TOKEN, null));

                            }

                        } else {

                            EventBus.getDefault().post(new NamedItemHolder(PaymasterConstants.ERROR, null));
                        }

                        // Returning here keeps the null-name post below from firing as well.
                        return;
                    }

                    // Any other error value posts a null name, not ERROR as CardTypeRequest does.
                    EventBus.getDefault().post(new NamedItemHolder(null, null));

                } else {

                    // A reply with neither a successful status nor an error key also posts a null
                    // name.
                    EventBus.getDefault().post(new NamedItemHolder(null, null));
                }
            }

        } catch (Exception e) {

            // Network failures, bodies that are not JSON and missing data fields all end here.
            e.printStackTrace();

            EventBus.getDefault().post(new NamedItemHolder(null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int failedAttempts, int maxRetryAttempts) {

        return null;
    }
}
