/*
 * Loads the list of vehicle categories with an authorized GET and posts it on the default EventBus
 * as a SerializableNamedChoiceList. Each element of the response's data array is parsed by
 * LookupItem.parseJson. On an INVALID_TOKEN reply, onRun() refreshes the token once and calls
 * itself again. Outages and other failures post a status string with a null list.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedChoiceList;
import com.zenvinix.mobile.podibusiness.model.LookupItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleCategoriesRequest extends BaseJob {

    private static final String TAG = VehicleCategoriesRequest.class.getSimpleName();
    /**
     * Shared by all instances. Each constructor bumps it, so only the last request built can pass
     * the check in onRun().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    /**
     * Counts onRun() calls on this instance, including the call made again after a token
     * refresh.
     */
    private int attempts;

    public VehicleCategoriesRequest() {
        requestId = requestCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // Only the most recently created request of this kind is run
        if (requestId != requestCounter.get()) {
            return;
        }

        // Incremented before the request so the repeated call sees 2. First call: attempts 1,
        // refresh, onRun() again with attempts 2; a second INVALID_TOKEN then posts ERROR and
        // does not refresh again.
        attempts++;

        try {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.edit();

            // The URL is fixed, with no query parameters, so every instance asks for the same
            // list.
            String getNearbyUrl = PaymasterConstants.BASE_URL + PaymasterConstants.GET_VEHICLE_CATEGORIES;

            Request postRequest = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(getNearbyUrl)
                    .build();

            // A network failure or missing response body throws here and is caught by the outer
            // handler.
            String responseString = client.newCall(postRequest).execute().body().string();
            String status = "";

            if (responseString != null) {

                // The outage text is detected by a plain substring match before any JSON parsing.
                if(!responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonResponse = new JSONObject(responseString);

                        // The status is compared case-insensitively, and the server's own text is
                        // forwarded in the event.
                        if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            status = jsonResponse.getString("status");
                            JSONArray msisdnArray = jsonResponse.getJSONArray("data");
                            ArrayList<LookupItem> cards = new ArrayList<LookupItem>();

                            // If parsing any one element throws, the whole list is dropped and
                            // ERROR is posted instead.
                            for (int i = 0; i < msisdnArray.length(); i++) {

                                JSONObject card = msisdnArray.getJSONObject(i);
                                LookupItem cardItem = new LookupItem();
                                cardItem.parseJson(card);
                                cards.add(cardItem);

                            }

                            // An empty data array still posts the success status with an empty
                            // list, not null.
                            EventBus.getDefault().post(new SerializableNamedChoiceList(status, cards));

                        } else if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                            if (attempts < 2) {
                                // The repeated onRun() checks requestId again, so a newer request
                                // built in the meantime makes it return without posting anything.
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    // A failed or null refresh result is reported as
                                    // INVALID_TOKEN.
                                    EventBus.getDefault().post(new SerializableNamedChoiceList(PaymasterConstants.INVALID_TOKEN, null));
                                }

                            } else {
                                EventBus.getDefault().post(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));
                            }

                        } else {
                            EventBus.getDefault().post(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));

                    }

                } else {
                    EventBus.getDefault().post(new SerializableNamedChoiceList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));

                }

            } else {
                EventBus.getDefault().post(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Exceptions are not rethrown from onRun(); every failure, network errors included,
            // becomes an ERROR event.
            EventBus.getDefault().post(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));

        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // Exceptions do not reach here, because onRun() turns each one into an event.
        return null;
    }

}
