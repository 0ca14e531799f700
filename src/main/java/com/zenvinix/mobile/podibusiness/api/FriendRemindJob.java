package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import c.a.a.a.q;
import i.a0;
import i.b0;
import i.v;
import i.x;

import com.zenvinix.mobile.podibusiness.data.IdName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * Sends a remind request for the given users and posts one IdName event carrying the outcome
 * status.
 */
public class FriendRemindJob extends BaseJob{

    private static final String TAG = FriendRemindJob.class.getSimpleName();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private int attempts = 0;
    /**
     * Inserted verbatim into the request body, so it must already be a valid JSON value.
     */
    private String userIds;


    public FriendRemindJob(String u){
        this.userIds = u;
    }

    @Override
    public void l() {

    }

    @Override
    public void n() {
        // if this is not the latest job, then return
        if (jobId != jobCounter.get()) {
            return;
        }
        attempts = attempts + 1;
        try {
            x client = null;
            x.b_2 builder = new x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.d(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);
            client = builder.a();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.FRIEND_REMIND;

            Context context = this.b();
            SharedPreferences preferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, context.MODE_PRIVATE);
            // For userIds "[3,7]" the body is {"userIds":[3,7]}.
            b0 userIdsJson = b0.d(v.d("application/json; charset=utf-8"), "{\"userIds\":" + userIds + "}");
            a0.a_2 request = new a0.a_2();
            request.a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.g(userIdsJson);
            request.j(url);
            a0 jsonRequest = request.b();

            String response = client.a(jsonRequest).i().a().j();
            if(response != null) {
                if (!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Any "status" key is posted as-is whatever its value, so subscribers must
                        // test it for success themselves. Only a body without "status" reaches the
                        // token check.
                        if (json.has("status")) {
                            String status = json.getString("status");
                            EventBus.c().l(new IdName(status));
                        } else if (json.has("error") && json.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                            // Only one refresh-and-retry per job. Unlike the other jobs, a second
                            // INVALID_TOKEN posts INVALID_TOKEN, not ERROR.
                            if (attempts < 2) {
                                // refresh the access token and run again
                                if (refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    n();
                                } else {
                                    EventBus.c().l(new IdName(PaymasterConstants.INVALID_TOKEN));
                                }
                            } else {
                                EventBus.c().l(new IdName(PaymasterConstants.INVALID_TOKEN));
                            }
                        } else {
                            EventBus.c().l(new IdName(PaymasterConstants.ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.c().l(new IdName(PaymasterConstants.ERROR));
                    }
                } else {
                    EventBus.c().l(new IdName(PaymasterConstants.ERROR));
                }
            } else {
                EventBus.c().l(new IdName(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e){
            // Failures while building or sending the request post ERROR and are not logged.
            EventBus.c().l(new IdName(PaymasterConstants.ERROR));
        }


    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {

    }

    @Override
    protected q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
