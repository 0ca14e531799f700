/*
 * Sends a loan offer rejection, made of a loan id and a reason id, to the server as a background
 * job. It reports the outcome through the default EventBus as a TextEntry event. onRun posts a
 * JSON body with the stored access token and turns the reply's status into SUCCESS, an ERROR
 * carrying the server's message, FAILURE or ERROR. A socket timeout gets its own event key. Only
 * the most recently created instance does any work.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.TextEntry;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

/**
 * Job to send reject loan offer request to
 * the server
 */

public class PostLoanRejectOfferWebJob extends BaseJob {


    private static final String TAG = PostLoanRejectOfferWebJob.class.getSimpleName();
    private final int loanId;
    private final int reasonId;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Set from instanceCounter in the constructor; a run proceeds only while no newer instance of
     * this job has been created.
     */
    private final int requestId;

    private int retryCount = 0;

    public PostLoanRejectOfferWebJob(int loanId, int reasonId) {
        this.requestId = instanceCounter.incrementAndGet();
        this.loanId = loanId;
        this.reasonId = reasonId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // If two rejections are created back to back, for example with counter values 4 and 5,
        // only job 5 sends; job 4 returns without posting an event.
        if (requestId != instanceCounter.get()) return;

        retryCount++;

        try{
            String tempMsgRef = UUID.randomUUID().toString();
            String msgId = tempMsgRef.substring(0, tempMsgRef.indexOf('-'));

            String tempMsgId2 = UUID.randomUUID().toString();
            String msgId2 = tempMsgId2.substring(0, tempMsgId2.indexOf('-'));

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.connectTimeout(60, TimeUnit.SECONDS);
            httpClient.readTimeout(60, TimeUnit.SECONDS);
            httpClient.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient okHttpClient = httpClient.build();

            StringBuilder sb = new StringBuilder().append(BASE_URL)
                    .append(POST_REJECT_LOAN_OFFER);

            // The body is declared as UTF-8 JSON to match the JSONObject text built below.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject obj = new JSONObject();

            // Both ids go out as JSON strings such as "12", not numbers, because each int is
            // concatenated with an empty string.
            obj.put("loanId", loanId + "");
            obj.put("reasonId", reasonId + "");

            RequestBody requestBody = RequestBody.create(JSON, obj.toString());
            okhttp3.Request.Builder rqbld = new okhttp3.Request.Builder();
            // The Authorization header carries the token stored in preferences as it stands.
            rqbld.header(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .post(requestBody)
                    .url(sb.toString());
            okhttp3.Request request = rqbld.build();
            Response response = okHttpClient.newCall(request).execute();

            String jsonData = response.body().string();
            // The unavailable marker is matched as a substring of the raw body, and such a reply
            // posts a plain ERROR.
            if (jsonData != null && !jsonData.contains(TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject parentObject = new JSONObject(jsonData);
                    // When a status key exists it decides the outcome; a non-success status other
                    // than ERROR becomes FAILURE with an empty message.
                    if (parentObject.has("status")) {
                        String message = parentObject.getString("status");
                        if (message.equalsIgnoreCase(SUCCESS)) {
                            EventBus.getDefault().post(new TextEntry(message, ""));
                        } else {
                            if (message.equalsIgnoreCase(ERROR)) {
                                // If data is missing or is not an object, getJSONObject throws and
                                // the inner catch posts ERROR; a data object without a message key
                                // also ends as ERROR.
                                if (parentObject.getJSONObject("data") != null && parentObject.get("data") instanceof JSONObject) {
                                    JSONObject dataObject = parentObject.getJSONObject("data");
                                    String errorMessage = dataObject.getString("message");
                                    EventBus.getDefault().post(new TextEntry(message, errorMessage));
                                } else {
                                    EventBus.getDefault().post(new TextEntry(FAILURE, ""));
                                }
                            } else {
                                EventBus.getDefault().post(new TextEntry(FAILURE, ""));
                            }
                        }
                    } else if (parentObject.getString("status").equalsIgnoreCase(FAILURE)) {
                        EventBus.getDefault().post(new TextEntry(FAILURE, ""));
                    } else if (parentObject.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new TextEntry(INSUFFICIENT_FUNDS, ""));
                    } else {
                        EventBus.getDefault().post(new TextEntry(ERROR, ""));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new TextEntry(ERROR, ""));
                }
            } else {
                EventBus.getDefault().post(new TextEntry(ERROR, ""));
            }
        }catch (SocketTimeoutException ex){
            ex.printStackTrace();
            EventBus.getDefault().post(new TextEntry("mcash_account_validation_timeout", ""));
        }catch (Exception ex){
            ex.printStackTrace();
            EventBus.getDefault().post(new TextEntry(ERROR, ""));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
