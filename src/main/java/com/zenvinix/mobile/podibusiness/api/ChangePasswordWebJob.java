package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import c.a.a.a.i_2;
import c.a.a.a.o;
import c.a.a.a.q;

import com.zenvinix.mobile.podibusiness.data.FirstSecond;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends the current and new password. The reply goes to the default EventBus as a FirstSecond pair
 * of status and message.
 */
public class ChangePasswordWebJob extends i_2 {

    private static final String TAG = ChangePasswordWebJob.class.getSimpleName();

    private static final AtomicInteger nextJobId = new AtomicInteger(0);
    private final int jobId = nextJobId.incrementAndGet();

    private String currentPassword;
    private String newPassword;

    public ChangePasswordWebJob(String currentPassword, String newPassword) {
        super(createPolicy());

        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    private static o createPolicy() {
        o params = new o(1);
        params.i();
        params.h();
        return params;
    }

    @Override
    public void l() {
    }

    @Override
    protected void m(int failureCount, Throwable t) {

    }

    @Override
    public void n() {
        // Only the most recently created job of this type runs
        if (jobId != nextJobId.get()) {
            return;
        }

        try {

            i.x.b_2 b = new i.x.b_2();

            b.b(60, TimeUnit.SECONDS);
            b.d(60, TimeUnit.SECONDS);
            b.c(60, TimeUnit.SECONDS);

            i.x client = b.a();
            SharedPreferences preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueId = preferences.getString(PaymasterConstants.DEVICE_ID, "");
            String url_change_password_subuser = PaymasterConstants.BASE_URL +
                    PaymasterConstants.POST_MERCHANT_PARENT_CHANGE_PASSWORD;

            i.v mediaType = i.v.d("application/json; charset=utf-8");
            // Built with JSONObject, so quotes or backslashes in either password are escaped in
            // the body.
            JSONObject object = new JSONObject();
            object.put("currentPassword", currentPassword);
            object.put("newPassword", newPassword);
            i.b0 body = i.b0.d(mediaType, object.toString());

            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD url: " + url_change_password_subuser);
            i.a0.a_2 request = new i.a0.a_2();
            request.a(PaymasterConstants.AUTHORIZATION,
                    preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.j(url_change_password_subuser);
            request.g(body);

            // No token refresh or rerun happens in this job. An expired token surfaces as whatever
            // status the reply carries, or as FAILED if it has none.
            String response = client.a(request.b()).i().a().j();
            Log.d(TAG, "POST_MERCHANT_SUB_USER_CHANGE_PASSWORD response: " + response);

            // An unavailable-service marker anywhere in the raw body is reported as such, without
            // parsing.
            if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().l(new FirstSecond(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {

                JSONObject jsonObject = new JSONObject(response);
                // Any reply with a status key is forwarded with that status unchanged, success or
                // not. "data" must also be present, or the reply ends as FAILED.
                if (response != null && jsonObject.has(PaymasterConstants.STATUS)) {
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("data");

                    EventBus.getDefault().l(new FirstSecond(status, message));
                } else {
                    EventBus.getDefault().l(new FirstSecond(PaymasterConstants.FAILED, null));
                }
            }
        } catch (Exception ob) {
            // A body that is not JSON, a missing "data" key and a failed request all end here as
            // FAILED.
            ob.printStackTrace();
            EventBus.getDefault().l(new FirstSecond(PaymasterConstants.FAILED, null));
        }

    }

    @Override
    protected q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
