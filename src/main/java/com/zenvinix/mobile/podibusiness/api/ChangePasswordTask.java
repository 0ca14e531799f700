package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.PairedStrings;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import c.a.a.a.q;
import i.a0;
import i.b0;
import i.v;
import i.x;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Posts the old and new password to the change-password endpoint and reports the outcome as a
 * PairedStrings event. Every path, including a thrown exception, posts exactly one event unless
 * the run is skipped as stale.
 */
public class ChangePasswordTask extends BaseJob {
    private static final String TAG = ChangePasswordTask.class.getSimpleName();

    /**
     * Shared only by instances of this class. Each construction takes the next id, so if tasks 1
     * and 2 are created, only task 2 passes the check in n().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    private final String oldPassword;
    private final String newPassword;

    /**
     * Counts runs of this instance, including the retry from inside n(). The first run makes it 1
     * and the retry makes it 2, so an invalid token is retried at most once.
     */
    private int retryCount;

    public ChangePasswordTask(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public void l() {

    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    public void n() {
        // Only the most recently created task does its work
        if (requestId != requestCounter.get()) {
            return;
        }
        retryCount++;
        try {
            PairedStrings resultObject;
            x.b_2 clientBuilder = new x.b_2();
            clientBuilder.b(60, TimeUnit.SECONDS);
            clientBuilder.d(60, TimeUnit.SECONDS);
            clientBuilder.c(60, TimeUnit.SECONDS);

            x client = clientBuilder.a();
            String postUrl = PaymasterConstants.BASE_URL + PaymasterConstants.POST_CHANGE_PASSWORD;
            v JSON = v.d("application/json; charset=utf-8");

            final SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String tokenId = sharedPreferences.getString(PaymasterConstants.PUSH_TOKEN_ID, "");

            String postBody = "{\"currentPassword\":\""+ ValidationUtils.encode(oldPassword)+"\",\"newPassword\":\""+ValidationUtils.encode(newPassword)+"\"}";
            String responseBody;
            b0 postResponse = b0.d(JSON, postBody);
            a0.a_2 requestBuilder = new a0.a_2();
            requestBuilder.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.g(postResponse);
            requestBuilder.j(postUrl);
            a0 postRequest = requestBuilder.b();
            responseBody = client.a(postRequest).i().a().j();
            // The marker is matched anywhere in the raw body, before any JSON parsing.
            if (!responseBody.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (responseBody != null && jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    // A body with "status" but no "data" throws here and ends up as
                    // PairedStrings(null, null).
                    String message = jsonObject.getString("data");
                    resultObject = new PairedStrings(status, message);
                    EventBus.c().l(resultObject);
                }else{
                    if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)){
                        if(retryCount < 2){
                            // Retry once the access token has been refreshed
                            if(refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                                // The retry runs on this same instance, so the staleness check
                                // applies again. If a newer task was created meanwhile, the retry
                                // returns without posting any event.
                                n();
                            }else{
                                EventBus.c().l(new PairedStrings(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        }else{
                            EventBus.c().l(new PairedStrings(PaymasterConstants.ERROR, null));
                        }
                    }else{
                        // Subscribers get the same (null, null) pair here as from the exception
                        // handler below.
                        EventBus.c().l(new PairedStrings(null, null));
                    }
                }
            }else{
                resultObject = new PairedStrings(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null);
                EventBus.c().l(resultObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PairedStrings resultObject = new PairedStrings(null, null);
            EventBus.c().l(resultObject);
        }
    }
}
