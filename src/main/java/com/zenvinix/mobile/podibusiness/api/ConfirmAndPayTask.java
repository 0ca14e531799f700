/*
 * Sends a confirm-and-pay request and reports the outcome on the default EventBus as a
 * SerializableStringPair of a status key and data text. onRun builds an OkHttp client and posts a
 * JSON body made from the constructor's values, with the stored access token as the authorization
 * header. It then turns the reply, or any failure, into an event. A static counter shared by every
 * instance makes each task except the newest return early.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.zenvinix.mobile.podibusiness.data.SerializableStringPair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ConfirmAndPayTask extends BaseJob {

    private static final String TAG = ConfirmAndPayTask.class.getSimpleName();

    /**
     * Shared by all instances. The newest task has the highest id, and older tasks return from onRun()
     * without posting.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Fixed at construction and compared in onRun with the counter's current value, so a task
     * built later makes this one stale even if this one was queued first. For example, with tasks
     * given ids 1 and 2, the counter reads 2 when task 1 runs, and task 1 returns without any
     * request.
     */
    private final int requestId;

    private int retryCount;
    private final String cardId;
    private final String refNo;
    private final String authorizationToken;
    private final String userEnteredPassword;
    private final String paymentMethod;

    public ConfirmAndPayTask(
            final String cardId,
            final String refNo,
            final String authorizationToken,
            final String userEnteredPassword ,
            final String paymentMethod
            )
            {

        // incrementAndGet is atomic, so tasks built on different threads still get distinct ids,
        // and the first task ever built gets 1.
        requestId = requestCounter.incrementAndGet();
        this.cardId = cardId;
        this.refNo = refNo;
        this.authorizationToken = authorizationToken;
        this.userEnteredPassword = userEnteredPassword;
        this.paymentMethod = paymentMethod;


    }

            @Override
            public void onAdded() {
                // Do nothing
            }
            @Override
            protected void onCancel(int i, Throwable throwable) {
                // Do nothing
            }
            @Override
            protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable t, int r, int rm) {

                return null;
            }

            @Override
            public void onRun() {
                // Only the most recently created task runs
                if(requestId != requestCounter.get())
                    return;

                ++retryCount;

                try {
                    // A new client is built on every run, with 60-second connect, read and write
                    // limits. An expired limit surfaces as the SocketTimeoutException handled
                    // below.
                    okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
                    builder.connectTimeout(60, TimeUnit.SECONDS);
                    builder.readTimeout(60, TimeUnit.SECONDS);
                    builder.writeTimeout(60, TimeUnit.SECONDS);

                    okhttp3.OkHttpClient client = builder.build();

                    // Mode 0 is Context.MODE_PRIVATE. The same preference file supplies the access
                    // token for the header below, and a missing token gives an empty header value.
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);

                    String deviceId = prefs.getString(PaymasterConstants.DEVICE_ID, "");

                    okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
                    String url = PaymasterConstants.BASE_URL+PaymasterConstants.POST_CONFIRM_AND_PAY;
                    Log.d(TAG,"POST_CONFIRM_AND_PAY url: "+url);
                    Log.d(TAG,"POST_CONFIRM_AND_PAY cardId: "+cardId);
                    Log.d(TAG,"POST_CONFIRM_AND_PAY refNo: "+refNo);
                    Log.d(TAG,"POST_CONFIRM_AND_PAY authorizationToken: [redacted]");
                    Log.d(TAG,"POST_CONFIRM_AND_PAY userEnteredPassword: [redacted]");
                    Log.d(TAG,"POST_CONFIRM_AND_PAY paymentMethod: "+paymentMethod);

                    JSONObject object = new JSONObject();
                    object.put("cardId",  ValidationUtils.sanitize(cardId));
                    object.put("refNo", ValidationUtils.sanitize(refNo));
                    object.put("authorizationToken", ValidationUtils.sanitize(authorizationToken));
                    object.put("userEnteredPassword", ValidationUtils.sanitize(userEnteredPassword));
                    // org.json's put removes the key when the value is null, so a null
                    // paymentMethod leaves that key out of the body instead of sending JSON null.
                    object.put("paymentMethod",paymentMethod);

                    Log.d(TAG,"POST_CONFIRM_AND_PAY url2: "+url);
                    okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON,object.toString());
                    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                    requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
                    requestBuilder.post(body);
                    requestBuilder.url(url);


                    // execute blocks this job's thread until the whole reply is read. Any HTTP
                    // status is accepted, so the body of an error response goes through the same
                    // parsing as a success.
                    String jsonData = client.newCall(requestBuilder.build()).execute().body().string();
                    Log.d(TAG,"POST_CONFIRM_AND_PAY response: "+jsonData);

                    // A body that contains the TEMPORARILY_UNAVAILABLE marker anywhere, even
                    // inside a field value, skips parsing and is reported as a plain ERROR.
                    if(jsonData != null && !jsonData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                        // Parse failures are caught here, so a malformed body such as an HTML page
                        // becomes an ERROR event instead of reaching the outer handler.
                        try {
                            Log.d(TAG,"POST_CONFIRM_AND_PAY response1");
                            JSONObject data = new JSONObject(jsonData);

                            if(data.has("status")) {
                                Log.d(TAG,"POST_CONFIRM_AND_PAY response2");
                                String status = data.getString("status");
                                String jsonStr = "";

                                // data is optional. If it is absent or JSON null, jsonStr stays
                                // empty, so {"status":"OK","data":null} posts the pair ("OK", ""),
                                // and listeners must accept an empty second value.
                                if(data.has("data")&&!data.isNull("data")) {

                                    jsonStr = data.getString("data");

                                }

                                // The server's status is passed on unchanged, so the subscriber
                                // decides whether it means success or failure.
                                EventBus.getDefault().post(new SerializableStringPair(status,jsonStr));
                            } else {
                                Log.d(TAG,"POST_CONFIRM_AND_PAY response3");
                                EventBus.getDefault().post(new SerializableStringPair(PaymasterConstants.ERROR, ""));
                            }
                        } catch (Exception e) {
                            Log.d(TAG,"POST_CONFIRM_AND_PAY response4");
                            e.printStackTrace();
                            EventBus.getDefault().post(new SerializableStringPair(PaymasterConstants.ERROR, ""));
                        }
                    } else if (jsonData == null) {
                        Log.d(TAG,"POST_CONFIRM_AND_PAY response6");
                        EventBus.getDefault().post(new SerializableStringPair(PaymasterConstants.ERROR, ""));
                    } else {
                        Log.d(TAG,"POST_CONFIRM_AND_PAY response5");
                        EventBus.getDefault().post(new SerializableStringPair(PaymasterConstants.ERROR, ""));
                    }
                }catch(SocketTimeoutException e)
                {
                    Log.d(TAG,"POST_CONFIRM_AND_PAY response7");
                    e.printStackTrace();
                    EventBus.getDefault().post(new SerializableStringPair("mcash_account_validation_timeout", ""));

                }catch (Exception e) {
                    // Any other failure posts a generic ERROR, such as no network, an unknown host
                    // or a missing response body.
                    Log.d(TAG,"POST_CONFIRM_AND_PAY response8");
                    e.printStackTrace();
                    EventBus.getDefault().post(new SerializableStringPair(PaymasterConstants.ERROR, ""));

                }

            }
}
