package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableNameOnlyHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

/**
 * Requests an ezcash invoice and posts either the raw response body or a status key as a
 * SerializableNameOnlyHolder.
 */
public class EzcashInvoiceRequest extends BaseJob {

    private static final String TAG = EzcashInvoiceRequest.class.getSimpleName();

    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId = requestCounter.incrementAndGet();
    private int retryCount;

    public EzcashInvoiceRequest(String accountNo){
    }

    @Override
    public void l() {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int softTries, int hardTries) {


        return null;
    }

    @Override
    protected void m(int code, Throwable throwable) {

    }

    @Override
    public void n() {

        // Only the most recently constructed instance runs. Older ones return without posting.
        if (requestId != requestCounter.get()) {
            return;
        }

        retryCount++;

        UUID uuid = UUID.randomUUID();
        String tranId = uuid.toString();
        tranId = tranId.substring(0,tranId.indexOf('-'));

        UUID uuid1 = UUID.randomUUID();
        String tranId2 = uuid1.toString();
        tranId2 = tranId2.substring(0,tranId2.indexOf('-'));

        try{
            i.x.b_2 b = new i.x.b_2()
                    .b(60, TimeUnit.SECONDS)
                    .d(60, TimeUnit.SECONDS)
                    .c(60, TimeUnit.SECONDS);
            i.x client = b.a();

            String url = PaymasterConstants.BASE_URL + "/ezcash/invoice"; //set url here
            i.v JSON = i.v.d("application/json; charset=utf-8");

            SharedPreferences preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObjectTemp = new JSONObject();
            jsonObjectTemp.put("amount", "10");
            i.b0 body = i.b0.d(JSON, jsonObjectTemp.toString());

            i.a0.a_2 builder = new i.a0.a_2();
            builder.a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.g(body);
            builder.j(url);
            String responseBodyString = client.a(builder.b()).i().a().j();

            if(responseBodyString != null && !responseBodyString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){

                // The whole body is posted unparsed. The listener has to tell it apart from the
                // ERROR and timeout keys posted below.
                EventBus.c().l(new SerializableNameOnlyHolder(responseBodyString));
            }else{

                EventBus.c().l(new SerializableNameOnlyHolder(PaymasterConstants.ERROR));
            }

        } catch (SocketTimeoutException s){

            // This catch must stay ahead of the general Exception one. A timeout posts its own key
            // instead of ERROR.
            s.printStackTrace();
            EventBus.c().l(new SerializableNameOnlyHolder("mcash_account_validation_timeout"));
        } catch (Exception e){
            e.printStackTrace();
            EventBus.c().l(new SerializableNameOnlyHolder(PaymasterConstants.ERROR));
        }
    }
}
