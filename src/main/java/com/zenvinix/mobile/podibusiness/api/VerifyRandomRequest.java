/*
 * Sends the device id and a random amount as a JSON PUT and reports the reply on the default
 * EventBus as a SerializableFirstSecondPair. It extends the job queue's Job directly, with
 * priority-1 Params that require network and persistence, set up through the static prepare()
 * during construction. A counter shared by all instances lets only the newest instance run. No
 * token refresh or retry is attempted, and any status the server returns is passed on together
 * with its data text.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableFirstSecondPair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

public class VerifyRandomRequest extends com.birbit.android.jobqueue.Job {

    private static final String TAG = VerifyRandomRequest.class.getSimpleName();

    /**
     * Ticket taken from requestCounter after super(...) returns and compared with the counter's
     * current value in onRun().
     */
    private final int requestId;

    /**
     * Shared by all instances. Only the most recently created request gets past the check in onRun().
     */
    private final static AtomicInteger requestCounter = new AtomicInteger(0);

    public VerifyRandomRequest(String randomAmount) {
        // super(...) must be the first statement, so the Params are prepared in a static call and
        // the id is taken only afterwards.
        super(prepare(new com.birbit.android.jobqueue.Params(1)));

        this.requestId = requestCounter.incrementAndGet();

        this.randomAmount = randomAmount;
    }

    /**
     * Stored as given and sent unchanged as the randomAmount field.
     */
    private String randomAmount;
    /**
     * Filled on each run from the application context, and null until onRun() reaches that
     * assignment.
     */
    private SharedPreferences preferences;

    /**
     * This is static because it runs inside the super(...) argument, where instance methods cannot
     * be called yet. It calls requireNetwork() then persist() on the given object and returns that same instance.
     */
    private static com.birbit.android.jobqueue.Params prepare(com.birbit.android.jobqueue.Params myBackoff) {
        myBackoff.requireNetwork();
        myBackoff.persist();
        return myBackoff;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int failedAttempts, Throwable throwable) {

    }

    @Override
    public void onRun() {


        // There is no rerun path here, so the check runs once per onRun() call.
        if (requestId != requestCounter.get()) {

            // stop execution as the request with the higher id has started
            return;
        }

        try {

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            b.connectTimeout(60L, TimeUnit.SECONDS);
            b.readTimeout(60L, TimeUnit.SECONDS);
            b.writeTimeout(60L, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_VERIFY_RANDOM;

            // The same preferences file supplies both the device id and the access token used
            // below.
            preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = preferences.getString(PaymasterConstants.DEVICE_ID, "");


            okhttp3.MediaType mediaType;

            mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

            okhttp3.RequestBody body;

            JSONObject json = new JSONObject();

            // deviceId passes through ValidationUtils.encode, while randomAmount is put in the
            // body as given.
            json.put("deviceId", ValidationUtils.encode(deviceId));

            json.put("randomAmount", randomAmount);

            body = okhttp3.RequestBody.create(mediaType, json.toString());

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

            builder.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            // This request uses PUT, while the other requests here use GET or POST.
            builder.put(body);
            builder.url(url);

            final String res = client.newCall(builder.build()).execute().body().string();

            if (res != null) {
                // A marker anywhere in the body is passed on as TEMPORARILY_UNAVAILABLE with an
                // empty second value.
                if (res.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().post(new SerializableFirstSecondPair(PaymasterConstants.TEMPORARILY_UNAVAILABLE, ""));

                } else {

                    try {

                        JSONObject responseObject = new JSONObject(res);

                        if (responseObject.has("status")) {

                            String status = responseObject.getString("status");

                            // Both branches post the status with the data text, so non-success
                            // replies also reach the receiver with the server's data. A missing
                            // data key throws into the catch and posts ERROR instead.
                            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                String data = responseObject.getString("data");

                                EventBus.getDefault().post(new SerializableFirstSecondPair(status, data));

                            } else {

                                String data = responseObject.getString("data");

                                EventBus.getDefault().post(new SerializableFirstSecondPair(status, data));

                            }

                        } else {

                            // A reply without a status key maps to ERROR.
                            EventBus.getDefault().post(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        EventBus.getDefault().post(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));
                    }
                }
            } else {

                // A null body string also maps to ERROR.
                EventBus.getDefault().post(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));
            }

        } catch (Exception e) {

            // Network failures post ERROR without printing the stack trace, unlike the inner
            // catch.
            EventBus.getDefault().post(new SerializableFirstSecondPair(PaymasterConstants.ERROR, ""));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int failedAttempts, int maxRetryAttempts) {

        return null;
    }
}
