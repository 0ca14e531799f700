package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import c.a.a.a.q;
import i.a0;
import i.b0;
import i.v;
import i.x;

/**
 * Signs out with the token passed to the constructor, not the stored one, and then wipes the
 * preferences file.
 */
public class SignOutRequest extends BaseJob {

    private static final String TAG = SignOutRequest.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private String accessToken;

    public SignOutRequest(String accessToken) {

        this.accessToken = accessToken;
    }

    @Override
    public void l() {

    }

    @Override
    public void n() {
        if (instanceId != instanceCounter.get())
            return; // skip stale request

        try {
            x client = null;

            x.b_2 okHttpClient = new x.b_2();
            okHttpClient.b(60, TimeUnit.SECONDS);
            okHttpClient.d(60, TimeUnit.SECONDS);
            okHttpClient.c(60, TimeUnit.SECONDS);
            client = okHttpClient.a();


            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_SIGNOUT;
            // Sends an empty body with a JSON media type.
            b0 body = b0.d(v.d("application/json; charset=utf-8"), "");
            SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            a0.a_2 builder = new a0.a_2();
            builder.a(PaymasterConstants.AUTHORIZATION, accessToken);
            builder.g(body);
            builder.j(url);

            a0 request = builder.b();
            String jsonResponse = client.a(request).i().a().j();

            JSONObject jsonObject = new JSONObject(jsonResponse);

            String status = jsonObject.getString("status");
            String data = jsonObject.getString("data");

            // Reached only if the call returns JSON with both "status" and "data"; any failure
            // before this leaves the stored tokens in place. clear() empties the whole file,
            // including keys beyond the two removed here, and commit() writes synchronously.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(PaymasterConstants.ACCESS_TOKEN);
            editor.remove(PaymasterConstants.REFRESH_TOKEN);
            editor.clear();
            editor.commit();

            if (status != null) {
                status.equalsIgnoreCase(PaymasterConstants.SUCCESS);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
