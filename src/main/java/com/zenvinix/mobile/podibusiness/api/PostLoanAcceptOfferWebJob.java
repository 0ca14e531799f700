/*
 * Sends an accept-offer request for one loan id as a JSON POST and turns the server's status into
 * a NameValue event holding a status name and a message. A static counter lets only the newest
 * created job run, so an older job that has not yet run exits without posting. Socket timeouts are
 * posted under their own name, apart from other errors, so a listener can tell them apart.
 * Exceptions are caught and posted as events rather than thrown.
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

import com.birbit.android.jobqueue.RetryConstraint;

import com.zenvinix.mobile.podibusiness.data.NameValue;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostLoanAcceptOfferWebJob extends BaseJob {
    private static final String TAG = PostLoanAcceptOfferWebJob.class.getSimpleName();

    /**
     * Shared by all accept-offer jobs; the newest job's id is the value it holds.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    private final int loanId;
    private int attempts;

    public PostLoanAcceptOfferWebJob(int loanId) {

        this.requestId = requestCounter.incrementAndGet();
        this.loanId = loanId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // Only the most recently created job runs
        if (requestId != requestCounter.get()) {
            return;
        }


        attempts++;

        try {
            String rand = UUID.randomUUID().toString();
            rand = rand.substring(0, rand.indexOf('-'));

            String rand2 = UUID.randomUUID().toString();
            rand2 = rand2.substring(0, rand2.indexOf('-'));


            OkHttpClient.Builder b = new OkHttpClient.Builder();
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);
            OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_ACCEPT_LOAN_OFFER;

            // The body is sent as UTF-8 JSON.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE); // 0 - for private mode

            JSONObject loanDetails = new JSONObject();
            // The id is sent as a JSON string, e.g. 42 becomes {"loanId":"42"}.
            loanDetails.put("loanId", "" + loanId);

            RequestBody requestBody = RequestBody.create(JSON, loanDetails.toString());

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(requestBody);
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            Response response = client.newCall(request).execute();
            String result = response.body().string();

            if(result != null) {
                // An unavailable reply is posted as ERROR with an empty message, unlike
                // FetchMoneyTransfersJob, which uses the marker itself as the title.
                if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new NameValue(PaymasterConstants.ERROR, ""));
                    return;
                }

                // A body that is not JSON throws here and ends in the general catch as ERROR.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    // Only SUCCESS, ERROR, FAILURE and INSUFFICIENT_FUNDS statuses post an event
                    // here; any other status value leaves listeners without one.
                    if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        // The match is case-insensitive but the event carries the server's own
                        // spelling, so listeners should compare it to SUCCESS ignoring case.
                        EventBus.getDefault().post(new NameValue(status, ""));
                    } else if (status.equalsIgnoreCase(PaymasterConstants.ERROR)) {

                        // An ERROR reply carries the server's explanation in data.message, which
                        // becomes the event value; a missing message key throws and ends in the
                        // general catch as ERROR with an empty message.
                        if(jsonObject.getJSONObject("data") != null && jsonObject.get("data") instanceof JSONObject) {
                            JSONObject loanMap = jsonObject.getJSONObject("data");
                            String message = loanMap.getString("message");

                            EventBus.getDefault().post(new NameValue(status, message));
                        } else {
                            EventBus.getDefault().post(new NameValue(PaymasterConstants.FAILURE, ""));
                        }
                    } else if (status.equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                        // FAILURE and INSUFFICIENT_FUNDS are posted with the constant's spelling
                        // and an empty message.
                        EventBus.getDefault().post(new NameValue(PaymasterConstants.FAILURE, ""));
                    } else if (status.equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new NameValue(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                    }
                } else {
                    if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                        EventBus.getDefault().post(new NameValue(PaymasterConstants.FAILURE, ""));
                    } else if (jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new NameValue(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                    } else {
                        EventBus.getDefault().post(new NameValue(PaymasterConstants.ERROR, ""));
                    }
                }
            } else {
                EventBus.getDefault().post(new NameValue(PaymasterConstants.ERROR, ""));
            }

        } catch (SocketTimeoutException socketEx) {
            socketEx.printStackTrace();
            // Timeouts from the 60-second limits get this distinct name; this catch must precede
            // the general one because SocketTimeoutException is itself an Exception.
            EventBus.getDefault().post(new NameValue("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new NameValue(PaymasterConstants.ERROR, ""));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
