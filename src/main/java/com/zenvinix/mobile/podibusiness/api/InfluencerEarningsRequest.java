/*
 * Fetches the influencer earnings list with the stored access token and posts it on the default
 * EventBus as a NamedValueList of Friend entries. The class extends Job directly and supplies its
 * own Params, built by createQueue. Each array element becomes a Friend that holds only a phone
 * number and the points earned. Every failure path posts ERROR or TEMPORARILY_UNAVAILABLE with a
 * null list.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.NamedValueList;
import com.zenvinix.mobile.podibusiness.model.Friend;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.OkHttpClient;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class InfluencerEarningsRequest extends Job {
    private static final String TAG = InfluencerEarningsRequest.class.getSimpleName();
    /**
     * Class-wide counter. Only the instance whose id matches its current value will run.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    public InfluencerEarningsRequest(int friendId){
        // The queue settings come from a static helper, because super must be the first statement
        // and no instance code can run before it.
        super(createQueue());
    }

    private static Params createQueue() {
        // Priority 1. requireNetwork holds the job until a connection exists, and persist lets the
        // queue store the job so it survives an app restart.
        Params queue = new Params(1);
        queue.requireNetwork();
        queue.persist();
        return queue;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // A request built before a newer instance returns here without calling the server or
        // posting an event.
        if (requestId != requestCounter.get()) {
            return;
        }
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = clientBuilder.build();

            String urlNew = PaymasterConstants.BASE_URL + PaymasterConstants.INFLUENCER_EARNING_API;
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
            // If no token was saved, the empty string is sent as the Authorization header value.
            String accessToken = settings.getString(ACCESS_TOKEN, "");

            Request.Builder builder = new Request.Builder();
            builder.header(AUTHORIZATION, accessToken);
            builder.get();
            builder.url(urlNew);

            Request request = builder.build();
            String jsonData = okHttpClient.newCall(request).execute().body().string();

            if (jsonData != null) {
                if (!jsonData.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jObjLogin = new JSONObject(jsonData);
                        // getString throws when status is absent, so a response without a status
                        // reaches the inner catch and posts ERROR.
                        String status = jObjLogin.getString("status");
                        if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                            String data = jObjLogin.getString("data");
                            JSONArray jsonArray = jObjLogin.getJSONArray("data");

                            List<Friend> friends = new ArrayList<>();
                            // Each element must hold phoneNumber and pointsEarned. One bad element
                            // throws and discards the whole list, posting ERROR. An empty array
                            // posts an empty list with the success status.
                            for (int i=0; i<jsonArray.length(); i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String phoneNumber = jsonObject.getString("phoneNumber");
                                String amount = jsonObject.getString("pointsEarned");

                                // Only the phone number and points are filled in. The numeric
                                // field is 0 and the other two text fields are empty.
                                Friend friend = new Friend(0, "", phoneNumber, amount, "");
                                friends.add(friend);
                            }

                            // The status is forwarded as received, so its case may differ from the
                            // SUCCESS constant.
                            EventBus.getDefault().post(new NamedValueList(status, friends));
                        } else {
                            // error
                            EventBus.getDefault().post(new NamedValueList(ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedValueList(ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedValueList(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new NamedValueList(ERROR, null));
            }
        } catch (Exception e) {
            // Failures such as timeouts or a missing response body end here as ERROR. Unlike the
            // inner catch, this one prints no stack trace.
            EventBus.getDefault().post(new NamedValueList(ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
