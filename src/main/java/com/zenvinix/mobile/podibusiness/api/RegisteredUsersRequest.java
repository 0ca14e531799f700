/*
 * Fetches one page of registered user profiles, filtered by a search term, and posts the result as
 * a SerializableRecordList on the default EventBus. As in the other requests, a static counter
 * numbers each instance, and onRun() skips every instance except the newest. The class extends Job
 * directly and builds its own Params. The job queue therefore waits for a network and keeps the
 * job across restarts. Every error path posts an empty list.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.SerializableRecordList;
import com.zenvinix.mobile.podibusiness.model.UserProfile;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegisteredUsersRequest extends com.birbit.android.jobqueue.Job {
    private static final String TAG = RegisteredUsersRequest.class.getSimpleName();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * This is assigned again on every run before it is read, and it is used only inside onRun().
     */
    private SharedPreferences sharedPreferences;
    private final int pageNumber;
    /**
     * The term is appended to the query string as given. A null term becomes the text "s=null".
     */
    private String searchTerm;

    private final int requestId;

    public RegisteredUsersRequest(int pageNumber, String searchTerm){
        // newRetryPolicy() must be static because it runs before the super constructor has
        // finished.
        super(newRetryPolicy());
        // The id is taken at construction. A RegisteredUsersRequest created later makes this one
        // skip its run, even if this one was queued first.
        requestId = requestCounter.incrementAndGet();
        this.pageNumber = pageNumber;
        this.searchTerm = searchTerm;
    }

    private static com.birbit.android.jobqueue.Params newRetryPolicy() {
        // Priority 1. requireNetwork() makes the queue hold the job until connectivity is
        // available. persist() keeps the job in the queue's store across app restarts.
        com.birbit.android.jobqueue.Params retryPolicy = new com.birbit.android.jobqueue.Params(1);
        retryPolicy.requireNetwork();
        retryPolicy.persist();
        return retryPolicy;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int statusCode, Throwable t) {

    }

    @Override
    public void onRun() {
        // Only the most recently created request is executed
        if (requestId != requestCounter.get()) {
            return;
        }

        try {
            final okhttp3.OkHttpClient.Builder loginBuilder = new okhttp3.OkHttpClient.Builder();
            // Timeouts are 60 seconds, half those of the bulk payment call.
            loginBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            loginBuilder.readTimeout(60L, TimeUnit.SECONDS);
            loginBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            final okhttp3.OkHttpClient loginClient = loginBuilder.build();

            // For example, page 3 and term "ann" give BASE_URL + GET_ALL_REGISTERED_USERS +
            // "?page=3&s=ann".
            final String httpUrl = PaymasterConstants.BASE_URL + PaymasterConstants.GET_ALL_REGISTERED_USERS + "?"+ "page=" + pageNumber + "&s=" + searchTerm;

            sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Log.d(TAG, "GET_ALL_REGISTERED_USERS url: " + httpUrl);

            okhttp3.Request get = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(httpUrl)
                    .build();

            String result = loginClient.newCall(get)
                    .execute()
                    .body().string();
            Log.d(TAG, "GET_ALL_REGISTERED_USERS result: " + result);

            if (result == null) {
                EventBus.getDefault().post(new SerializableRecordList(PaymasterConstants.ERROR, new ArrayList<>()));
            } else if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                // Unlike BulkPayRequest, a temporarily-unavailable reply is passed on under its
                // own status, with an empty list.
                EventBus.getDefault().post(new SerializableRecordList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    java.util.ArrayList<UserProfile> profiles = new ArrayList<>();
                    // A reply with no status is reported as ERROR. A status that is present but
                    // not SUCCESS is passed through unchanged with an empty list.
                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");

                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            // On SUCCESS, data must be an array. Each element goes through
                            // UserProfile.parseJson. An exception from any element drops the whole
                            // page to ERROR through the catch below.
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int index = 0; index < data.length(); index++) {
                                UserProfile profile = new UserProfile();
                                JSONObject object = data.getJSONObject(index);
                                profile.parseJson(object);

                                profiles.add(profile);
                            }
                            EventBus.getDefault().post(new SerializableRecordList(status, profiles));
                        } else {
                            EventBus.getDefault().post(new SerializableRecordList(status, profiles));
                        }
                    } else {
                       EventBus.getDefault().post(new SerializableRecordList(PaymasterConstants.ERROR, profiles));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    EventBus.getDefault().post(new SerializableRecordList(PaymasterConstants.ERROR, new ArrayList<>()));
                }
            }
        } catch (Exception exception) {
            // Failures outside the JSON parsing, such as a network error or timeout, end here with
            // an empty list and no stack trace.
            EventBus.getDefault().post(new SerializableRecordList(PaymasterConstants.ERROR, new ArrayList<>()));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable,
                                                    int attemptsSoFar,
                                                    int maxRetryAttempts) {
        return null;
    }

}
