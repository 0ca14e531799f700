/*
 * Asks the server to withdraw the given commission amount through an authorised JSON POST and
 * posts the outcome on the default EventBus as a ValueOnlyHolder whose second field carries the
 * result. prepareConfig() builds the job parameters before the instance exists. onRun() runs only
 * for the newest instance and sends an amount field with the stored access token. It posts the
 * TEMPORARILY_UNAVAILABLE marker, the server's status text, or ERROR when the call or the parsing
 * fails.
 */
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

public class CommissionWithdrawRequest extends com.birbit.android.jobqueue.Job {

    private static final String TAG = CommissionWithdrawRequest.class.getSimpleName();
    /**
     * Shared by all instances, and each constructor takes the next value, so only the latest
     * withdrawal created in the process gets past the check in onRun().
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
     * Static because it runs inside the super() call, before any field is set. It gives priority
     * 1, makes the job wait for a network connection and keeps it in the queue's persistent store.
     */
    private static com.birbit.android.jobqueue.Params prepareConfig() {
        com.birbit.android.jobqueue.Params config = new com.birbit.android.jobqueue.Params(1);
        config.requireNetwork();
        config.persist();
        return config;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int errorCode, Throwable throwable) {
    }

    @Override
    public void onRun() {
        // Only the most recently created request is run
        if (instanceId != instanceCounter.get()) {
            return;
        }
        try {
            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            // Sixty seconds for each of connect, read and write, in place of OkHttp's ten second
            // defaults.
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = b.build();
            String apiPostURL = PaymasterConstants.BASE_URL + PaymasterConstants.POST_WITHDRAW_INFLUENCER_COMMISSION_API;
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // String.valueOf turns a null amount into the text null rather than dropping the key,
            // which is what JSONObject.put does with a null value.
            String jsonReq = new JSONObject().put("amount", String.valueOf(amount)).toString();
            okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), jsonReq);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(apiPostURL)
                    .build();

            String response = client.newCall(request).execute().body().string();
            // The marker is checked on the raw text before parsing, so such a reply never reaches
            // the JSON parser.
            if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ValueOnlyHolder(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            } else if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws when status is missing, which lands in the inner catch and
                    // posts ERROR. Success and any other status are both forwarded as the server's
                    // text, so listeners tell them apart by that value.
                    String status = json.getString("status");
                    if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        EventBus.getDefault().post(new ValueOnlyHolder(null, status));
                    } else {
                        EventBus.getDefault().post(new ValueOnlyHolder(null, status));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new ValueOnlyHolder(null, PaymasterConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new ValueOnlyHolder(null, PaymasterConstants.ERROR));
            }
        } catch (Exception ex) {
            // Failures in building or sending the call, such as a timeout, are logged and reported
            // as ERROR, the same as parse failures.
            Log.e(TAG, "Exception " + ex);
            EventBus.getDefault().post(new ValueOnlyHolder(null, PaymasterConstants.ERROR));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
