package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import c.a.a.a.q;
import i.a0;
import i.b0;
import i.v;
import i.x;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;

public class MpgSessionRequest extends BaseJob{
    private static final String TAG = MpgSessionRequest.class.getSimpleName();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();
    String countryCode = "";
    private int attempts;

    public MpgSessionRequest(String countryCode) {
        this.countryCode = countryCode;

    }

    @Override
    public void l() {

    }

    @Override
    public void n() {
        if (requestId != requestCounter.get()) {
            return;
        }
        attempts++;
        try {
            x.b_2 clientBuilder = new x.b_2();
            clientBuilder.b(60L, TimeUnit.SECONDS);
            clientBuilder.d(60L, TimeUnit.SECONDS);
            clientBuilder.c(60L, TimeUnit.SECONDS);
            x okHttpClient = clientBuilder.a();
            String url;
            // Country code 55 or an empty code uses MPG_SESSION; any other code uses
            // MPG_SESSION_COM. A null code throws here and ends in ERROR.
            if (countryCode.equalsIgnoreCase("55") || countryCode.equalsIgnoreCase("")) {
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION;
            } else {
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION_COM;
            }
            SharedPreferences settings = b().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
            String accessToken = settings.getString(ACCESS_TOKEN, "");

            v JSON = v.d("application/json; charset=utf-8");

            // An empty JSON-typed body is sent; the request needs no fields.
            b0 body = b0.d(JSON, "");

            a0.a_2 builder = new a0.a_2();
            builder.a(AUTHORIZATION, accessToken);

            builder.g(body);
            builder.j(url);

            a0 request = builder.b();
            String jsonData = okHttpClient.a(request).i().a().j();

            if (jsonData != null) {
                // There is no unavailable-service check here, so a non-JSON reply makes the parse
                // throw and ERROR is posted.
                JSONObject jObjLogin = new JSONObject(jsonData);
                if (jObjLogin.getString("status").equalsIgnoreCase(SUCCESS)) {
                    if (jObjLogin.has("data")&&jObjLogin.getString("data")!=null){
                        // On success the event carries the decoded form of data, never the raw
                        // value.
                        String session = ValidationUtils.decode(jObjLogin.getString("data"));
                        EventBus.c().l(new CreatePaymentGatewaySessionEvent(SUCCESS,session,"",""));
                    }else {
                        EventBus.c().l(new CreatePaymentGatewaySessionEvent(ERROR,null, null,""));
                    }

                } else {
                    // A failure reply without data throws here and reaches the catch. That gives
                    // the same event as empty data: ERROR with an empty fourth argument.
                    String data = jObjLogin.getString("data");
                    if (!data.equalsIgnoreCase("")){
                        EventBus.c().l(new CreatePaymentGatewaySessionEvent(ERROR,null, null, data));
                    } else {
                        EventBus.c().l(new CreatePaymentGatewaySessionEvent(ERROR,null, null,""));
                    }
                }
            } else {
                EventBus.c().l(new CreatePaymentGatewaySessionEvent(ERROR,null, null,""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.c().l(new CreatePaymentGatewaySessionEvent(ERROR,null, null, ""));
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
