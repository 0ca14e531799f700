/*
 * Runs as a persistent, network-requiring job that POSTs the amount, terms, full name and NIC as
 * JSON to the in-app loan agreement endpoint, with the stored access token as the Authorization
 * header, and reports the reply as a Caption on the default EventBus. Every constructor call bumps
 * a static counter, and onRun compares it with the number this instance took, so only the
 * latest-built request reaches the network. The reply is tested in order: an unavailable marker
 * anywhere in its text, a missing status, a success status carrying data, then any other status.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.Caption;
import com.zenvinix.mobile.podibusiness.data.SubItemList;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Fetches the loan agreement for the given amount and terms and posts the result as a Caption. It
 * posts nothing if a newer instance was created before onRun() runs.
 */
public class InAppLoanAgreementRequest extends com.birbit.android.jobqueue.Job {
    /**
     * The counter's value right after this instance's increment; e.g. the third request built in
     * the process holds 3.
     */
    private final int requestNumber;
    /**
     * Shared by the instances of this class only; the other request classes keep their own
     * counters, so building one of them never supersedes this one.
     */
    private static final AtomicInteger instanceCount;

    static {
        instanceCount = new AtomicInteger(0);
    }

    private String amount;
    private String terms;
    private String fullName;
    private String reference;
    private String nic;
    /**
     * Set inside onRun from the job's application context, and null before the first run.
     */
    private SharedPreferences preferences;

    private final static String TAG = "INAPPTERMS";

    public InAppLoanAgreementRequest(String amount,  String terms,
                                     String fullName, String reference, String nic) {
        // The Params come from a static helper because super() must be the first statement, so
        // nothing can be prepared in the constructor body beforehand.
        super(createRetryPolicy());
        // Numbering happens at construction, not when the job is enqueued, so even a request that
        // is built but never added makes older ones skip their run. E.g. two requests built back
        // to back get 1 and 2, and only 2 passes the check in onRun.
        this.requestNumber = instanceCount.incrementAndGet();

        this.amount = amount;
        this.terms = terms;
        this.fullName = fullName;
        this.reference = reference;
        this.nic = nic;
    }


    @Override
    public void onAdded() {

    }


    @Override
    protected void onCancel(int code, Throwable t) {
    }

    @Override
    public void onRun() {
        // only the most recently created request is executed
        if (this.requestNumber != instanceCount.get()) {
            return;
        }

        try {
            // A new client with 60-second connect, read and write limits is built on every run;
            // hitting a limit throws into the outer catch.
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout( 60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();

            // the encoded values are discarded; the body carries the raw values
            URLEncoder.encode(fullName, "utf-8");
            URLEncoder.encode(terms, "utf-8");
            URLEncoder.encode(nic, "utf-8");
            URLEncoder.encode(reference, "utf-8");

            URLEncoder.encode(amount, "utf-8");

            String url= PaymasterConstants.BASE_URL+ PaymasterConstants.GET_INAPP_LOAN_AGREEMENT;

            preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject obj = new JSONObject();
            obj.put("amount",amount);
            obj.put("terms",terms);
            obj.put("fullName",fullName);
            obj.put("nic",nic);
            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, obj.toString());
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // The token is sent exactly as stored, with an empty value when none has been saved.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(body);
            requestBuilder.url(url);

            okhttp3.Request request = requestBuilder.build();

            // execute() blocks this job's thread until the whole reply is read or a limit is hit.
            String resp = client.newCall(request).execute().body().string();



            if (resp == null) {
                EventBus.getDefault().post(new Caption(PaymasterConstants.ERROR, ""));
                return;
            }

            // The marker is searched for in the raw text before parsing, so it matches even inside
            // a JSON value or in a body that is not JSON.
            if(resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new Caption(PaymasterConstants.TEMPORARILY_UNAVAILABLE, ""));
                return;
            }

            try {
                JSONObject respMain = new JSONObject(resp);


                if (!respMain.has("status")) {
                    EventBus.getDefault().post(new Caption(PaymasterConstants.ERROR, ""));
                    return;
                }
                String status = respMain.getString("status");
                // Success is matched ignoring case, and the data value becomes the Caption's
                // second part; if data is absent, getString throws and the catch below posts ERROR
                // instead.
                if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                    String terms_location = respMain.getString("data");
                    EventBus.getDefault().post(new Caption(status, terms_location ));
                    return;
                }
                // Any other status is forwarded as received, e.g. a reply with status "failure"
                // posts Caption("failure", "").
                EventBus.getDefault().post(new Caption(status, ""));
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new Caption(PaymasterConstants.ERROR, ""));
            }
        } catch (Exception e) {
            // Exceptions outside the parsing block, including network failures, post an error
            // Caption.
            EventBus.getDefault().post(new Caption(PaymasterConstants.ERROR, ""));
        }
    }

    private static com.birbit.android.jobqueue.Params createRetryPolicy() {
        // Priority 1; requireNetwork holds the job until a connection is available, and persist
        // marks it to be stored so it survives an app restart.
        com.birbit.android.jobqueue.Params retryPolicy = new com.birbit.android.jobqueue.Params(1);
        retryPolicy.requireNetwork();
        retryPolicy.persist();
        return retryPolicy;
    }

    /**
     * onRun catches every Exception itself, so only throwables outside that, such as Errors, reach
     * this hook.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }


}
