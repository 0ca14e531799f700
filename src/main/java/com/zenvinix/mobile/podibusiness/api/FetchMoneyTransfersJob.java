/*
 * Fetches one page of money transfers from the server in a background job and reports the result
 * on the default EventBus as a TitledList holding a status string and a list of MoneyTransfer
 * objects. A static counter gives each new job an id, and onRun exits at once for any job whose id
 * is no longer the latest, so creating a job for another page makes older jobs that have not yet
 * run do nothing. The access token is read from shared preferences and sent as the authorization
 * header. Each path past that id check posts exactly one TitledList, with an empty list on every
 * failure, rather than throwing.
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

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import com.zenvinix.mobile.podibusiness.data.TitledList;
import com.zenvinix.mobile.podibusiness.model.MoneyTransfer;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FetchMoneyTransfersJob extends Job {
    private static final String TAG = FetchMoneyTransfersJob.class.getSimpleName();
    /**
     * Assigned on each run inside onRun and used only there.
     */
    private SharedPreferences prefs;

    /**
     * Shared by all instances; each constructor call bumps it, so it holds the id of the newest
     * job created in this process.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    private final int pageNo;

    /**
     * pageNo is appended to the query string unchanged, e.g. 3 gives "?pageNo=3".
     */
    public FetchMoneyTransfersJob(int pageNo) {
        super(getParams());
        this.requestId = requestCounter.incrementAndGet();
        this.pageNo = pageNo;
    }

    // The job parameters have to be ready before the super constructor runs
    private static Params getParams() {
        // Priority 1; requireNetwork makes the queue hold the job until a network is available,
        // and persist keeps it stored across app restarts.
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();

        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created job runs
        if (requestId != requestCounter.get()) {
            // A superseded job posts nothing, so listeners get no event for it. Example: jobs for
            // pages 1 and 2 created in a row get ids 1 and 2; the counter reads 2, so the page 1
            // job exits here.
            return;
        }

        try {

            // A fresh client is built on each run with 60-second connect, read and write limits; a
            // slower server makes execute() throw, which the outer catch turns into ERROR.
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_ALL_MONEY_TRANSFERS + "?pageNo=" + this.pageNo;

            prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE); // 0 - for private mode

            Log.d(TAG, "GetAllMoneyTransfersWebJob url: " + url);

            Request.Builder requestBuilder = new Request.Builder();
            // With no stored token the header value is an empty string.
            requestBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            Response response = client.newCall(request).execute();
            String result = response.body().string();
            Log.d(TAG, "GetAllMoneyTransfersWebJob result: " + result);

            if(result != null) {
                // Checked by substring on the raw body before parsing, so the marker is caught
                // even when the body is not valid JSON; the marker itself becomes the event title.
                if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new TitledList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<MoneyTransfer>()));
                    return;
                }

                try {
                    JSONObject jsonData = new JSONObject(result);
                    ArrayList<MoneyTransfer> transfers = new ArrayList<>();
                    // Any status other than SUCCESS is passed through as the title with an empty
                    // list, so listeners must compare the title against SUCCESS before using the
                    // list.
                    if (jsonData.has("status")) {
                        String status = jsonData.getString("status");
                        if(status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            JSONArray moneyArray = jsonData.getJSONArray("data");
                            // One element that fromJson cannot handle throws here, and the inner
                            // catch replaces the whole page with ERROR and an empty list,
                            // discarding the transfers already parsed.
                            for(int i = 0; i < moneyArray.length(); i++) {
                                MoneyTransfer moneyTransfer = new MoneyTransfer();
                                moneyTransfer.fromJson(moneyArray.getJSONObject(i));
                                transfers.add(moneyTransfer);
                            }
                            EventBus.getDefault().post(new TitledList(status, transfers));
                        } else {
                            EventBus.getDefault().post(new TitledList(status, transfers));
                        }
                    } else {
                        // A reply without a status key is reported as ERROR.
                        EventBus.getDefault().post(new TitledList(PaymasterConstants.ERROR, new ArrayList<MoneyTransfer>()));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TitledList(PaymasterConstants.ERROR, new ArrayList<MoneyTransfer>()));
                }
            } else {
                EventBus.getDefault().post(new TitledList(PaymasterConstants.ERROR, new ArrayList<MoneyTransfer>()));
            }

        } catch (Exception e) {
            // Network failures and timeouts end here; unlike the inner catch, no stack trace is
            // printed.
            EventBus.getDefault().post(new TitledList(PaymasterConstants.ERROR, new ArrayList<MoneyTransfer>()));
        }

    }
}
