/*
 * Fetches a list with an authenticated GET and posts it on the default EventBus as a TitleGroups
 * that pairs a status with a list of Notification objects. The job is queued with priority 1,
 * waits for a network connection and is persisted. Only the newest instance does any work. Each
 * outcome of onRun posts a TitleGroups whose list is never null: the parsed items on success and
 * an empty list otherwise.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.zenvinix.mobile.podibusiness.data.TitleGroups;
import com.zenvinix.mobile.podibusiness.model.Notification;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoanTermsFetcher extends com.birbit.android.jobqueue.Job {
    private static final String TAG = LoanTermsFetcher.class.getSimpleName();

    /**
     * Shared by all instances. Its value after the latest construction decides which instance is
     * current.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int instanceId;

    /**
     * Set on each run and read only within that run.
     */
    private SharedPreferences prefs;

    public LoanTermsFetcher() {
        super(buildRetryPolicy());
        instanceId = instanceCounter.incrementAndGet();
    }

    // Builds the job parameters handed to the base job
    private static com.birbit.android.jobqueue.Params buildRetryPolicy() {
        // Params(1) sets priority 1. requireNetwork holds the job until a connection is available,
        // and persist stores the job so the queue can restore it after the app restarts.
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1);
        params.requireNetwork();
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {
        // Do nothing
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {
        // Do nothing
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable t, int r, int rm) {
        return null;
    }

    @Override
    public void onRun() {
        // Only the most recently created fetcher runs
        if(instanceId != instanceCounter.get()) return;

        try {

            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = builder.build();

            final String POST_URL = PaymasterConstants.BASE_URL+PaymasterConstants.GET_LOAN_TERMS_AND_CONDITIONS_LIST;

            prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // A missing token sends an empty authorization value, and the server's reply to that
            // is parsed the same way.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(POST_URL);

            String jsonData = client.newCall(requestBuilder.build()).execute().body().string();

            // A body that contains the TEMPORARILY_UNAVAILABLE marker is reported with that marker
            // as its status, not as ERROR.
            if (jsonData != null && !jsonData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject object = new JSONObject(jsonData);
                    if (object.has("status"))
                    {
                        String status = object.getString("status");
                        ArrayList<Notification> notificationList=new ArrayList<Notification>();
                        // The status match ignores case. Any other status is forwarded as it is,
                        // with an empty list.
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            // On success, data must be an array, because missing or non-array data
                            // makes getJSONArray throw and the catch below posts ERROR instead.
                            // Items keep the server's order. If the third of five entries is not
                            // an object, getJSONObject throws and the two items already built are
                            // dropped.
                            JSONArray dataJsonArray = object.getJSONArray("data");
                            for (int i = 0; i < dataJsonArray.length(); i++)
                            {
                                Notification notification= new Notification();
                                notification.fromJson(dataJsonArray.getJSONObject(i));
                                notificationList.add(notification);
                            }
                            EventBus.getDefault().post(new TitleGroups(status, notificationList));

                        }
                        else
                        {
                            EventBus.getDefault().post(new TitleGroups(status, new ArrayList<Notification>()));
                        }

                    } else {
                        EventBus.getDefault().post(new TitleGroups(PaymasterConstants.ERROR, new ArrayList<Notification>()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TitleGroups(PaymasterConstants.ERROR, new ArrayList<Notification>()));
                }
            } else if (jsonData == null) {
                EventBus.getDefault().post(new TitleGroups(PaymasterConstants.ERROR, new ArrayList<Notification>()));
            } else {
                EventBus.getDefault().post(new TitleGroups(PaymasterConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<Notification>()));
            }
        } catch (Exception e) {
            // Network and I/O failures land here and post ERROR without logging.
            EventBus.getDefault().post(new TitleGroups(PaymasterConstants.ERROR, new ArrayList<Notification>()));
        }
    }


}
