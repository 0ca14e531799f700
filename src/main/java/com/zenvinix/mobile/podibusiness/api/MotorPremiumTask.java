/*
 * Fetches the motor insurance premium items for one category and usage id with a GET request that
 * carries the stored access token, and reports the outcome on the default EventBus as a
 * SerializableNamedList. On a success reply, onRun turns each element of the "data" array into a
 * PremiumItem. Other outcomes post a TEMPORARILY_UNAVAILABLE, INVALID_TOKEN or ERROR event with a
 * null list. On an invalid-token reply it calls the base class's refreshToken() and, if that
 * reports SUCCESS, calls onRun() again on the same instance. A static counter lets only the most
 * recently constructed task do any work.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedList;
import com.zenvinix.mobile.podibusiness.model.PremiumItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_MOTOR_INSURANCE_PREMIUM;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class MotorPremiumTask extends BaseJob {

    private static final String TAG = MotorPremiumTask.class.getSimpleName();
    /**
     * Shared by all MotorPremiumTask instances and bumped once per constructor call, so its
     * current value is the id of the newest instance.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Fixed at construction. For example, if two tasks are built with ids 1 and 2, the counter
     * stays at 2, and task 1's onRun() returns at the first check.
     */
    private final int requestId = requestCounter.incrementAndGet();
    /**
     * Counts runs of onRun() on this instance, including the recursive retry after a token refresh.
     */
    private int retryCount;
    private int categoryId;
    private int usageId;

    public MotorPremiumTask(int categoryId, int usageId) {
        super();
        this.categoryId = categoryId;
        this.usageId = usageId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() {

        // The retry calls onRun() again and must pass this check too. If a newer MotorPremiumTask was
        // built in the meantime, the retry returns with no event at all.
        if (requestId != requestCounter.get()) {
            // A newer request of this kind has been started
            return;
        }

        // Incremented only after the staleness check passes. The first run sets it to 1, which
        // allows a refresh and retry. The retry sets it to 2, so a second invalid-token reply
        // posts ERROR instead of retrying again.
        retryCount++;

        try {


            // A new client with 60-second connect, read and write timeouts is built on every run.
            // A timeout throws out of execute() and ends in the outer catch as ERROR.
            okhttp3.OkHttpClient.Builder httpBuilder = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient getPremiumClient = httpBuilder.build();

            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPreferences.edit();

            // Both ids are ints, so they need no URL encoding; categoryId 3 and usageId 5 give
            // "?categoryId=3&usageId=5".
            String getPremiumUrl = BASE_URL + GET_MOTOR_INSURANCE_PREMIUM + "?categoryId=" + categoryId + "&usageId=" + usageId;

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            // Sends the stored access token exactly as saved, or an empty value when no token is
            // stored. Each run, including the retry, reads it again from shared preferences.
            builder.header(AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.get();
            builder.url(getPremiumUrl);
            okhttp3.Request sendSmsRequest = builder.build();
            // execute() blocks the job's thread until the whole body has been read; a missing body
            // throws here and is reported by the outer catch as ERROR.
            String responseStr = getPremiumClient.newCall(sendSmsRequest).execute().body().string();


            if (responseStr != null) {
                // The substring test runs before any JSON parsing, so a body containing the marker
                // anywhere, even a non-JSON page, yields TEMPORARILY_UNAVAILABLE.
                if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new SerializableNamedList(TEMPORARILY_UNAVAILABLE, null));
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseStr);
                        // The comparison ignores case, and the event name is the status as the
                        // server sent it, so a reply of "Success" is posted as "Success".
                        if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(SUCCESS)) {
                            String premiumStatus = jsonResponse.getString("status");
                            // A missing or non-array "data" field throws JSONException, which the
                            // inner catch turns into ERROR. An empty array posts a success event
                            // with an empty list.
                            JSONArray premiumItemsArray = jsonResponse.getJSONArray("data");
                            ArrayList<PremiumItem> loanListResponse = new ArrayList<>();

                            for (int i = 0; i < premiumItemsArray.length(); i++) {
                                JSONObject jsonObject = premiumItemsArray.getJSONObject(i);
                                PremiumItem premiumItemObj = new PremiumItem();
                                premiumItemObj.parseJson(jsonObject);
                                loanListResponse.add(premiumItemObj);
                            }

                            EventBus.getDefault().post(new SerializableNamedList(premiumStatus, loanListResponse));

                        } else if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                            // Refresh the token and retry once before giving up
                            if (retryCount < 2) {
                                // Only a refresh result whose value equals SUCCESS, ignoring case,
                                // leads to the retry. A null result or any other value posts
                                // INVALID_TOKEN.
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                                    // The retry runs synchronously on the same thread and
                                    // instance. Its own events are the only ones posted for this
                                    // run.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new SerializableNamedList(INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new SerializableNamedList(ERROR, null));
                            }
                        } else {
                            // Covers a non-success status, any other error value, and a reply that
                            // has neither field.
                            EventBus.getDefault().post(new SerializableNamedList(ERROR, null));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Reached when the body is not valid JSON or a required field has the
                        // wrong type.
                        EventBus.getDefault().post(new SerializableNamedList(ERROR, null));
                    }
                }
            } else {
                EventBus.getDefault().post(new SerializableNamedList(ERROR, null));
            }

        } catch (Exception e) {
            // Catches network failures, timeouts and a missing response body.
            EventBus.getDefault().post(new SerializableNamedList(ERROR, null));
        }
    }

}
