/*
 * Loads a set of specializations from the server and posts them on the EventBus as a
 * SerializableNamedFeeList of Credentials, one per key in the response's data object. onRun sends
 * a GET with the stored access token and then sorts the reply into success, INVALID_TOKEN or
 * other. A body containing the TEMPORARILY_UNAVAILABLE marker is passed on as that status, and
 * other failures are reported as ERROR. Only the newest instance of the class acts. After one
 * successful token refresh, the job runs itself once more.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedFeeList;
import com.zenvinix.mobile.podibusiness.model.Credentials;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class GetSpecializationsWebJob extends BaseJob {
    /**
     * Static for this class; each constructor call increments it, so its value identifies the most
     * recently built instance.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private static final String TAG = GetSpecializationsWebJob.class.getSimpleName();
    /**
     * Matched against requestCounter in onRun; an instance superseded by a later one skips the
     * request entirely.
     */
    private final int jobId;
    /**
     * Counts runs of onRun() on this instance and limits the token-refresh re-run to a single extra
     * attempt.
     */
    private int attemptCount;

    public GetSpecializationsWebJob(String dataType) {
        this.jobId = requestCounter.incrementAndGet();
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int permissionLevel, Throwable throwable) {
    }

    @Override
    public void onRun() {
        if (this.jobId == requestCounter.get()) {
            this.attemptCount++;
            try {
                // A fresh client is built per run, with 60-second connect, read and write
                // timeouts; timeouts surface in the outer catch.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
                String BASE_URL = PaymasterConstants.BASE_URL;
                String GET_SPECIALIZATIONS = PaymasterConstants.GET_SPECIALIZATIONS;
                String finalUrl = BASE_URL + GET_SPECIALIZATIONS;
                Log.d(TAG, "GET_SPECIALIZATIONS: " + finalUrl);
                SharedPreferences pref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
                SharedPreferences.Editor editPref = pref.edit();
                // Sends the saved access token, or an empty string if none is stored, as the
                // Authorization header.
                Request request = new Request.Builder().header(AUTHORIZATION, pref.getString(ACCESS_TOKEN, "")).get().url(finalUrl).build();
                String responseString = okHttpClient.newCall(request).execute().body().string();
                // Logs the full response body at debug level.
                Log.d(TAG, "GET_SPECIALIZATIONS Response: " + responseString);
                if (responseString != null) {
                    // A body carrying the TEMPORARILY_UNAVAILABLE marker is not parsed and is
                    // passed on as that status.
                    if (!responseString.contains(TEMPORARILY_UNAVAILABLE)) {
                        try {
                            JSONObject jsonData = new JSONObject(responseString);
                            if (jsonData.has("status") && jsonData.getString("status").equalsIgnoreCase(SUCCESS)) {
                                String status = jsonData.getString("status");
                                JSONObject jsonObj = jsonData.getJSONObject("data");
                                Log.d(TAG, "GetVehicleUsageWebJob Response1: " + jsonObj);
                                ArrayList<Credentials> newList = new ArrayList<>();
                                // Each key of the data object becomes one entry, with the key as
                                // username and its value as password; for example {"a":"b"} yields
                                // one Credentials with username a and password b.
                                Iterator keys = jsonObj.keys();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    try {
                                        // A value that is not a string throws ClassCastException,
                                        // which the catch below does not take; it reaches the
                                        // outer catch, so ERROR is posted and no list is sent.
                                        String value = (String) jsonObj.get(key);
                                        Credentials modl = new Credentials();
                                        modl.setUsername(key);
                                        modl.setPassword(value);
                                        newList.add(modl);
                                    } catch (JSONException e) {
                                        // After posting ERROR, the loop carries on with the next
                                        // key, and the list is still posted after the loop.
                                        EventBus.getDefault().post(new SerializableNamedFeeList(ERROR, null));
                                    }
                                }
                                // An empty data object yields an empty list, still posted with the
                                // success status.
                                EventBus.getDefault().post(new SerializableNamedFeeList(status, newList));
                            } else if (jsonData.has("error") && jsonData.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                // Run once more if the expired token could be refreshed
                                if (this.attemptCount < 2) {
                                    // After a successful refresh, onRun() runs again on this same
                                    // instance. A second INVALID_TOKEN then has attemptCount at 2
                                    // and ends in ERROR, so it never loops.
                                    if (refreshToken() == null || !refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                                        // A refresh that returns null or a non-success value is
                                        // reported as INVALID_TOKEN.
                                        EventBus.getDefault().post(new SerializableNamedFeeList(INVALID_TOKEN, null));
                                    } else {
                                        // The nested run re-checks jobId and raises attemptCount
                                        // to 2, so a further INVALID_TOKEN lands in the ERROR
                                        // branch.
                                        onRun();
                                    }
                                } else {
                                    // Reached only on a second INVALID_TOKEN, after a refresh that
                                    // had succeeded.
                                    EventBus.getDefault().post(new SerializableNamedFeeList(ERROR, null));
                                }
                            } else {
                                // Any other reply without a success status or the INVALID_TOKEN
                                // error is reported as ERROR.
                                EventBus.getDefault().post(new SerializableNamedFeeList(ERROR, null));
                            }
                        } catch (Exception jSONException) {
                            jSONException.printStackTrace();
                            // Malformed JSON or a missing data object ends here as ERROR.
                            EventBus.getDefault().post(new SerializableNamedFeeList(ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new SerializableNamedFeeList(TEMPORARILY_UNAVAILABLE, null));
                    }
                } else {
                    // A null body string is reported as ERROR.
                    EventBus.getDefault().post(new SerializableNamedFeeList(ERROR, null));
                }
            } catch (Exception e3) {
                // Network errors, timeouts and a missing body end here as ERROR.
                EventBus.getDefault().post(new SerializableNamedFeeList(ERROR, null));
            }
        }
    }
}
