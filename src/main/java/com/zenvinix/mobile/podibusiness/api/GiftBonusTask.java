/*
 * Claims a gift bonus for a user by POSTing the user id with the stored access token. It turns the
 * server's reply into a SerializableNameHolder event on the default EventBus, whose first value is
 * the outcome key and whose second is always empty. A static counter lets only the newest instance
 * run, and older ones return without posting. SUCCESS, FAILURE and INSUFFICIENT_FUNDS statuses are
 * passed on. An ERROR status is refined by its data text into DAILY_GIFT_BONUS_NOT_AVAILABLE or
 * FAILURE. A socket timeout posts its own key, and other exceptions, an unavailable-service reply
 * or a null body text post ERROR.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableNameHolder;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

public class GiftBonusTask extends BaseJob {

    private static final String TAG = GiftBonusTask.class.getSimpleName();
    /**
     * Each constructor increments this, so only the task whose requestId still equals it may run.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int requestId;
    private final int userId;
    private int attempts;

    public GiftBonusTask(int userId) {
        this.requestId = instanceCounter.incrementAndGet();
        this.userId = userId;
    }

    /**
     * Exceptions inside onRun are caught there, so only Errors would reach this method.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int code, Throwable throwable) {

    }

    @Override
    public void onRun() {
        if (requestId != instanceCounter.get()) {
            // Abort if a newer request has superseded this one.
            return;
        }
        attempts++;
        try {
            String transactionId = UUID.randomUUID().toString();
            // Keeps only the first UUID group, the eight hex digits before the first hyphen, e.g.
            // "123e4567-e89b-..." gives "123e4567".
            transactionId = transactionId.substring(0, transactionId.indexOf('-'));
            String externalStoreId = UUID.randomUUID().toString();
            externalStoreId = externalStoreId.substring(0, externalStoreId.indexOf('-'));

            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();

            String httpUrl = BASE_URL + POST_ADMOB_GIFT_BONUS;
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            // The token comes from the app's private shared preferences; if none is stored, the
            // header is sent as an empty string.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            JSONObject jsonBody = new JSONObject();
            // The id is sent as a JSON string, so userId 42 goes out as {"id":"42"}.
            jsonBody.put("id", userId + "");
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonBody.toString());
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""));
            requestBuilder.post(body);
            requestBuilder.url(httpUrl);
            String jsonResponse = client.newCall(requestBuilder.build()).execute().body().string();
            // The null check and the unavailable-marker check both post ERROR, so subscribers
            // cannot tell these two cases apart.
            if (jsonResponse == null)
                EventBus.getDefault().post(new SerializableNameHolder(ERROR, ""));
            else if (jsonResponse.contains(TEMPORARILY_UNAVAILABLE))
                EventBus.getDefault().post(new SerializableNameHolder(ERROR, ""));
            else
            {
                JSONObject responseObject = new JSONObject(jsonResponse);
                // Status matching here ignores case, and a SUCCESS event carries the server's own
                // spelling.
                if (responseObject.has("status")) {
                    String status = responseObject.getString("status");
                    if (status.equalsIgnoreCase(SUCCESS))
                    {
                        EventBus.getDefault().post(new SerializableNameHolder(status, ""));
                        return;
                    }
                    // A status other than SUCCESS, ERROR, FAILURE or INSUFFICIENT_FUNDS returns here
                    // without posting any event, so subscribers get no reply for it.
                    if (!status.equalsIgnoreCase(ERROR))
                    {
                        if (status.equalsIgnoreCase(FAILURE)) {
                            EventBus.getDefault().post(new SerializableNameHolder(FAILURE, ""));
                        } else if (status.equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new SerializableNameHolder(INSUFFICIENT_FUNDS, ""));
                        }
                        return;
                    }
                    // data is read only for an ERROR status. A data string equal, ignoring case,
                    // to DAILY_GIFT_BONUS_NOT_AVAILABLE posts that key. Absent, JSON-null or
                    // non-string data is reported as FAILURE.
                    if (!responseObject.isNull("data") && responseObject.get("data") instanceof String) {
                        String data = responseObject.getString("data");
                        if (data.equalsIgnoreCase(DAILY_GIFT_BONUS_NOT_AVAILABLE)) {
                            EventBus.getDefault().post(new SerializableNameHolder(DAILY_GIFT_BONUS_NOT_AVAILABLE, ""));
                        } else{
                            EventBus.getDefault().post(new SerializableNameHolder(FAILURE, ""));
                        }
                    } else {
                        EventBus.getDefault().post(new SerializableNameHolder(FAILURE, ""));
                    }
                } else if (responseObject.getString("status").equalsIgnoreCase(FAILURE)) {
                    EventBus.getDefault().post(new SerializableNameHolder(FAILURE, ""));
                } else if (responseObject.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
                    EventBus.getDefault().post(new SerializableNameHolder(INSUFFICIENT_FUNDS, ""));
                } else if (responseObject.getString("status").equalsIgnoreCase(DAILY_GIFT_BONUS_NOT_AVAILABLE)) {
                    EventBus.getDefault().post(new SerializableNameHolder(DAILY_GIFT_BONUS_NOT_AVAILABLE, ""));
                } else {
                    EventBus.getDefault().post(new SerializableNameHolder(ERROR, ""));
                }
            }
            // Returns so that the fallback ERROR post at the end runs only after a general
            // exception.
            return;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // This catch must come before the general one, so that a connect or read timeout is
            // reported with its own key instead of ERROR.
            EventBus.getDefault().post(new SerializableNameHolder("mcash_account_validation_timeout", ""));
            return;
        } catch (Exception e) {
            // Any other failure, JSON parsing errors included, is logged and ends in the ERROR
            // event below.
            e.printStackTrace();
        }
        EventBus.getDefault().post(new SerializableNameHolder(ERROR, ""));
    }
}
