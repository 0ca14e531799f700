/*
 * Fetches a JSON array from the loan pay-to-bank-accounts endpoint with the stored access token
 * and posts it on the default EventBus as a NamedArrayHolder. It extends Job directly rather than
 * BaseJob, and its params ask the queue to persist the job. As in the sibling jobs, only the most
 * recently built instance sends the request. Success carries the server's status and the data
 * array. Every failure path carries a null array, with ERROR, TEMPORARILY_UNAVAILABLE or null as
 * the name, and no token refresh or retry is attempted.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.NamedArrayHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetLoanPayToBankAccountsJob extends Job {

    private static final String TAG = GetLoanPayToBankAccountsJob.class.getSimpleName();
    /**
     * This counter is shared by all instances and holds the id of the newest one built.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int jobId;

    public GetLoanPayToBankAccountsJob() {

        // super must run first, so the id is taken after the params are built. Each new instance
        // makes every earlier one stale.
        super(createParams());
        jobId = jobCounter.incrementAndGet();
    }

    private static Params createParams() {
        Params params = new Params(1);
        params.requireNetwork();
        // Unlike BaseJob, persist() asks the queue to store the job instead of keeping it in
        // memory only.
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {

        // A stale instance returns without a request or an event.
        if (jobId != jobCounter.get()) {
            return;
        }

        try {

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

            httpBuilder.connectTimeout(60, TimeUnit.SECONDS);
            httpBuilder.readTimeout(60, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient httpClient = httpBuilder.build();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_LOAN_PAY_TO_BANK_ACCOUNTS;

            Request.Builder authRequestBuilder = new Request.Builder();
            authRequestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            authRequestBuilder.get();
            authRequestBuilder.url(url);

            Response remoteResponse = httpClient.newCall(authRequestBuilder.build()).execute();
            String response = remoteResponse.body().string();

            // A null body string posts TEMPORARILY_UNAVAILABLE. A body containing that marker
            // posts ERROR in the branch below.
            if (response == null) {
                NamedArrayHolder eventBusError = new NamedArrayHolder(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null);
                EventBus.getDefault().post(eventBusError);

            } else if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                NamedArrayHolder eventBusError = new NamedArrayHolder(PaymasterConstants.ERROR, null);
                EventBus.getDefault().post(eventBusError);

            } else {

                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // The status must equal SUCCESS ignoring case, and the posted name keeps the
                    // server's own spelling. If a success reply has no data array, getJSONArray
                    // throws, and the catch posts a null name.
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        String statusJson = jsonResponse.getString("status");
                        JSONArray arrayJson = jsonResponse.getJSONArray("data");

                        NamedArrayHolder eventBusError = new NamedArrayHolder(statusJson, arrayJson);
                        EventBus.getDefault().post(eventBusError);

                    } else {
                        NamedArrayHolder eventBusError = new NamedArrayHolder(PaymasterConstants.ERROR, null);
                        EventBus.getDefault().post(eventBusError);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    NamedArrayHolder eventBusError = new NamedArrayHolder(null, null);
                    EventBus.getDefault().post(eventBusError);
                }
            }
        } catch (Exception ex) {
            NamedArrayHolder eventBusError = new NamedArrayHolder(null, null);
            EventBus.getDefault().post(eventBusError);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
