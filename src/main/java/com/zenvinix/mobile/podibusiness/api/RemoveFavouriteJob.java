/*
 * Asks the server, through a JSON POST, to remove one saved favourite by its id, and reports the
 * result on the default EventBus as a ValueHolder. When the server answers with an INVALID_TOKEN
 * error, the job calls BaseJob.refreshToken. On success it calls onRun again on the same instance,
 * so the resend reads the freshly stored access token from preferences. The instance field
 * runCount caps this at one refresh-and-resend per job. As in the sibling jobs, only the most
 * recently built instance sends anything.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.ValueHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RemoveFavouriteJob extends BaseJob {

    private static final String TAG = RemoveFavouriteJob.class.getSimpleName();
    /**
     * This counter is shared by all instances and holds the id of the newest one built.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int jobId;
    /**
     * This counts calls to onRun on this instance, including the recursive resend after a token
     * refresh.
     */
    private int runCount;
    private final int favouriteId;

    public RemoveFavouriteJob(int favouriteId){

        jobId = jobCounter.incrementAndGet();
        this.favouriteId = favouriteId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {

        // The recursive resend passes this check too. If a newer instance was built during the
        // refresh, the resend returns with no event posted.
        if (jobId != jobCounter.get()) {
            return;
        }

        runCount++;

        OkHttpClient httpClient = null;

        try {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

            httpBuilder.connectTimeout(60, TimeUnit.SECONDS);
            httpBuilder.readTimeout(60, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(60, TimeUnit.SECONDS);
            httpClient = httpBuilder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_REMOVE_FAVOURITE_RELOAD;
            final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The id is written as a JSON string: favouriteId 42 gives {"id":"42"}.
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, "{\"id\":\"" + favouriteId + "\"}");

            Request.Builder authRequestBuilder = new Request.Builder();
            authRequestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            authRequestBuilder.post(requestBody);
            authRequestBuilder.url(url);

            Response remoteResponse = httpClient.newCall(authRequestBuilder.build()).execute();
            String response = remoteResponse.body().string();

            if (response == null) {

                ValueHolder eventBusError = new ValueHolder(PaymasterConstants.ERROR);
                EventBus.getDefault().post(eventBusError);

            } else if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                // The marker is passed through as TEMPORARILY_UNAVAILABLE, not folded into ERROR.
                ValueHolder eventBusError = new ValueHolder(PaymasterConstants.TEMPORARILY_UNAVAILABLE);
                EventBus.getDefault().post(eventBusError);

            } else {

                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // A case-insensitive SUCCESS is forwarded using the server's own spelling.
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        ValueHolder eventBusSuccess = new ValueHolder(jsonResponse.getString("status"));
                        EventBus.getDefault().post(eventBusSuccess);
                    } else if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                        // Trace: the first run has runCount 1, so an invalid token leads to a
                        // refresh and a resend. The resend raises runCount to 2, so a second
                        // invalid token falls through to ERROR instead of refreshing again.
                        if (runCount < 2) {

                            // Only a refresh result of SUCCESS leads to the resend. ERROR or
                            // TEMPORARILY_UNAVAILABLE from the refresh reports INVALID_TOKEN.
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                // The resend posts its own event. This branch posts none, so one
                                // event reaches subscribers per resend.
                                onRun();

                            } else {
                                ValueHolder eventBusError = new ValueHolder(PaymasterConstants.INVALID_TOKEN);
                                EventBus.getDefault().post(eventBusError);
                            }

                        } else {
                            ValueHolder eventBusError = new ValueHolder(PaymasterConstants.ERROR);
                            EventBus.getDefault().post(eventBusError);
                        }
                    } else {

                        ValueHolder eventBusError = new ValueHolder(PaymasterConstants.ERROR);
                        EventBus.getDefault().post(eventBusError);
                    }
                } catch (Exception ex) {

                    ex.printStackTrace();

                    ValueHolder eventBusError = new ValueHolder(PaymasterConstants.ERROR);
                    EventBus.getDefault().post(eventBusError);
                }
            }

        } catch (Exception ex){

            ex.printStackTrace();

            // Network failures post a null value, which sets them apart from the ERROR used for
            // bad replies.
            ValueHolder eventBusError = new ValueHolder(null);
            EventBus.getDefault().post(eventBusError);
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
