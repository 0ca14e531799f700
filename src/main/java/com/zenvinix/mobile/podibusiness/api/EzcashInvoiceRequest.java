/*
 * Posts an amount to the ezcash invoice endpoint as a background job and forwards the raw reply
 * body, unparsed, to EventBus subscribers in a SerializableNameOnlyHolder. Failures become holders
 * that carry ERROR or a timeout-specific name instead of exceptions. As in the other requests,
 * only the most recently created instance runs. There is no token refresh here: whatever body
 * arrives is passed on unchanged for the subscriber to interpret.
 */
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

public class EzcashInvoiceRequest extends BaseJob {

    private static final String TAG = EzcashInvoiceRequest.class.getSimpleName();

    /**
     * Incremented by every constructor call, so it holds the id of the newest instance; onRun in
     * any older instance returns at once.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId = requestCounter.incrementAndGet();
    private int retryCount;

    private final String amount;

    /**
     * The argument is stored in amount and sent as the amount field of the request body.
     */
    public EzcashInvoiceRequest(String accountNo){
        this.amount = accountNo;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int softTries, int hardTries) {


        return null;
    }

    @Override
    protected void onCancel(int code, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // A newer instance exists, so this run ends without posting anything.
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
            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + "/ezcash/invoice"; //set url here
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObjectTemp = new JSONObject();
            jsonObjectTemp.put("amount", amount);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonObjectTemp.toString());

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            builder.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.post(body);
            builder.url(url);
            // The status code is not checked; any body that lacks the temporarily-unavailable
            // marker, error replies included, is posted as-is.
            String responseBodyString = client.newCall(builder.build()).execute().body().string();

            if(responseBodyString != null && !responseBodyString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){

                EventBus.getDefault().post(new SerializableNameOnlyHolder(responseBodyString));
            }else{

                EventBus.getDefault().post(new SerializableNameOnlyHolder(PaymasterConstants.ERROR));
            }

        } catch (SocketTimeoutException s){

            // This catch sits before the Exception one because Java rejects a subclass catch after
            // its superclass; it reports a timeout under its own name rather than as ERROR.
            s.printStackTrace();
            EventBus.getDefault().post(new SerializableNameOnlyHolder("mcash_account_validation_timeout"));
        } catch (Exception e){
            e.printStackTrace();
            EventBus.getDefault().post(new SerializableNameOnlyHolder(PaymasterConstants.ERROR));
        }
    }
}
