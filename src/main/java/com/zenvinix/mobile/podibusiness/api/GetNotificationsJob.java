package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import c.a.a.a.q;
import i.a0;
import i.x;

import com.zenvinix.mobile.podibusiness.data.NamedArray;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * Loads one page of notifications and posts a NamedArray with the raw "data" array. Non-token
 * failures and exceptions post NamedArray(null, null), so subscribers must accept a null status.
 */
public class GetNotificationsJob extends BaseJob{

    private static final String TAG = GetNotificationsJob.class.getSimpleName();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    private int attempts = 0;
    private int page;
    private String search;

    public GetNotificationsJob(int offset, String s){
        this.page = offset;
        this.search = s;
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
            // page and search are appended without URL encoding; a null search is sent as the text
            // "null".
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_NOTIFICATIONS_API + "?page=" + page + "&search=" + search;
            Context context = this.b();
            SharedPreferences preferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, context.MODE_PRIVATE);
            a0.a_2 request = new a0.a_2();
            request.a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.c();
            request.j(url);
            a0 jsonRequest = request.b();

            String response = client.a(jsonRequest).i().a().j();
            // A substring test on the raw body before parsing; any body holding this text is
            // reported as unavailable.
            if(!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject json = new JSONObject(response);
                if(json.has("status") && json.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    String status = json.getString("status");
                    // A success status without a usable "data" array posts ERROR rather than an
                    // empty result.
                    if (json.has("data") && !json.isNull("data") && json.getJSONArray("data") != null) {
                        JSONArray categories = json.getJSONArray("data");
                        EventBus.c().l(new NamedArray(status, categories));
                    } else {
                        EventBus.c().l(new NamedArray(PaymasterConstants.ERROR, null));
                    }

                } else if(json.has("error") && json.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)){
                    // Only one refresh-and-retry per job: attempts is 2 on the retry, and a second
                    // INVALID_TOKEN posts ERROR.
                    if(attempts < 2) {
                        // refresh the access token and run again
                        if(refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            n();
                        } else {
                            EventBus.c().l(new NamedArray(PaymasterConstants.INVALID_TOKEN, null));
                        }
                    } else{
                        EventBus.c().l(new NamedArray(PaymasterConstants.ERROR, null));
                    }
                } else {
                    EventBus.c().l(new NamedArray(null, null));
                }
            } else {
                EventBus.c().l(new NamedArray(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        } catch (Exception e){
            e.printStackTrace();
            EventBus.c().l(new NamedArray(null, null));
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
