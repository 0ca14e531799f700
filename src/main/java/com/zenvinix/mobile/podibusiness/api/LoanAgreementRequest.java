/*
 * Fetches the agreement for one user loan through an authorised GET with userLoanId in the query
 * string and posts the result on the default EventBus as a TextItem pairing a status with text.
 * onRun() runs only for the newest instance created and allows sixty seconds for each phase of the
 * call. It maps the reply to the TEMPORARILY_UNAVAILABLE marker, SUCCESS with the data text,
 * another status with empty text, or ERROR when the status is missing, parsing fails or the call
 * fails.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SubItemList;
import com.zenvinix.mobile.podibusiness.data.TextItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class LoanAgreementRequest extends com.birbit.android.jobqueue.Job {

    private static final String TAG = LoanAgreementRequest.class.getSimpleName();
    /**
     * Shared by all instances, so creating a second agreement request makes any earlier one return
     * from onRun() without posting an event.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * Filled in onRun() from the job's application context rather than in the constructor.
     */
    private SharedPreferences sharedPreferences;
    private int userLoanId;

    public LoanAgreementRequest(int userLoanId) {
        super(prepareConfig());
        this.instanceId = instanceCounter.incrementAndGet();
        this.userLoanId = userLoanId;
    }

    /**
     * Priority 1, run only with network available, and kept in the queue's persistent store.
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
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = b.build();
            // The id is appended as a decimal int, so 42 gives ?userLoanId=42.
            String apiPostURL = PaymasterConstants.BASE_URL + PaymasterConstants.GET_LOAN_AGREEMENT + "?userLoanId=" + userLoanId;
            sharedPreferences = this.getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(apiPostURL)
                    .build();

            String response = client.newCall(request).execute().body().string();
            if (response != null) {
                // The marker test runs on the raw text, so an unavailable reply is reported before
                // any JSON parsing.
                if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new TextItem(PaymasterConstants.TEMPORARILY_UNAVAILABLE, ""));
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        // has() guards the getString, so a reply without a status posts ERROR
                        // instead of throwing.
                        if (json.has("status")) {
                            String status = json.getString("status");
                            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                // data is read only on success. getString throws if it is missing,
                                // and the inner catch then posts ERROR.
                                String data = json.getString("data");
                                EventBus.getDefault().post(new TextItem(status, data));
                            } else {
                                // Other statuses pass through with empty text, so the listener
                                // receives the server's own status value.
                                EventBus.getDefault().post(new TextItem(status, ""));
                            }
                        } else {
                            EventBus.getDefault().post(new TextItem(PaymasterConstants.ERROR, ""));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new TextItem(PaymasterConstants.ERROR, ""));
                    }
                }
            } else {
                EventBus.getDefault().post(new TextItem(PaymasterConstants.ERROR, ""));
            }
        } catch (Exception ex) {
            // Failures outside the reply handling arrive as a TextItem with ERROR and empty text,
            // so a listener sees every outcome through the one type.
            EventBus.getDefault().post(new TextItem(PaymasterConstants.ERROR, ""));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
