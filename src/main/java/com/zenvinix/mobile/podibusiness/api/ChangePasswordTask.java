/*
 * Sends a change-password request as a background job and reports the outcome as a PairedStrings
 * event on the default EventBus. Only the newest ChangePasswordTask created does any work when
 * run. onRun() builds an OkHttp client, puts the stored access token in the Authorization header
 * and posts both passwords as JSON. It then sorts the reply into one of several event shapes. An
 * invalid-token reply can make onRun() call itself once more, but only after refreshToken()
 * returns a result whose value is SUCCESS.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.PairedStrings;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ChangePasswordTask extends BaseJob {
    private static final String TAG = ChangePasswordTask.class.getSimpleName();

    /**
     * Shared only by instances of this class. Each construction takes the next id, so if tasks 1
     * and 2 are created, only task 2 passes the check in onRun().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    private final String oldPassword;
    private final String newPassword;

    /**
     * Counts runs of this instance, including the retry from inside onRun(). The first run makes it 1
     * and the retry makes it 2, so an invalid token is retried at most once.
     */
    private int retryCount;

    /**
     * No checks are made here. The raw strings are kept and are encoded only when onRun() builds
     * the request body.
     */
    public ChangePasswordTask(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // Returning null hands the retry choice back to the job queue library. onRun() catches
        // Exception itself, so ordinary request and parse failures are reported as events and
        // never reach this method.
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created task does its work
        if (requestId != requestCounter.get()) {
            return;
        }
        // This is incremented before the request is sent. A recursive call from the invalid-token
        // branch therefore sees 2 and cannot recurse again.
        retryCount++;
        try {
            PairedStrings resultObject;
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Each run builds a fresh client with 60-second connect, read and write timeouts. No
            // client is shared between runs or tasks.
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = clientBuilder.build();
            String postUrl = PaymasterConstants.BASE_URL + PaymasterConstants.POST_CHANGE_PASSWORD;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String tokenId = sharedPreferences.getString(PaymasterConstants.PUSH_TOKEN_ID, "");

            // Both passwords pass through ValidationUtils.encode before they go into the JSON
            // text. The server receives the encoded forms under currentPassword and newPassword.
            String postBody = "{\"currentPassword\":\""+ ValidationUtils.encode(oldPassword)+"\",\"newPassword\":\""+ValidationUtils.encode(newPassword)+"\"}";
            String responseBody;
            RequestBody postResponse = RequestBody.create(JSON, postBody);
            Request.Builder requestBuilder = new Request.Builder();
            // The stored access token is sent as it is, with an empty default when none is saved.
            // A token saved by refreshToken() is picked up here on the recursive run.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(postResponse);
            requestBuilder.url(postUrl);
            Request postRequest = requestBuilder.build();
            // execute() blocks this job thread until a reply arrives or a timeout throws. A failed
            // call or an unreadable body ends in the catch below, which posts PairedStrings(null,
            // null).
            responseBody = client.newCall(postRequest).execute().body().string();
            // A reply that contains the TEMPORARILY_UNAVAILABLE text anywhere is treated as an
            // outage without being parsed. Such bodies therefore need not be valid JSON.
            if (!responseBody.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(responseBody);
                // When a status field is present, the event carries it together with the data
                // field as text. getString throws if data is missing, which sends control to the
                // catch and posts (null, null).
                if (responseBody != null && jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("data");
                    resultObject = new PairedStrings(status, message);
                    EventBus.getDefault().post(resultObject);
                }else{
                    // Without a status, only an error field equal to INVALID_TOKEN (ignoring case)
                    // leads to the refresh path. Any other reply posts PairedStrings(null, null).
                    if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)){
                        if(retryCount < 2){
                            // Retry once the access token has been refreshed
                            if(refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                                // The recursive run checks requestId again, so it posts nothing if
                                // a newer task was created in the meantime. When it returns, this
                                // run ends too, so subscribers get at most one event from the
                                // pair.
                                onRun();
                            }else{
                                // A failed refresh posts INVALID_TOKEN with no message.
                                // Subscribers can tell this apart from the ERROR posted when the
                                // single retry is already spent.
                                EventBus.getDefault().post(new PairedStrings(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        }else{
                            // This is reached when the second run again gets INVALID_TOKEN,
                            // because retryCount is then 2.
                            EventBus.getDefault().post(new PairedStrings(PaymasterConstants.ERROR, null));
                        }
                    }else{
                        EventBus.getDefault().post(new PairedStrings(null, null));
                    }
                }
            }else{
                resultObject = new PairedStrings(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null);
                EventBus.getDefault().post(resultObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PairedStrings resultObject = new PairedStrings(null, null);
            EventBus.getDefault().post(resultObject);
        }
    }
}
