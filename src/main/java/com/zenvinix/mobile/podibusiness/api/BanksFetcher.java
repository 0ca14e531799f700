/*
 * A persistent job that needs a network connection. It fetches the bank list with the stored
 * access token, turns each element of the response's data array into a BankBranches, and posts the
 * result as one SubItemList on the default EventBus. onRun does all the work synchronously on the
 * job queue's thread and catches every Exception itself. Failures use the same event type, with
 * ERROR or TEMPORARILY_UNAVAILABLE as the status and an empty list.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.SubItemList;
import com.zenvinix.mobile.podibusiness.model.BankBranches;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_BANKS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class BanksFetcher extends Job {

    private static final String TAG = BanksFetcher.class.getSimpleName();
    /**
     * This field is only assigned inside onRun().
     */
    private SharedPreferences sharedPreferences;
    /**
     * Shared by every instance, and each constructor call takes the next id from it. Example:
     * after three instances are built, their ids are 1, 2 and 3 and the counter reads 3, so only
     * the third posts, while the first two return from onRun with no event.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    public BanksFetcher() {
        super(createParams());
    }

    /**
     * Priority 1. requireNetwork holds the job until the device has a connection, and persist
     * makes the queue store the job so it survives a process restart.
     */
    private static Params createParams() {
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();

        return params;
    }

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

        try {
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            // All three timeouts are 60 seconds, so a stalled call can hold the job thread for up
            // to a minute per phase before the outer catch posts ERROR.
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient okHttpClient = clientBuilder.build();

            String getFeesUrl = BASE_URL + GET_BANKS;


            sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();

            requestBuilder.header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(getFeesUrl);

            // execute() blocks until the whole body is read. The HTTP status code is not checked,
            // so an error body goes through the same parsing, and a failed call or read lands in
            // the outer catch.
            String responseStr = okHttpClient.newCall(requestBuilder.build()).execute().body().string();

            if (responseStr != null) {
                // This is a plain substring test on the raw body, run before any JSON parsing, so
                // that text anywhere in the response, even inside a data field, is reported as
                // TEMPORARILY_UNAVAILABLE.
                if(!responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        ArrayList<BankBranches> bankBranchesArrayList = new ArrayList<>();
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            // The match ignores case. Only this branch fills the list, so any
                            // other status is posted with the server's own status string and an
                            // empty list.
                            if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    BankBranches bankBranchs = new BankBranches();
                                    // If an element is not an object, getJSONObject throws, and
                                    // the inner catch posts ERROR with a new empty list, dropping
                                    // the branches already parsed.
                                    bankBranchs.fromJson(jsonArray.getJSONObject(i));
                                    bankBranchesArrayList.add(bankBranchs);
                                }
                                EventBus.getDefault().post(new SubItemList(status, bankBranchesArrayList));
                            } else {
                                EventBus.getDefault().post(new SubItemList(status, bankBranchesArrayList));
                            }
                        } else {
                            EventBus.getDefault().post(new SubItemList(ERROR, bankBranchesArrayList));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new SubItemList(ERROR, new ArrayList<>()));
                    }
                }else{
                    EventBus.getDefault().post(new SubItemList(TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
                }
            } else {
                EventBus.getDefault().post(new SubItemList(ERROR, new ArrayList<>()));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new SubItemList(ERROR, new ArrayList<>()));
        }
    }


    /**
     * onRun catches every Exception, so this hook only sees throwables that fall outside that
     * catch, such as Errors.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
