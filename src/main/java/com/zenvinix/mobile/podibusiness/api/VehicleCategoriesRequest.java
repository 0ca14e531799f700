package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import c.a.a.a.q;
import com.zenvinix.mobile.podibusiness.data.SerializableNamedChoiceList;
import com.zenvinix.mobile.podibusiness.model.LookupItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import i.a0;
import i.x;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the vehicle category lookup list. Every path that passes the newest-request check posts
 * one SerializableNamedChoiceList on the EventBus instead of throwing.
 */
public class VehicleCategoriesRequest extends BaseJob {

    private static final String TAG = VehicleCategoriesRequest.class.getSimpleName();
    /**
     * Shared by all instances. Each constructor bumps it, so only the last request built can pass
     * the check in execute().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    /**
     * Counts execute() calls on this instance, including the call made again after a token
     * refresh.
     */
    private int attempts;

    public VehicleCategoriesRequest() {
        requestId = requestCounter.incrementAndGet();
    }

    @Override
    public void onStart() {

    }

    @Override
    protected void onFailure(int i, Throwable throwable) {

    }

    @Override
    public void execute() {

        // Only the most recently created request of this kind is run
        if (requestId != requestCounter.get()) {
            return;
        }

        // Incremented before the request so the repeated call sees 2. First call: attempts 1,
        // refresh, execute() again with attempts 2; a second INVALID_TOKEN then posts ERROR and
        // does not refresh again.
        attempts++;

        try {

            x.b_2 builder = new x.b_2();
            builder.b(60L, TimeUnit.SECONDS);
            builder.d(60L, TimeUnit.SECONDS);
            builder.c(60L, TimeUnit.SECONDS);
            x client = builder.a();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefs.edit();

            String getNearbyUrl = PaymasterConstants.BASE_URL + PaymasterConstants.GET_VEHICLE_CATEGORIES;

            a0 postRequest = new a0.a_2()
                    .a(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .c()
                    .j(getNearbyUrl)
                    .b();

            String responseString = client.a(postRequest).i().a().j();
            String status = "";

            if (responseString != null) {

                // Any body containing this text, even valid JSON, is reported as
                // TEMPORARILY_UNAVAILABLE without parsing.
                if(!responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonResponse = new JSONObject(responseString);

                        // Matched case-insensitively; the event carries the server's own spelling
                        // of the status.
                        if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            status = jsonResponse.getString("status");
                            JSONArray msisdnArray = jsonResponse.getJSONArray("data");
                            ArrayList<LookupItem> cards = new ArrayList<LookupItem>();

                            // An empty "data" array still posts success with an empty list. A
                            // missing "data" throws and ends in the ERROR catch below.
                            for (int i = 0; i < msisdnArray.length(); i++) {

                                JSONObject card = msisdnArray.getJSONObject(i);
                                LookupItem cardItem = new LookupItem();
                                cardItem.parseJson(card);
                                cards.add(cardItem);

                            }

                            EventBus.c().l(new SerializableNamedChoiceList(status, cards));

                        } else if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                            if (attempts < 2) {
                                if (refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    // If a newer request was built in the meantime, this repeated
                                    // call returns at the newest-request check and posts nothing.
                                    execute();
                                } else {
                                    EventBus.c().l(new SerializableNamedChoiceList(PaymasterConstants.INVALID_TOKEN, null));
                                }

                            } else {
                                EventBus.c().l(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));
                            }

                        } else {
                            EventBus.c().l(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.c().l(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));

                    }

                } else {
                    EventBus.c().l(new SerializableNamedChoiceList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));

                }

            } else {
                EventBus.c().l(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Exceptions are not rethrown from execute(); every failure, network errors included,
            // becomes an ERROR event.
            EventBus.c().l(new SerializableNamedChoiceList(PaymasterConstants.ERROR, null));

        }

    }

    @Override
    protected q createRetryPolicy(Throwable throwable, int i, int i1) {
        return null;
    }

}
