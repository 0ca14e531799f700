/*
 * Asks the payment backend to check 3-D Secure enrollment for one card session and reports the
 * answer on the default EventBus as a GatewayItemHolder. onRun picks one of two endpoints and one
 * of three redirect paths from the card brand and the bocFlow flag, then builds a GatewayMap
 * request. It serializes the request with a shared Gson instance and sends it by PUT with the
 * stored access token. A reply containing a 3DSecure key counts as SUCCESS and is forwarded whole;
 * anything else, including exceptions, becomes ERROR with no data. A static counter lets only the
 * most recently constructed instance run.
 */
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
 * EventBus.getDefault().post as a GatewayItemHolder: SUCCESS with the whole reply map, or ERROR with
 * null.
 */
public class ThreeDsCheckTask extends BaseJob {


    /**
     * Captured at construction and never changed; orderId is used both sanitized, as the
     * 3DSecureId value, and raw, in the redirect URL.
     */
    private String sessionId;
    private String orderAmount;
    private String orderCurrency;
    private String orderId;
    private String cardBrand;
    /**
     * Only matters when cardBrand is 55 or empty; other brands ignore it.
     */
    private boolean bocFlow;


    private static final String TAG = ThreeDsCheckTask.class.getSimpleName();
    /**
     * Each construction takes the next counter value, and only the instance holding the latest one
     * passes the check in onRun.
     */
    private final int taskId = taskCounter.incrementAndGet();
    private static final AtomicInteger taskCounter = new AtomicInteger(0);
    private int attempts;

    /**
     * bocFlow arrives as a boxed Boolean and is unboxed into a primitive, so passing null throws
     * NullPointerException here.
     */
    public ThreeDsCheckTask(String sessionId, String orderAmount,
                            String orderCurrency, String orderId, String cardBrand, Boolean bocFlow) {

        this.sessionId = sessionId;
        this.orderAmount = orderAmount;
        this.orderCurrency = orderCurrency;
        this.orderId = orderId;
        this.cardBrand = cardBrand;
        this.bocFlow = bocFlow;

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }


    @Override
    public void onRun() {
        if (taskId != taskCounter.get()) {
            return; // Immediately exit: task has been superseded
        }
        attempts++;
        try {

            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();


            String orderId = ValidationUtils.sanitize(this.orderId);

            String endpointUrl;
            // cardBrand 55 or the empty string selects MPG_BOC_3DS, and any other value selects
            // MPG_3DS_COM; a null cardBrand throws here and ends as ERROR.
            if(this.cardBrand.equalsIgnoreCase("55") || this.cardBrand.equalsIgnoreCase("")) {
                //BOC ENROLLED CARD
                endpointUrl = BASE_URL+MPG_BOC_3DS;

            }else {
                //ANY OTHER COMPANY
                endpointUrl = BASE_URL+MPG_3DS_COM;
            }

            String url = endpointUrl;

            okhttp3.MediaType mediaType       = okhttp3.MediaType.parse("application/json; charset=utf-8");

            String orderType;
            // The same brand test picks the redirect path: for 55 or empty, bocFlow true gives the
            // result path and false the result/pay path; other brands get the generic result path.
            if(this.cardBrand.equalsIgnoreCase("55") || this.cardBrand.equalsIgnoreCase("")) {
                if(this.bocFlow) {
                    orderType = "/mpg/boc/3ds/result?3DSecureId=";
                }else {
                    orderType = "/mpg/boc/3ds/result/pay?3DSecureId=";
                }
            }else {
                orderType = "/mpg/3ds/result?3DSecureId=";
            }

            // GatewayMap.set treats dotted keys as paths, so session.id is stored as id nested
            // under session.
            GatewayMap jsonRequest = new GatewayMap();
            jsonRequest.set("3DSecureId", orderId);
            jsonRequest.set("apiOperation", "CHECK_3DS_ENROLLMENT");
            jsonRequest.set("session.id", this.sessionId);
            jsonRequest.set("order.amount", this.orderAmount);
            jsonRequest.set("order.currency", this.orderCurrency);
            // Example: cardBrand 55, bocFlow false and orderId A1 give BASE_URL followed by
            // /mpg/boc/3ds/result/pay?3DSecureId=A1, built from the unsanitized orderId.
            jsonRequest.set("3DSecure.authenticationRedirect.responseUrl", BASE_URL+orderType+this.orderId);


            // The shared Gson writes the GatewayMap as JSON text for the UTF-8 JSON body.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, gson.toJson(jsonRequest));

            SharedPreferences sp = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""));
            requestBuilder.put(body);
            requestBuilder.url(url);

            // Blocks until the body is read; network failures and timeouts go to the catch below.
            String callResponse = client.newCall(requestBuilder.build()).execute().body().string();

            if (callResponse != null) {

                // GatewayMap parses the reply text; text that is not JSON throws and is reported
                // as ERROR by the catch.
                GatewayMap data = new GatewayMap(callResponse);
                // Only the presence of a 3DSecure key is tested, not its content, so the
                // subscriber must read the enrollment result from the map.
                if(data.containsKey("3DSecure")){

                    EventBus.getDefault().post(new GatewayItemHolder(SUCCESS, data));

                }else {

                    EventBus.getDefault().post(new GatewayItemHolder(ERROR, null));

                }


            } else {

                EventBus.getDefault().post(new GatewayItemHolder(ERROR, null));


            }

        } catch (Exception e) {

            // Every exception, including parse failures and a null cardBrand, ends as ERROR with
            // null data, and nothing is retried.
            EventBus.getDefault().post(new GatewayItemHolder(ERROR, null));



        }


    }


    /**
     * Returns no RetryConstraint; onRun reports its failures as events from its own catch block.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    /**
     * Created once when the class loads and shared by all instances; used only to serialize the
     * request body.
     */
    static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

}
