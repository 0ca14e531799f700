/*
 * Fetches FAQ search results for a search term and publishes them on the default EventBus as a
 * UnitList of a status and a list of FaqSearchResult objects. Only the newest constructed instance
 * sends its request; older ones return at once. On a success reply, each element of the data array
 * is parsed into a FaqSearchResult in array order. An invalid-token reply triggers one
 * refreshToken call and a rerun of onRun. Failures post a UnitList with an error status and a null
 * list, so subscribers must handle a null list.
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

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.UnitList;
import com.zenvinix.mobile.podibusiness.model.FaqSearchResult;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class GetFaqWebJob extends BaseJob{

    private static final String TAG = GetFaqWebJob.class.getSimpleName();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Drawn from the class-wide counter at construction, and onRun compares it with the counter's
     * current value. For example, three quick searches leave only the third one sending a request.
     */
    private final int jobId = jobCounter.incrementAndGet();
    private int attempts = 0;
    /**
     * Becomes the search query parameter and is appended to the URL as given.
     */
    private String search;


    public GetFaqWebJob(String tag){
        this.search = tag;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // if this is not the latest job, then return
        if (jobId != jobCounter.get()) {
            return;
        }
        // Incremented on each entry, including the rerun after a token refresh, which limits that
        // retry to one.
        attempts = attempts + 1;
        try {
            OkHttpClient client = null;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            client = builder.build();

            Context context = this.getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_FAQ + "?search=" + search;
            Log.d(TAG, "GET_FAQ: " + url);
            Request.Builder request = new Request.Builder();
            request.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.get();
            request.url(url);
            Request jsonRequest = request.build();

            String response = client.newCall(jsonRequest).execute().body().string();
            Log.d(TAG, "GetFAQWebJob Response: " + response);
            if(response != null) {
                if (!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only a status equal to SUCCESS, ignoring case, counts as success; any
                        // other status without the invalid-token error falls through to ERROR.
                        if (json.has("status") && json.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            String status = json.getString("status");
                            // getJSONArray throws if data is missing or is not an array, and the
                            // inner catch turns that into an ERROR post.
                            JSONArray jsonArray = json.getJSONArray("data");
                            ArrayList<FaqSearchResult> faqCategories = new ArrayList<>();
                            // An empty data array yields an empty list with a success status, not
                            // a null list.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject category = jsonArray.getJSONObject(i);
                                FaqSearchResult cat = new FaqSearchResult();
                                cat.parseJson(category);
                                faqCategories.add(cat);
                            }
                            EventBus.getDefault().post(new UnitList(status, faqCategories));
                        } else if (json.has("error") && json.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                            if (attempts < 2) {
                                // refresh the access token and run again
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    // A failed refresh reports INVALID_TOKEN, whereas a second
                                    // invalid-token reply after the retry reports ERROR.
                                    EventBus.getDefault().post(new UnitList(PaymasterConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new UnitList(PaymasterConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new UnitList(PaymasterConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new UnitList(PaymasterConstants.ERROR, null));
                    }
                } else {
                    // Unlike FriendRemindJob, this job reports the unavailable marker under its
                    // own status.
                    EventBus.getDefault().post(new UnitList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new UnitList(PaymasterConstants.ERROR, null));
            }
        } catch (Exception e){
            // Catches failures outside the parsing block, such as a call that times out after 60
            // seconds, and reports ERROR with a null list.
            EventBus.getDefault().post(new UnitList(PaymasterConstants.ERROR, null));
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
