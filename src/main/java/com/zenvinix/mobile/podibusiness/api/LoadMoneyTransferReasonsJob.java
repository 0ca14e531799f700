package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedItems;
import com.zenvinix.mobile.podibusiness.model.ChoiceItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the money transfer reasons and posts the outcome on the default EventBus as a
 * SerializableNamedItems: the reply's status with the parsed list, or a status constant with a
 * null list.
 */
public class LoadMoneyTransferReasonsJob extends BaseJob {

    private static final String TAG = LoadMoneyTransferReasonsJob.class.getSimpleName();

    /**
     * Shared by every instance of this class. Each new job takes the next id, so if jobs are
     * created as 1, 2 and 3, only job 3 gets past the check in n().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId = requestCounter.incrementAndGet();
    private int retryCount;

    @Override
    public void l() {

    }

    // Only the most recently created job performs the request
    @Override
    public void n() {
        if (requestId != requestCounter.get()) {
            return;
        }
        // Counted before the request, so the nested call after a token refresh sees 2 and cannot
        // refresh again. A second invalid-token reply then posts ERROR.
        retryCount++;
        try {

            i.x.b_2 builder = new i.x.b_2();
            builder.b(60L, TimeUnit.SECONDS);
            builder.d(60L, TimeUnit.SECONDS);
            builder.c(60L, TimeUnit.SECONDS);
            i.x client = builder.a();

            final SharedPreferences sharedPreferences = b().getSharedPreferences(
                    PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPreferences.edit();

            String baseUrl = PaymasterConstants.BASE_URL;
            String urlEnd = PaymasterConstants.GET_MONEY_TRANSFER_REASONS;
            String url = baseUrl + urlEnd;

            i.a0.a_2 request = new i.a0.a_2();
            request.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.c();
            request.j(url);

            i.a0 req = request.b();

            String response = client.a(req).i().a().j();
            Log.d(TAG, "GetVehicleUsageWebJob Response: " + response);

            if (response != null) {

                // A body containing this marker anywhere is reported as TEMPORARILY_UNAVAILABLE
                // without being parsed.
                if (!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject responseObj = new JSONObject(response);

                        if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            String status = responseObj.getString("status");

                            JSONArray dataArr = responseObj.getJSONArray("data");

                            ArrayList<ChoiceItem> moneyTransferReasons = new ArrayList<>();

                            for (int i = 0; i < dataArr.length(); i++) {

                                JSONObject dataObj = dataArr.getJSONObject(i);

                                ChoiceItem choiceItem = new ChoiceItem();
                                choiceItem.parseJson(dataObj);

                                moneyTransferReasons.add(choiceItem);
                            }

                            // Items keep the order of the data array. An empty array still posts
                            // the status, with an empty list.
                            EventBus.c().l(new SerializableNamedItems(status, moneyTransferReasons));

                        } else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                            if (retryCount < 2) {

                                // Retry with the same job once the token was refreshed
                                if (refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                    // The nested call posts the result. If a newer job was created
                                    // in the meantime, it returns early and nothing is posted.
                                    n();
                                } else {
                                    EventBus.c().l(new SerializableNamedItems(PaymasterConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.c().l(new SerializableNamedItems(PaymasterConstants.ERROR, null));
                            }

                        } else {
                            EventBus.c().l(new SerializableNamedItems(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception ex) {
                        // Malformed JSON, or a missing or non-array data field, ends here as
                        // ERROR.
                        ex.printStackTrace();
                        EventBus.c().l(new SerializableNamedItems(PaymasterConstants.ERROR, null));
                    }
                } else {
                    EventBus.c().l(new SerializableNamedItems(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.c().l(new SerializableNamedItems(PaymasterConstants.ERROR, null));
            }

        } catch (Exception ex) {
            // Failures while building or sending the request also post ERROR.
            EventBus.c().l(new SerializableNamedItems(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int
            runCount, int retryLimit) {
        return null;
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }
}
