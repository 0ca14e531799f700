/*
 * Requests a payment-gateway session from the server and posts the result on the default EventBus
 * as a CreatePaymentGatewaySessionEvent. The country code picks one of two endpoints. The request
 * is an empty JSON POST authorised with the stored access token. On success, the data field is
 * decoded with ValidationUtils.decode to give the session string. Failures post ERROR with a null
 * session, and the server's data text goes in the last field when it is non-empty.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.CreatePaymentGatewaySessionEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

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
    /**
     * Defaults to "", but the constructor overwrites it. A null argument therefore leaves it null,
     * the equalsIgnoreCase call in onRun throws, and the catch posts ERROR.
     */
    String countryCode = "";
    private int attempts;

    public MpgSessionRequest(String countryCode) {
        this.countryCode = countryCode;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // Only the newest instance of this class gets past this check. Older ones return without
        // sending or posting.
        if (requestId != requestCounter.get()) {
            return;
        }
        attempts++;
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = clientBuilder.build();
            String url;
            // For example, "55" or "" uses MPG_SESSION, and "1" or any other value uses
            // MPG_SESSION_COM.
            if (countryCode.equalsIgnoreCase("55") || countryCode.equalsIgnoreCase("")) {
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION;
            } else {
                url = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_SESSION_COM;
            }
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
            String accessToken = settings.getString(ACCESS_TOKEN, "");

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // OkHttp's post needs a body object, so an empty one with the JSON media type is sent
            // and the server receives no fields.
            RequestBody body = RequestBody.create(JSON, "");

            Request.Builder builder = new Request.Builder();
            builder.header(AUTHORIZATION, accessToken);

            builder.post(body);
            builder.url(url);

            Request request = builder.build();
            String jsonData = okHttpClient.newCall(request).execute().body().string();

            if (jsonData != null) {
                JSONObject jObjLogin = new JSONObject(jsonData);
                // A missing status makes getString throw, which ends in the catch's ERROR event.
                // The check ignores case, and the posted event always uses the SUCCESS constant,
                // not the received text.
                if (jObjLogin.getString("status").equalsIgnoreCase(SUCCESS)) {
                    if (jObjLogin.has("data")&&jObjLogin.getString("data")!=null){
                        // The decoded text becomes the session. The last two fields are empty
                        // strings, not null as in the error events.
                        String session = ValidationUtils.decode(jObjLogin.getString("data"));
                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(SUCCESS,session,"",""));
                    }else {
                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR,null, null,""));
                    }

                } else {
                    // On a non-success status, data must be present: if it is missing, getString
                    // throws and the catch posts a plain ERROR. Non-empty data text is passed as
                    // the event's fourth field.
                    String data = jObjLogin.getString("data");
                    if (!data.equalsIgnoreCase("")){
                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR,null, null, data));
                    } else {
                        EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR,null, null,""));
                    }
                }
            } else {
                EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR,null, null,""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Same shape as a failure without server text: ERROR, two nulls and an empty last
            // field.
            EventBus.getDefault().post(new CreatePaymentGatewaySessionEvent(ERROR,null, null, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }


    @Override
    protected void onCancel(int i, Throwable throwable) {

    }


}
