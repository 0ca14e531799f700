package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.NameOnlyHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RandomAmountChargeJob extends c.a.a.a.i_2 {

    private final static String TAG = RandomAmountChargeJob.class.getSimpleName();
    /**
     * Per-class counter, so jobs of other classes never supersede a RandomAmountChargeJob.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    private final int jobId;
    private String sessionId;
    private String threeDsId;
    private SharedPreferences preferences;


    public RandomAmountChargeJob(String sessionId, String tds3Id) {
        super(buildParams());
        // Bumping the counter makes any earlier instance that has not yet run return silently.
        jobId = counter.incrementAndGet();
        this.sessionId = sessionId;
        this.threeDsId = tds3Id;
    }




    private static c.a.a.a.o buildParams()  {

        c.a.a.a.o params = new  c.a.a.a.o(1);
        params.i();
        params.h();
        return params;
    }


    @Override
    public void l() {

    }

    @Override
    public void n() {
        // only the most recently created job runs
        if (jobId != counter.get()) {
            return;
        }
        try {
            i.x.b_2 builder = new i.x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.d(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);
            i.x client = builder.a();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_CHARGE_RANDOM;

            // Stored in a field but only read within this call.
            preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Without a stored device id, an empty string is encoded and sent.
            String deviceId = preferences.getString(PaymasterConstants.DEVICE_ID, "");

            i.v mediaType = i.v.d("application/json; charset=utf-8");

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("deviceId", ValidationUtils.encode(deviceId));
            jsonObject.put("sessionId", ValidationUtils.encode(sessionId));
            // The key is sent spelled "threeD3sId", and renaming the Java field does not change
            // it.
            jsonObject.put("threeD3sId", ValidationUtils.encode(threeDsId));

            i.b0 body = i.b0.d(mediaType, jsonObject.toString());
            i.a0.a_2 request = new i.a0.a_2()
                    .a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .h(body)
                    .j(url);
            String stringResponse = client
                    .a(request.b())
                    .i().a().j();

            // Logged only after the full response body has been read.
            Log.d(TAG, "RandomAmountChargeWebJob request sent");

            if (stringResponse != null) {
                // A body containing the marker is passed on as TEMPORARILY_UNAVAILABLE, while a
                // null body becomes ERROR instead.
                if (stringResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE))
                    EventBus.c().l(new NameOnlyHolder(PaymasterConstants.TEMPORARILY_UNAVAILABLE, ""));
                else{
                    try {
                        JSONObject object = new JSONObject(stringResponse);
                        if (object.has("status")) {
                            String status = object.getString("status");
                            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                               // getString throws when "data" is absent, so a success without data
                               // ends as ERROR in the catch below.
                               String randomCode = object.getString("data");
                                EventBus.c().l(new NameOnlyHolder(status, randomCode));
                            }else {
                                // Non-success statuses are forwarded as given, with an empty
                                // second value.
                                EventBus.c().l(new NameOnlyHolder(status, ""));
                            }
                        }else{
                            EventBus.c().l(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        EventBus.c().l(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
                    }
                }
            }else{
                EventBus.c().l(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
            }
        }catch (Exception e){
            // Every run past the jobId check posts exactly one NameOnlyHolder.
            EventBus.c().l(new NameOnlyHolder(PaymasterConstants.ERROR, ""));
        }
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
