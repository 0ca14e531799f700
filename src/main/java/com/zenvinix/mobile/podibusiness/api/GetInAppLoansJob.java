/*
 * Fetches one page of in-app loans with an authorized GET and reports the result by posting a
 * SerializableNamedSectionsList on the default EventBus. The list pairs a status string with a
 * list of Loan objects. The constructor fixes the page number and takes the next value of a shared
 * counter. onRun sends only if that value is still the newest, so a burst of page requests
 * collapses to the last one. Loans are filled only when the server's status equals SUCCESS;
 * otherwise the posted list is empty and the status gives the reason. The queue persists the job
 * and runs it only with network.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedSectionsList;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetInAppLoansJob extends com.birbit.android.jobqueue.Job {

    private static final String TAG = GetInAppLoansJob.class.getSimpleName();
    /**
     * Static across all instances. It is compared with serial in onRun to drop stale page
     * requests.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int serial;
    private SharedPreferences preferences;
    /**
     * Sent as the pageNo query parameter. Its value is not checked here.
     */
    private final int page;

    public GetInAppLoansJob(int page) {
        super(createPolicy());
        this.serial = instanceCounter.incrementAndGet();
        this.page = page;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // If another GetInAppLoansJob was built after this one, the counter has moved on and this
        // run ends silently. For example, asking for page 1 and then page 2 before either runs
        // leaves only page 2 to be fetched.
        if (serial != instanceCounter.get()) {
            return;
        }

        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();

            // For page 3 this yields BASE_URL + GET_INAPP_LOANS + "?pageNo=3".
            String url = PaymasterConstants.BASE_URL
                    + PaymasterConstants.GET_INAPP_LOANS + "?pageNo=" + page;

            preferences = getApplicationContext().getSharedPreferences(
                    PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Log.d(TAG, "GetAllLoansWebJob url: " + url);

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // An empty string is sent as Authorization when no access token has been saved.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION,
                    preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);

            // A synchronous call on the queue's worker thread. The HTTP status code is ignored and
            // only the body text is inspected.
            String result = client.newCall(requestBuilder.build()).execute().body().string();
            Log.d(TAG, "GetInAppLoansWebJob result: " + result);

            if (result != null) {
                // The unavailable marker is checked by substring before parsing, so it wins even
                // inside an otherwise valid JSON body.
                if(!result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        ArrayList<Loan> loans = new ArrayList<>();
                        // A JSON body without a status key is reported as ERROR with an empty
                        // list.
                        if(jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            if(status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                // Only the SUCCESS path reads data, which must be an array of
                                // objects. Each object is handed to Loan.fromJson in order, so
                                // three entries yield three loans in the same order. If any entry
                                // fails to parse, the catch below posts ERROR with a new empty
                                // list, and the loans read so far are discarded.
                                JSONArray array = jsonObject.getJSONArray("data");
                                for(int i = 0; i < array.length(); i++) {
                                    Loan loan = new Loan();
                                    loan.fromJson(array.getJSONObject(i));
                                    loans.add(loan);
                                }
                                org.greenrobot.eventbus.EventBus.getDefault().post(
                                        new SerializableNamedSectionsList(status, loans));
                            } else {
                                // A non-success status is passed through unchanged, along with the
                                // still-empty list.
                                org.greenrobot.eventbus.EventBus.getDefault().post(
                                        new SerializableNamedSectionsList(status, loans));
                            }

                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(
                                    new SerializableNamedSectionsList(PaymasterConstants.ERROR, loans));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(
                                new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(
                            new SerializableNamedSectionsList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(
                        new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));
            }
        } catch (Exception e) {
            // Network errors and timeouts end here as ERROR with an empty list, so the caller
            // still gets an event.
            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));
        }

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRunCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    /**
     * Runs at priority 1 and waits for network. persist() makes the queue store the job so a
     * pending page fetch can wait until it runs.
     */
    private static com.birbit.android.jobqueue.Params createPolicy() {
        com.birbit.android.jobqueue.Params policy = new com.birbit.android.jobqueue.Params(1);
        policy.requireNetwork();
        policy.persist();
        return policy;
    }

}
