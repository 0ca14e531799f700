package com.zenvinix.mobile.podibusiness.api;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.MPG_3DS_COM;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.MPG_BOC_3DS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;

import android.content.Context;
import android.content.SharedPreferences;

import com.mastercard.gateway.android.sdk.GatewayMap;
import com.zenvinix.mobile.podibusiness.data.GatewayItemHolder;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends a CHECK_3DS_ENROLLMENT request for one card session. The reply goes to
 * EventBus.getDefault().l as a GatewayItemHolder: SUCCESS with the whole reply map, or ERROR with
 * null.
 */
public class ThreeDsCheckTask extends BaseJob {


    private String sessionId;
    private String orderAmount;
    private String orderCurrency;
    private String orderId;
    private String cardBrand;
    private boolean bocFlow;


    private static final String TAG = ThreeDsCheckTask.class.getSimpleName();
    private final int taskId = taskCounter.incrementAndGet();
    private static final AtomicInteger taskCounter = new AtomicInteger(0);
    private int attempts;

    public ThreeDsCheckTask(String sessionId, String orderAmount,
                            String orderCurrency, String orderId, String cardBrand, Boolean bocFlow) {

        this.sessionId = sessionId;
        this.orderAmount = orderAmount;
        this.orderCurrency = orderCurrency;
        this.orderId = orderId;
        this.cardBrand = cardBrand;
        // bocFlow is a Boolean, so a null argument throws on unboxing here, at construction.
        this.bocFlow = bocFlow;

    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {

    }


    @Override
    public void n() {
        // Only the most recently constructed ThreeDsCheckTask proceeds, and earlier ones return
        // without reporting.
        if (taskId != taskCounter.get()) {
            return; // Immediately exit: task has been superseded
        }
        attempts++;
        try {

            i.x.b_2 clientBuilder = new i.x.b_2();
            clientBuilder.b(60, TimeUnit.SECONDS);
            clientBuilder.d(60, TimeUnit.SECONDS);
            clientBuilder.c(60, TimeUnit.SECONDS);
            i.x client = clientBuilder.a();


            String orderId = ValidationUtils.sanitize(this.orderId);

            String endpointUrl;
            // The same brand test is repeated below to pick the result path, and the two must stay
            // in agreement. A null cardBrand throws here and ends as ERROR.
            if(this.cardBrand.equalsIgnoreCase("55") || this.cardBrand.equalsIgnoreCase("")) {
                //BOC ENROLLED CARD
                endpointUrl = BASE_URL+MPG_BOC_3DS;

            }else {
                //ANY OTHER COMPANY
                endpointUrl = BASE_URL+MPG_3DS_COM;
            }

            String url = endpointUrl;

            i.v mediaType       = i.v.d("application/json; charset=utf-8");

            String orderType;
            if(this.cardBrand.equalsIgnoreCase("55") || this.cardBrand.equalsIgnoreCase("")) {
                // bocFlow only matters for these brands. Any other brand always gets the plain
                // result path.
                if(this.bocFlow) {
                    orderType = "/mpg/boc/3ds/result?3DSecureId=";
                }else {
                    orderType = "/mpg/boc/3ds/result/pay?3DSecureId=";
                }
            }else {
                orderType = "/mpg/3ds/result?3DSecureId=";
            }

            GatewayMap jsonRequest = new GatewayMap();
            jsonRequest.f("3DSecureId", orderId);
            jsonRequest.f("apiOperation", "CHECK_3DS_ENROLLMENT");
            jsonRequest.f("session.id", this.sessionId);
            jsonRequest.f("order.amount", this.orderAmount);
            jsonRequest.f("order.currency", this.orderCurrency);
            // The redirect uses the raw orderId field, not the sanitized copy sent as 3DSecureId.
            // For orderId "A1" on another brand, it ends in "/mpg/3ds/result?3DSecureId=A1".
            jsonRequest.f("3DSecure.authenticationRedirect.responseUrl", BASE_URL+orderType+this.orderId);


            i.b0 body = i.b0.d(mediaType, gson.q(jsonRequest));

            SharedPreferences sp = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            i.a0.a_2 requestBuilder = new i.a0.a_2();
            requestBuilder.a(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""));
            requestBuilder.h(body);
            requestBuilder.j(url);

            String callResponse = client.a(requestBuilder.b()).i().a().j();

            if (callResponse != null) {

                GatewayMap data = new GatewayMap(callResponse);
                // Success depends only on a "3DSecure" key in the reply, and any other reply is
                // reported as ERROR. If building the map from the reply throws, the outer catch
                // also reports ERROR.
                if(data.containsKey("3DSecure")){

                    EventBus.getDefault().l(new GatewayItemHolder(SUCCESS, data));

                }else {

                    EventBus.getDefault().l(new GatewayItemHolder(ERROR, null));

                }


            } else {

                EventBus.getDefault().l(new GatewayItemHolder(ERROR, null));


            }

        } catch (Exception e) {

            EventBus.getDefault().l(new GatewayItemHolder(ERROR, null));



        }


    }


    @Override
    protected c.a.a.a.q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    static final c.b.c.f_2 gson = new c.b.c.g_2().b();

}
