/*
 * Fetches one loan by id and publishes the result as a LoanDetailsEvent on the default EventBus.
 * Each job is built with priority 1 and is marked as needing network and as persistent, and only
 * the most recently created instance does work when run. onRun() sends a GET with the access token
 * and the loan id in the query string. A SUCCESS status fills a Loan from the data object. The
 * other outcomes post an event that holds a status string and a null loan.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.model.LoanDetailsEvent;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class LoanDetailsTask extends Job {
    private static final String TAG = LoanDetailsTask.class.getSimpleName();

    /**
     * This counter is shared only by LoanDetailsTask instances and is separate from the counters
     * in the other task classes. A newer task of another type therefore does not silence this one.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    /**
     * Set in onRun() from the job's application context, and null until then.
     */
    private SharedPreferences sharedPreferences;

    private final int loanId;

    public LoanDetailsTask(int loanId) {
        super(createJobParams());
        this.loanId = loanId;
    }

    private static Params createJobParams() {
        // Params(1) gives the job priority 1, and requireNetwork() holds it until a connection
        // exists. persist() has the queue keep the job and its loanId across restarts.
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created task does its work
        if (requestId != requestCounter.get()) {
            return;
        }
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = clientBuilder.build();
            // The id goes into the query string. For example, id 42 gives BASE_URL +
            // GET_LOAN_FOR_ID + "?loanId=42".
            String getUrl = PaymasterConstants.BASE_URL + PaymasterConstants.GET_LOAN_FOR_ID + "?loanId=" +loanId;
            sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(getUrl);
            Request getRequest = requestBuilder.build();

            // This blocks the job thread until the reply or a timeout. Network failures reach the
            // outer catch and are posted as ERROR without a printed trace.
            String responseBody = client.newCall(getRequest).execute().body().string();
            if (responseBody != null) {
                // Any body that contains the TEMPORARILY_UNAVAILABLE text is reported as that
                // status without being parsed as JSON.
                if (!responseBody.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        String status;
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.has("status")) {
                            status = jsonObject.getString("status");
                            // Only a SUCCESS status (ignoring case) leads to reading data. A
                            // missing data object or a failure in Loan.fromJson lands in the inner
                            // catch and is posted as ERROR.
                            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                JSONObject jsonDataObject = jsonObject.getJSONObject("data");
                                Loan loan = new Loan();
                                loan.fromJson(jsonDataObject);
                                EventBus.getDefault().post(new LoanDetailsEvent(status, loan));
                                return;
                            }
                            // A non-success status is passed to subscribers unchanged, with no
                            // loan.
                            EventBus.getDefault().post(new LoanDetailsEvent(status, null));
                            return;
                        }
                        // A JSON body without a status field is reported as ERROR.
                        EventBus.getDefault().post(new LoanDetailsEvent(PaymasterConstants.ERROR, null));

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new LoanDetailsEvent(PaymasterConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new LoanDetailsEvent(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new LoanDetailsEvent(PaymasterConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new LoanDetailsEvent(PaymasterConstants.ERROR, null));
        }
    }
}
