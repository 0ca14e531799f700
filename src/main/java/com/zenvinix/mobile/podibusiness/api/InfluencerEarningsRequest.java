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

import c.a.a.a.i_2;
import c.a.a.a.o;
import c.a.a.a.q;
import i.a0;
import i.x;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class InfluencerEarningsRequest extends i_2 {
    private static final String TAG = InfluencerEarningsRequest.class.getSimpleName();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    public InfluencerEarningsRequest(int friendId){
        super(createQueue());
    }

    private static o createQueue() {
        o queue = new o(1);
        queue.i();
        queue.h();
        return queue;
    }

    @Override
    public void l() {

    }

    @Override
    public void n() {
        // An instance that is no longer the most recently constructed one returns without posting,
        // so only the newest request yields a NamedValueList.
        if (requestId != requestCounter.get()) {
            return;
        }
        try {
            x.b_2 clientBuilder = new x.b_2();
            clientBuilder.b(60L, TimeUnit.SECONDS);
            clientBuilder.d(60L, TimeUnit.SECONDS);
            clientBuilder.c(60L, TimeUnit.SECONDS);
            x okHttpClient = clientBuilder.a();

            String urlNew = PaymasterConstants.BASE_URL + PaymasterConstants.INFLUENCER_EARNING_API;
            SharedPreferences settings = b().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
            String accessToken = settings.getString(ACCESS_TOKEN, "");

            a0.a_2 builder = new a0.a_2();
            builder.a(AUTHORIZATION, accessToken);
            builder.c();
            builder.j(urlNew);

            a0 request = builder.b();
            String jsonData = okHttpClient.a(request).i().a().j();

            if (jsonData != null) {
                if (!jsonData.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jObjLogin = new JSONObject(jsonData);
                        String status = jObjLogin.getString("status");
                        // The match ignores case and the status is posted as received. A reply of
                        // "Success" reaches subscribers as "Success", not as the SUCCESS constant.
                        if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                            String data = jObjLogin.getString("data");
                            // data must be an array; an object or a missing key throws, and ERROR
                            // is posted. An empty array posts the success status with an empty
                            // list.
                            JSONArray jsonArray = jObjLogin.getJSONArray("data");

                            List<Friend> friends = new ArrayList<>();
                            for (int i=0; i<jsonArray.length(); i++){
                                // Every entry needs phoneNumber and pointsEarned. One bad entry
                                // discards the whole list and ERROR is posted instead of a partial
                                // result.
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String phoneNumber = jsonObject.getString("phoneNumber");
                                String amount = jsonObject.getString("pointsEarned");

                                Friend friend = new Friend(0, "", phoneNumber, amount, "");
                                friends.add(friend);
                            }

                            EventBus.c().l(new NamedValueList(status, friends));
                        } else {
                            // error
                            EventBus.c().l(new NamedValueList(ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.c().l(new NamedValueList(ERROR, null));
                    }
                } else {
                    // Unlike the credit payment request, an unavailable reply is posted with its
                    // own status rather than ERROR.
                    EventBus.c().l(new NamedValueList(TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.c().l(new NamedValueList(ERROR, null));
            }
        } catch (Exception e) {
            // Failures at this level, such as a timeout, post ERROR without printing a stack
            // trace.
            EventBus.c().l(new NamedValueList(ERROR, null));
        }
    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }
}
