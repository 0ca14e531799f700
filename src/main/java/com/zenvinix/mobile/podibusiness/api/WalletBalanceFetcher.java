/*
 * Fetches the wallet figures with the stored access token, using 10 to 15 second timeouts, and
 * reports walletBalance, salesAmount and earnedAmount in a LoyaltyPointsBalanceEvent. Every post
 * is sticky, so EventBus keeps the latest event and a subscriber that registers later still
 * receives it. When the server answers INVALID_TOKEN, onRun calls the inherited refreshToken()
 * and, if that succeeds, calls itself. retryCount, incremented at the top of each onRun, bounds
 * that recursion. Failures post events with null fields, INVALID_TOKEN, ERROR or
 * TEMPORARILY_UNAVAILABLE instead of throwing.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.LoyaltyPointsBalanceEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.WALLET_BALANCE_API;

/**
 * Fetches the wallet balance and posts one LoyaltyPointsBalanceEvent. On INVALID_TOKEN it refreshes the token
 * and runs again, at most once per instance.
 */
public class WalletBalanceFetcher extends BaseJob {


    private static final String TAG = WalletBalanceFetcher.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Counts the onRun calls on this instance, including the recursive one, and is never reset.
     * Example: the first run sets it to 1 and an INVALID_TOKEN reply passes 1 < 2. A successful
     * refresh calls onRun, which sets it to 2, and a second INVALID_TOKEN then fails 2 < 2 and
     * posts ERROR.
     */
    private int retryCount;

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created instance does the work
        if (instanceId != instanceCounter.get()) return;

        // This runs after the newest-instance check. If a newer instance was built before the
        // recursive call, that call returns at the check, and this instance posts no event for the
        // round.
        retryCount++;

        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(10L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(15L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient okHttpClient = clientBuilder.build();

            String walletBalanceUrl = BASE_URL + WALLET_BALANCE_API;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(walletBalanceUrl);
            String responseStr = okHttpClient.newCall(requestBuilder.build()).execute().body().string();
            Log.d(TAG, "WALLET_BALANCE_API url: " + walletBalanceUrl);
            Log.d(TAG, "WALLET_BALANCE_API response: " + responseStr);

            // A substring test on the raw body, done before parsing, so the marker anywhere in the
            // text is reported as TEMPORARILY_UNAVAILABLE.
            if(!responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(responseStr);

                if (jsonObject.has("status")) {
                    String statusStr = jsonObject.getString("status");
                    // getJSONObject throws when data is absent, so a body with a status but no
                    // data object, even a non-success one, ends in the catch and posts the
                    // all-null event.
                    JSONObject jsonResponse = jsonObject.getJSONObject("data");
                    // If a key is missing, the value falls back to "0". getString also returns
                    // numeric values as text.
                    String walletBalance = jsonResponse.has("walletBalance") && jsonResponse.getString("walletBalance") != null ? jsonResponse.getString("walletBalance") : "0";
                    String salesAmount = jsonResponse.has("salesAmount") && jsonResponse.getString("salesAmount") != null ? jsonResponse.getString("salesAmount") : "0";
                    String earnedAmount = jsonResponse.has("earnedAmount") && jsonResponse.getString("earnedAmount") != null ? jsonResponse.getString("earnedAmount") : "0";


                    if (statusStr != null && statusStr.equalsIgnoreCase(SUCCESS)) {
                        EventBus.getDefault().postSticky(new LoyaltyPointsBalanceEvent(statusStr, walletBalance, salesAmount, earnedAmount));
                    } else {
                        // A non-success status posts the same all-null event as the catch block,
                        // so subscribers cannot tell these two cases apart.
                        EventBus.getDefault().postSticky(new LoyaltyPointsBalanceEvent(null, null, null, null));
                    }
                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)
                        ) {
                    // Refresh the token and run once more
                    if (retryCount < 2) {
                        if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                            // Runs again synchronously inside this call, so the event posted by
                            // the nested run is the only one for this round.
                            onRun();
                        } else {
                            // A null refresh result, or one whose value is not SUCCESS, is
                            // reported as INVALID_TOKEN.
                            EventBus.getDefault().postSticky(new LoyaltyPointsBalanceEvent(INVALID_TOKEN, null, null, null));
                        }
                    } else {
                        EventBus.getDefault().postSticky(new LoyaltyPointsBalanceEvent(ERROR, null, null, null));
                    }
                } else {
                    // Covers a body with neither a status key nor an INVALID_TOKEN error.
                    EventBus.getDefault().postSticky(new LoyaltyPointsBalanceEvent(null, null, null, null));
                }
            }
            else{
                EventBus.getDefault().postSticky(new LoyaltyPointsBalanceEvent(TEMPORARILY_UNAVAILABLE, null, null, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Network timeouts, JSON errors and a missing body all end here with the all-null
            // event.
            EventBus.getDefault().postSticky(new LoyaltyPointsBalanceEvent(null, null, null, null));
        }
    }

    /**
     * onRun catches every Exception, so only throwables outside that catch reach this hook.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
