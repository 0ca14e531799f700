/*
 * Fetches the hospital list with an authorized GET and posts it on the default EventBus as an
 * ItemList of Hospital objects. onRun reads the access token from shared preferences, turns a
 * successful reply's data object into one Hospital per key, and posts a label without a list for
 * each other outcome. When the server reports an invalid token, onRun calls refreshToken and, if
 * that succeeds, calls itself again, relying on the per-instance retryCount to stop the loop. A
 * static counter lets only the newest instance run.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.ItemList;
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.OkHttpClient;

public class GetHospitalsTask extends BaseJob {
    private static final String TAG = GetHospitalsTask.class.getSimpleName();
    private final int requestId;
    /**
     * Bumped by each constructor; an instance whose id no longer matches stops in onRun, and the
     * check also applies to the recursive call after a token refresh.
     */
    private static final AtomicInteger latestRequestId = new AtomicInteger(0);
    /**
     * Per instance, and counts entries into onRun(), including the re-run after a token refresh.
     */
    private int retryCount;

    public GetHospitalsTask(String mAddress) {
        this.requestId = latestRequestId.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int arg0, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created task is allowed to run
        if (requestId != latestRequestId.get()) {
            return;
        }

        // Trace: the first entry makes this 1, which passes the retryCount < 2 test; the re-run
        // after a successful refresh makes it 2, so a second invalid-token reply posts ERROR. At
        // most one refresh happens per task.
        retryCount++;

        try {


            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences(
                            PaymasterConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
            settings.edit();

            String url = PaymasterConstants.BASE_URL
                    + PaymasterConstants.GET_HOSPITALS;
            // Logs the endpoint at debug level; the line after the call logs the whole response
            // body.
            Log.d(TAG, "GET_HOSPITALS: " + url);

            Request.Builder builder1 = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION,
                            settings.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url);

            Request request = builder1.build();

            String responseString = client.newCall(request).execute().body().string();

            Log.d(TAG, "GET_HOSPITALS Response: " + responseString);

            if (responseString != null) {
                // Here the marker itself is passed on as the label, with no list.
                if (responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new ItemList(
                            PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                } else {
                    try {
                        JSONObject json = new JSONObject(responseString);

                        // status must equal SUCCESS ignoring case; any other reply goes on to the
                        // invalid-token check.
                        if (json.has("status")
                                && json.getString("status").equalsIgnoreCase(
                                PaymasterConstants.SUCCESS)) {
                            String status = json
                                    .getString("status");
                            JSONObject jObject = json
                                    .getJSONObject("data");
                            Log.d(TAG, "GET_HOSPITALS Response1: " + jObject);

                            ArrayList<Hospital> list = new ArrayList<>();
                            // Each key of data becomes a Hospital address and its value the name,
                            // so {"H1":"City"} yields one Hospital with address "H1" and name
                            // "City".
                            Iterator iterator = jObject.keys();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                try {
                                    // A non-string value makes this cast throw ClassCastException,
                                    // which the inner catch does not handle, so the outer catch
                                    // posts ERROR and no list is sent.
                                    String value = (String) jObject.get(key);
                                    Hospital item = new Hospital();
                                    item.setAddress(key);
                                    item.setName(value);
                                    list.add(item);
                                } catch (JSONException e) {
                                    EventBus.getDefault().post(new ItemList(PaymasterConstants.ERROR, null));
                                }
                            }
                            // The status is taken from the reply, so its letter case may differ
                            // from SUCCESS.
                            EventBus.getDefault().post(new ItemList(status, list));
                        } else {
                            if (json.has("error") && json.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                                // Refresh the access token and retry, at most twice
                                if (retryCount < 2) {
                                    // A null result, or a value other than SUCCESS, ends the run
                                    // with INVALID_TOKEN instead of a retry.
                                    if (refreshToken() != null) {
                                        if (refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                            onRun();
                                        } else {
                                            EventBus.getDefault().post(new ItemList(PaymasterConstants.INVALID_TOKEN, null));
                                        }
                                    } else {
                                        EventBus.getDefault().post(new ItemList(PaymasterConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new ItemList(PaymasterConstants.ERROR, null));
                                }

                            } else {
                                // Any other non-success reply, with or without an error field,
                                // gives ERROR.
                                EventBus.getDefault().post(new ItemList(PaymasterConstants.ERROR, null));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new ItemList(PaymasterConstants.ERROR, null));
                    }

                }

            } else {
                EventBus.getDefault().post(new ItemList(PaymasterConstants.ERROR, null));
            }

        } catch (Exception e) {
            EventBus.getDefault().post(new ItemList(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

}
