/*
 * Loads the leaderboard from the server and posts the result as a JsonKey on the default EventBus.
 * Each instance takes a number from a class-wide counter, and only the newest created instance
 * sends its request. On success the raw data object is posted. On an invalid-token error the job
 * asks refreshToken() for a new token and calls onRun() again on the same instance, using
 * retryCount to allow one such repeat. Other failures post a JsonKey whose status is ERROR,
 * TEMPORARILY_UNAVAILABLE, INVALID_TOKEN or null, always with null data.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.JsonKey;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import okhttp3.Request;
import okhttp3.OkHttpClient;

public class GetLeaderboardWebJob extends BaseJob {
    private static final String TAG = GetLeaderboardWebJob.class.getSimpleName();
    private final int jobId;
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Counts runs of onRun() on this instance, including the repeat run after a token refresh.
     */
    private int retryCount;

    public GetLeaderboardWebJob() {
        super();

        jobId = requestCounter.incrementAndGet();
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
        if (jobId != requestCounter.get()) {
            return;
        }

        // This is incremented before the try so the nested call sees the count: the first run
        // makes it 1, and the repeat after a refresh makes it 2.
        retryCount++;

        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            clientBuilder.connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = clientBuilder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_LEADERBOARD_API ;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request.Builder requestBuilder = new Request.Builder();
			// The token is read from preferences on every run rather than kept in a field, so a
			// repeat run picks up any value stored since the previous run.
			requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            String result = client.newCall(request).execute().body().string();

            // A body containing the marker anywhere goes straight to TEMPORARILY_UNAVAILABLE
            // without being parsed as JSON.
            if (!result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(result);

                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                    String status = jsonObject.getString("status");

                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");

                    List list1 = new ArrayList<>();
                    List list2 = new ArrayList<>();

                    // names() returns null for an empty object, so a success response whose data
                    // is {} throws here and ends in the catch, which posts JsonKey(null, null)
                    // instead of the success event. A key whose value is not an object also throws
                    // on getJSONObject.
                    for (int i = 0; i < jsonObjectData.names().length(); i++) {
                        JSONObject jsonObjectValues = jsonObjectData.getJSONObject(jsonObjectData.names()
                                .getString(i));

                        // isNull is true for a missing key as well as for a JSON null, so only
                        // keys whose weekly value is present and non-null produce an entry. A
                        // value that is present but is not an array throws and falls into the
                        // catch.
                        if (!jsonObjectValues.isNull("thisWeek") && jsonObjectValues.has("thisWeek")) {
                            JSONArray array = null;

                            if (jsonObjectValues.has("thisWeek")) {
                                array = jsonObjectValues.getJSONArray("thisWeek");
                            }

                            Object item = ValidationUtils.buildEntry(jsonObjectData
                                    .names().getString(i), array, 0);

                            list1.add(item);
                        }

                        if (!jsonObjectValues.isNull("lastWeek") && jsonObjectValues.has("lastWeek")) {

                            JSONArray lastWeekArray = null;

                            if (jsonObjectValues.has("lastWeek")) {
                                lastWeekArray = jsonObjectValues.getJSONArray("lastWeek");
                            }

                            Object item2 = ValidationUtils.buildEntry(jsonObjectData
                                    .names().getString(i), lastWeekArray, 0);

                            list2.add(item2);
                        }
                    }

                    // Posts the untouched data object together with the status string as the
                    // server sent it.
                    EventBus.getDefault().post(new JsonKey(status, jsonObjectData));
                } else {
                    // Only an error field equal to INVALID_TOKEN, compared case-insensitively,
                    // triggers a refresh; any other failure posts JsonKey(null, null).
                    if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // Refresh the token and run the request again, at most once
                        if (retryCount < 2) {

                            if (refreshToken() != null && refreshToken().getValue()
                                    .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                onRun();
                            } else {
                                // A null result from refreshToken(), or one whose value is not
                                // SUCCESS, posts INVALID_TOKEN.
                                EventBus.getDefault().post(new JsonKey(PaymasterConstants.INVALID_TOKEN, null));
                            }

                        }  else {
                            EventBus.getDefault().post(new JsonKey(PaymasterConstants.ERROR, null));
                        }

                    } else {
                        EventBus.getDefault().post(new JsonKey(null, null));
                    }

                }

            } else {
                EventBus.getDefault().post(new JsonKey(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new JsonKey(null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRetryCount, int maxRetryCount) {
        // Reached only for a Throwable that is not an Exception, because onRun catches every
        // Exception itself.
        return null;
    }

}
