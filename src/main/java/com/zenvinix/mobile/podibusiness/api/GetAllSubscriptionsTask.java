/*
 * Fetches all subscriptions from the server as a background job and posts them on the EventBus as
 * a SerializableNamedSectionList. onRun sends an authorized GET, logs the URL and raw response,
 * and parses each element of the data array into a MerchantSubscription. It posts that list with
 * the server's status. An INVALID_TOKEN error leads to one token refresh and a rerun of onRun, and
 * every other outcome posts a status with a null list. The static counter lets only the most
 * recently constructed instance run.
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

import com.zenvinix.mobile.podibusiness.data.SerializableNamedSectionList;
import com.zenvinix.mobile.podibusiness.model.MerchantSubscription;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class GetAllSubscriptionsTask extends BaseJob {

    /**
     * This counter is per class; the check at the start of onRun() compares against it.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * Reassigned on every run that passes the id check, including the rerun after a token refresh.
     */
    private SharedPreferences sharedPrefs;

    private static final String TAG = GetAllSubscriptionsTask.class.getSimpleName();

    private final int taskId;
    /**
     * Becomes 1 on the first run and 2 on the rerun after a refresh. An INVALID_TOKEN reply on
     * that rerun therefore posts ERROR rather than refreshing again.
     */
    private int attemptCount;

    public GetAllSubscriptionsTask() {

        taskId = idCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {

        if (taskId != idCounter.get()) {
            // a newer task has been created since, so this one is skipped
            return;
        }

        attemptCount++;

        try {
            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_ALL_SUBSCRIPTIONS;

            sharedPrefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);

            String jsonData = client.newCall(requestBuilder.build()).execute().body().string();

            // Both the URL and the full response body go to the debug log on every run.
            Log.d(TAG, "GET_ALL_SUBSCRIPTIONS url: " + url);
            Log.d(TAG, "GET_ALL_SUBSCRIPTIONS Response: " + jsonData);

            if (jsonData != null) {

                if (!jsonData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject object = new JSONObject(jsonData);

                        if (object.has("status") && object.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            String status = object.getString("status");

                            // data must be an array, and an empty one posts SUCCESS with an empty
                            // list. An element that is not a JSON object, or any exception from
                            // parseJson, sends the whole result to the catch as ERROR with no
                            // partial list.
                            JSONArray dataArray = object.getJSONArray("data");

                            ArrayList<MerchantSubscription> subscriptionDataList = new ArrayList<MerchantSubscription>();

                            for (int ctr = 0; ctr < dataArray.length(); ctr++) {

                                MerchantSubscription subscriptionData = new MerchantSubscription();
                                subscriptionData.parseJson(dataArray.getJSONObject(ctr));
                                subscriptionDataList.add(subscriptionData);
                            }

                            // The status posted is the server's own string, matched against
                            // SUCCESS without regard to case.
                            EventBus.getDefault().post(new SerializableNamedSectionList(status, subscriptionDataList));

                            return;
                        }

                        if (object.has("error") && object.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                            if (attemptCount < 2) {
                                // refreshToken comes from the base job. Only a non-null result
                                // whose value equals SUCCESS ignoring case leads to the rerun. The
                                // rerun returns silently if a newer instance has been constructed
                                // since.
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                    onRun();
                                    return;

                                } else {
                                    EventBus.getDefault().post(new SerializableNamedSectionList(PaymasterConstants.INVALID_TOKEN, null));
                                    return;
                                }

                            } else {
                                EventBus.getDefault().post(new SerializableNamedSectionList(PaymasterConstants.ERROR, null));
                                return;
                            }

                        } else {

                            // Any other reply without an INVALID_TOKEN error, including one with
                            // no status key at all, posts ERROR with a null list.
                            EventBus.getDefault().post(new SerializableNamedSectionList(PaymasterConstants.ERROR, null));
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        Log.d(TAG, ex.getMessage());
                        Log.d(TAG, "Exception: " + ex.toString());

                        EventBus.getDefault().post(new SerializableNamedSectionList(PaymasterConstants.ERROR, null));
                        return;
                    }

                } else {
                    // A body containing TEMPORARILY_UNAVAILABLE is posted as ERROR here. The
                    // TEMPORARILY_UNAVAILABLE status itself is posted only in the null-body branch
                    // below.
                    EventBus.getDefault().post(new SerializableNamedSectionList(PaymasterConstants.ERROR, null));
                }
            } else {

                EventBus.getDefault().post(new SerializableNamedSectionList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception ex) {

            Log.e(TAG, "Exception " + ex);

            // Failures before parsing, such as a timeout or connection error from execute(), post
            // ERROR with a null list.
            EventBus.getDefault().post(new SerializableNamedSectionList(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // Exceptions inside onRun's try are caught there and reported as events, so none propagate
        // out of onRun.
        return null;
    }

    @Override
    protected void onCancel(int statusCode, Throwable details) {

    }
}
