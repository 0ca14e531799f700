/*
 * Fetches one page of loans from the server on a job-queue thread and reports the outcome as a
 * SerializableNamedSectionsList on the default EventBus, never through a return value or an
 * exception. The constructor stamps each job with a number from a class-wide counter, and onRun
 * compares it with the counter so only the newest job sends its GET; older ones return without
 * posting anything. onRun reads the access token from private preferences, calls the paginated
 * endpoint, checks the raw body for a temporarily-unavailable marker, then parses the JSON status
 * and data into Loan objects. Failure paths post a status with an empty list.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedSectionsList;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import okhttp3.Request;
import okhttp3.OkHttpClient;

public class GetAllLoansWebJob extends com.birbit.android.jobqueue.Job {

    private static final String TAG = GetAllLoansWebJob.class.getSimpleName();
    private final int jobId;
    /**
     * Shared by all instances, and each constructor takes the next value. After jobs 1, 2 and 3
     * are created the counter holds 3, so only job 3 passes the check in onRun.
     */
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private final int pageNo;
    private SharedPreferences prefs;

    public GetAllLoansWebJob(int pageNo) {
        super(createParams());

        jobId = jobCounter.incrementAndGet();
        this.pageNo = pageNo;

    }

    /**
     * Priority 1, runs only when the device has network, and is persisted by the job queue so a
     * queued job survives a process restart.
     */
    private static com.birbit.android.jobqueue.Params createParams() {
        return new com.birbit.android.jobqueue.Params(1)
                .requireNetwork()
                .persist();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
    }

    @Override
    public void onRun() {

        // Only the most recently created job of this kind runs its request
        if (jobId != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            clientBuilder.connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = clientBuilder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_ALL_LOANS + "?pageNo=" + pageNo ;

            prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Log.d(TAG, "GetAllLoansWebJob url: " + url);

			Request.Builder requestBuilder = new Request.Builder();
			// The stored access token is sent as the Authorization header exactly as stored; with
			// no stored token the header value is the empty string.
			requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            // The HTTP status code is not inspected; whatever body comes back decides the outcome
            // below. Network failures, and timeouts after 60 seconds, throw into the outer catch,
            // which posts ERROR.
            String result = client.newCall(request).execute().body().string();

            Log.d(TAG, "GetAllLoansWebJob result: " + result);

            // The marker is searched as plain text before any JSON parsing, so a body that
            // contains it anywhere yields TEMPORARILY_UNAVAILABLE even if the rest is valid JSON.
            if (result != null && !result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    ArrayList<Loan> loanList = new ArrayList<>();

                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");

                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            // A malformed entry or a failing Loan.fromJson throws out of the whole
                            // loop, so the caller gets ERROR with an empty list rather than the
                            // loans parsed so far.
                            for (int i = 0; i < dataArray.length(); i++) {
                                Loan loan ;
                                loan = new Loan();

                                JSONObject jsonObjectLoan = dataArray.getJSONObject(i);

                                loan.fromJson(jsonObjectLoan);

                                loanList.add(loan);
                            }

                            EventBus.getDefault().post(new SerializableNamedSectionsList(status, loanList));
                        } else {
                            // Any other status string from the server is forwarded unchanged,
                            // paired with the still-empty list.
                            EventBus.getDefault().post(new SerializableNamedSectionsList(status, loanList));
                        }

                    } else {
                        EventBus.getDefault().post(new SerializableNamedSectionsList(PaymasterConstants.ERROR, loanList));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));
                }

            } else if (result != null) {
                EventBus.getDefault().post(new SerializableNamedSectionsList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
            } else {
                EventBus.getDefault().post(new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));

        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRetryCount, int maxRetryCount) {
        // onRun catches every Exception itself, so this is reached only for a Throwable that is
        // not an Exception, such as an Error.
        return null;
    }


}
