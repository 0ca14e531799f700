/*
 * Fetches the vehicle usage options for one vehicle category and posts them on the default
 * EventBus as a NamedMethodList of LookupEntry objects. onRun() sends an authorised GET with the
 * category id in the query string. Each array element that holds an insuranceVehicleUsage object
 * is parsed into a LookupEntry, and the list is posted with the server's status. Failures post a
 * null list labelled ERROR, TEMPORARILY_UNAVAILABLE or INVALID_TOKEN. An invalid token leads to
 * one token refresh and a re-run on the same instance, limited by count.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.NamedMethodList;
import com.zenvinix.mobile.podibusiness.model.LookupEntry;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleUsageTask extends BaseJob {
    private static final String TAG = VehicleUsageTask.class.getSimpleName();
    /**
     * Static per class, so it is separate from the counters of the other tasks. A new
     * PaymentChallengeTask does not stop a VehicleUsageTask from running.
     */
    private static final AtomicInteger AI = new AtomicInteger(0);
    private final int mSeq = AI.incrementAndGet();
    /**
     * Incremented on every onRun() call of this instance, including the nested re-run. Values
     * below 2 allow a token refresh.
     */
    private int count;
    /**
     * Appended as-is to the query string. An int needs no URL encoding, so category 3 gives
     * ?categoryId=3.
     */
    private int vehicleCategoryId;

    public VehicleUsageTask(int vehicleCategoryId) {
        this.vehicleCategoryId = vehicleCategoryId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int attemptCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Returns without posting when a newer VehicleUsageTask has been constructed since this
        // one. The nested re-run is checked the same way.
        if (mSeq != AI.get()) {
            return;
        }
        count++;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            SharedPreferences sharePref = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharePref.edit();

            String url = PaymasterConstants.BASE_URL +
                    PaymasterConstants.GET_VEHICLE_USAGE + "?categoryId=" + vehicleCategoryId;

            Request.Builder requestBuilder = new Request.Builder();
            // An empty string stands in for a missing token, and the GET is still sent.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharePref.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url);
            Request request = requestBuilder.build();
            okhttp3.Call call = client.newCall(request);
            okhttp3.Response response = call.execute();
            String responseString = response.body().string();

            if (responseString != null) {
                if (!responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject obj = new JSONObject(responseString);
                        // Success needs the status key and a case-insensitive match. After that,
                        // data must be a JSON array, or getJSONArray throws into the catch below
                        // and ERROR is posted.
                        if (obj.has("status") && obj.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            String status = obj.getString("status");
                            JSONArray vehicleUsageArray = obj.getJSONArray("data");
                            ArrayList<LookupEntry> vehicleUsageList = new ArrayList<>();
                            // Elements without insuranceVehicleUsage are skipped, so the list can
                            // be shorter than the array. An empty array still posts the success
                            // status with an empty list.
                            for (int i = 0; i < vehicleUsageArray.length(); i++) {
                                JSONObject vehicleUsageObj = vehicleUsageArray.getJSONObject(i);
                                if (vehicleUsageObj.has("insuranceVehicleUsage") &&
                                        vehicleUsageObj.getJSONObject("insuranceVehicleUsage") != null) {
                                    JSONObject object = vehicleUsageObj.getJSONObject("insuranceVehicleUsage");
                                    LookupEntry entry = new LookupEntry();
                                    // Each entry fills itself from its JSON object. An exception
                                    // thrown there aborts the whole list and posts ERROR.
                                    entry.parseJson(object);
                                    vehicleUsageList.add(entry);
                                }
                            }
                            EventBus.getDefault().post(new NamedMethodList(status, vehicleUsageList));
                        } else if (obj.has("error")) {
                            String error = obj.getString("error");
                            if (error.equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                                // The first run has count 1, so an invalid token leads to a
                                // refresh and a nested run. That nested run has count 2, so a
                                // second invalid token posts ERROR.
                                if (count < 2) {
                                    // Refresh the token and run again once, else post the error
                                    if (refreshToken() != null &&
                                            refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                        // The nested run re-reads the access token and repeats the
                                        // GET. Nothing more is posted by this outer call once it
                                        // returns.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.ERROR, null));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.ERROR, null));
                    }
                } else {
                    // Unlike the other tasks, the unavailable marker gets its own label here,
                    // still with a null list.
                    EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Any exception, including a timeout from execute(), posts ERROR with a null list.
            // Nothing is logged or printed here.
            EventBus.getDefault().post(new NamedMethodList(PaymasterConstants.ERROR, null));
        }
    }

    @Override

    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int attemptCount, int maxAttempts) {

        // Returns null for every throwable. onRun() catches every Exception itself and reports it
        // as an event.
        return null;

    }
}
