/*
 * Sets a card as the default through an authorised PUT to the card default status endpoint, with
 * the card id in the query string and an empty JSON body, and reports the outcome on the default
 * EventBus as a TagName. onRun() skips every instance except the newest one created and sends the
 * call with the stored access token. It then maps the reply to one of four events: the temporarily
 * unavailable marker, the server's status with its data text, an invalid token, or a TagName with
 * both fields null. An invalid token triggers refreshToken() from BaseJob and at most one nested
 * onRun(), bounded by retryCount.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.TagName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class CardDefaultStatusRequest extends BaseJob {

    private static final String TAG = CardDefaultStatusRequest.class.getSimpleName();
    /**
     * Shared by all instances in the process, and each constructor takes the next value, so the
     * counter holds the id of the newest request.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    private final Long cardId;
    /**
     * Counts runs of onRun() on this instance, including the nested run after a token refresh.
     */
    private int retryCount;

    public CardDefaultStatusRequest(Long cardId) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.cardId = cardId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created request is run
        if (instanceId != instanceCounter.get()) {
            return;
        }
        // Raised before the call so the nested run sees 2. The first run counts 1, then the token
        // is refreshed and the nested run counts 2, and a second invalid token then posts ERROR
        // instead of running again.
        retryCount++;
        try {
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            String apiPostURL = PaymasterConstants.BASE_URL + PaymasterConstants.CARD_DEFAULT_STATUS_UPDATE_API + "?id=" + cardId;
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String token = sharedPreferences.getString(PaymasterConstants.PUSH_TOKEN_ID, "");
            String jsonReq = "";
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonReq);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(apiPostURL)
                    .build();

            // execute() blocks this job thread until the reply arrives, and a network failure or a
            // reply that is not JSON falls to the outer catch.
            String response = client.newCall(request).execute().body().string();
            if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new TagName(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                JSONObject object = new JSONObject(response);
                if (response != null && object.has("status")) {
                    String status = object.getString("status");
                    String message = object.getString("data");
                    EventBus.getDefault().post(new TagName(status, message));
                } else {
                    if (object.has("error") && object.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // Refresh the token and run again, at most once
                        if (retryCount < 2) {
                            if (this.refreshToken() != null &&
                                    refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                // The nested run repeats the newest-instance check, so it returns
                                // without posting any event if another request was created in the
                                // meantime.
                                onRun();
                            } else {
                                EventBus.getDefault().post(new TagName(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new TagName(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        // A reply with neither a status nor an invalid-token error posts a TagName
                        // with both fields null, the same event a thrown exception produces.
                        EventBus.getDefault().post(new TagName(null, null));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new TagName(null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
