/*
 * Sends a reminder request for a set of users to the friend-remind endpoint from a background job
 * and reports the outcome on the default EventBus as an IdName carrying a status string. Each
 * instance takes an id from a class-wide counter, and onRun only does work for the most recently
 * constructed instance. The request carries the stored access token. When the server answers with
 * the invalid-token error, the job calls refreshToken and, if that reports success, runs onRun
 * once more. Once past the latest-job check, every outcome, including exceptions, ends in a posted
 * event rather than a thrown error.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.IdName;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class FriendRemindJob extends BaseJob{

    private static final String TAG = FriendRemindJob.class.getSimpleName();
    /**
     * Shared by all instances; each construction bumps it, so only the newest job's jobId matches
     * the current value and older queued jobs skip their request.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    /**
     * Counts onRun calls on this instance and caps the token-refresh retry at one: the first run
     * sets 1, which allows a retry, and the recursive run sets 2, which does not.
     */
    private int attempts = 0;
    private String userIds;


    /**
     * u is placed verbatim after "userIds": in the body, so it must already be JSON text; for
     * example ["a","b"] gives {"userIds":["a","b"]}.
     */
    public FriendRemindJob(String u){
        this.userIds = u;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // if this is not the latest job, then return
        if (jobId != jobCounter.get()) {
            return;
        }
        attempts = attempts + 1;
        try {
            OkHttpClient client = null;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            client = builder.build();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.FRIEND_REMIND;

            Context context = this.getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, context.MODE_PRIVATE);
            RequestBody userIdsJson = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"userIds\":" + userIds + "}");
            Request.Builder request = new Request.Builder();
            // The token is read from shared preferences on each run; if none is stored, the header
            // value is empty.
            request.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.post(userIdsJson);
            request.url(url);
            Request jsonRequest = request.build();

            String response = client.newCall(jsonRequest).execute().body().string();
            if(response != null) {
                // A body containing the temporarily-unavailable marker is reported as ERROR here;
                // only a null body yields the TEMPORARILY_UNAVAILABLE status.
                if (!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("status")) {
                            String status = json.getString("status");
                            // Any status value is forwarded as-is, whether it signals success or
                            // not.
                            EventBus.getDefault().post(new IdName(status));
                        } else if (json.has("error") && json.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                            if (attempts < 2) {
                                // refresh the access token and run again
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    // The rerun checks jobId again, so if a newer job was created
                                    // in the meantime it returns without posting any event.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new IdName(PaymasterConstants.INVALID_TOKEN));
                                }
                            } else {
                                EventBus.getDefault().post(new IdName(PaymasterConstants.INVALID_TOKEN));
                            }
                        } else {
                            EventBus.getDefault().post(new IdName(PaymasterConstants.ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new IdName(PaymasterConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new IdName(PaymasterConstants.ERROR));
                }
            } else {
                EventBus.getDefault().post(new IdName(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e){
            // Also catches network, timeout and body-read failures, so nothing propagates out of
            // onRun to the queue.
            EventBus.getDefault().post(new IdName(PaymasterConstants.ERROR));
        }


    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
