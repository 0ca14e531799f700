/*
 * Sends a GET request with a mobile number to the email-status endpoint and posts the result on
 * the default EventBus as a StringPairHolder. Only the newest instance runs, using the same
 * counter check as the other request jobs. The first field of the posted holder shows the outcome:
 * the received status on success, ERROR for an invalid token, TEMPORARILY_UNAVAILABLE, or null for
 * anything else, including exceptions.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.NameOnly;
import com.zenvinix.mobile.podibusiness.data.StringPairHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.OkHttpClient;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class EmailStatusRequest extends BaseJob {
    private static final String TAG = GetLeaderboardWebJob.class.getSimpleName();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Takes the next value of the class-wide counter, so the newest instance holds the highest id.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private int attempts;
    private String mobileNumber;
    public EmailStatusRequest(String mobileNumber) {
        this.mobileNumber=mobileNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // An instance built before a newer one returns here without calling the server or posting
        // anything.
        if (requestId != requestCounter.get()) {
            return;
        }
        attempts++;
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = clientBuilder.build();

            // URL-encode so that '+' is sent as %2B
            String encodedMobileNumber = URLEncoder.encode(ValidationUtils.encode(mobileNumber), "utf-8");

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_USER_EMAIL_STATUS;

            // The query string is appended directly, so the base URL plus path must not already
            // contain '?'. The number is first passed through ValidationUtils.encode and then
            // URL-encoded.
            url = url + "?mobileNumber="+encodedMobileNumber;

            SharedPreferences settings = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);

            // No Authorization header is set, so this call does not use the stored access token.
            Request.Builder builder = new Request.Builder();

            builder.get();
            builder.url(url);

            Request request = builder.build();
            String jsonData = okHttpClient.newCall(request).execute().body().string();

            // A body that lacks the marker and is not valid JSON makes the JSONObject constructor
            // throw, which ends in the (null, null) event from the catch.
            if (!jsonData.contains(TEMPORARILY_UNAVAILABLE)) {
                JSONObject jObjLogin = new JSONObject(jsonData);

                if (jObjLogin.has("status") && jObjLogin.getString("status").equalsIgnoreCase(SUCCESS)) {
                    String status = jObjLogin.getString("status");
                    // Data is read as text, so a nested object is passed on as its JSON text.
                    String data = jObjLogin.getString("data");
                    EventBus.getDefault().post(new StringPairHolder(status, data));
                } else if (jObjLogin.has("error") && jObjLogin.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                    EventBus.getDefault().post(new StringPairHolder(ERROR, null));
                } else {
                    EventBus.getDefault().post(new StringPairHolder(null, null));
                }
            } else {
                EventBus.getDefault().post(new StringPairHolder(TEMPORARILY_UNAVAILABLE, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions post both fields as null too.
            EventBus.getDefault().post(new StringPairHolder(null, null));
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
