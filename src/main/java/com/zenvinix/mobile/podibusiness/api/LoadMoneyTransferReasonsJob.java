/*
 * Fetches the list of money transfer reasons from the server as a background job and posts the
 * result as a SerializableNamedItems on the default EventBus. onRun sends a GET with the stored
 * access token and turns each element of the reply's data array into a ChoiceItem. Failures become
 * status-only results with a null list. An invalid-token reply triggers a token refresh and a
 * second pass through onRun, bounded by retryCount. As in CreateBookingRequest, a class-wide
 * counter lets only the newest instance make the request.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedItems;
import com.zenvinix.mobile.podibusiness.model.ChoiceItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadMoneyTransferReasonsJob extends BaseJob {

    private static final String TAG = LoadMoneyTransferReasonsJob.class.getSimpleName();

    /**
     * Shared by every instance of this class. Each new job takes the next id, so if jobs are
     * created as 1, 2 and 3, only job 3 gets past the check in onRun().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Captured when the job is created and compared with the counter each time onRun is entered,
     * including the re-entry after a token refresh.
     */
    private final int requestId = requestCounter.incrementAndGet();
    /**
     * Counts entries into onRun that pass the id check, including the re-entry after a refresh. It
     * is never reset, so it limits token refreshes per job.
     */
    private int retryCount;

    @Override
    public void onAdded() {

    }

    // Only the most recently created job performs the request
    @Override
    public void onRun() {
        if (requestId != requestCounter.get()) {
            return;
        }
        retryCount++;
        try {

            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();

            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            sharedPreferences.edit();

            String baseUrl = PaymasterConstants.BASE_URL;
            String urlEnd = PaymasterConstants.GET_MONEY_TRANSFER_REASONS;
            String url = baseUrl + urlEnd;

            okhttp3.Request.Builder request = new okhttp3.Request.Builder();
            // An empty string is sent as the Authorization value when no token is stored.
            request.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.get();
            request.url(url);

            okhttp3.Request req = request.build();

            // Blocks until the full body is read or a 60-second limit expires; a timeout lands in
            // the outer catch and is posted as ERROR.
            String response = client.newCall(req).execute().body().string();
            Log.d(TAG, "GetVehicleUsageWebJob Response: " + response);

            if (response != null) {

                // Unlike other failures, this case posts TEMPORARILY_UNAVAILABLE as the status, so
                // subscribers can handle it separately.
                if (!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject responseObj = new JSONObject(response);

                        // Success needs a status key equal to SUCCESS in any case, and data must
                        // then be a JSON array; a non-array data throws and the inner catch posts
                        // ERROR.
                        if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            String status = responseObj.getString("status");

                            JSONArray dataArr = responseObj.getJSONArray("data");

                            ArrayList<ChoiceItem> moneyTransferReasons = new ArrayList<>();

                            // Items keep the array's order, and an empty array yields an empty
                            // list posted with the success status, not null.
                            for (int i = 0; i < dataArr.length(); i++) {

                                JSONObject dataObj = dataArr.getJSONObject(i);

                                ChoiceItem choiceItem = new ChoiceItem();
                                choiceItem.parseJson(dataObj);

                                moneyTransferReasons.add(choiceItem);
                            }

                            EventBus.getDefault().post(new SerializableNamedItems(status, moneyTransferReasons));

                        } else if (responseObj.has("error") && responseObj.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                            // On the first run retryCount is 1, so a refresh is tried. A
                            // successful refresh re-enters onRun, which raises retryCount to 2,
                            // and a second invalid-token reply then fails this test and posts
                            // ERROR. If a newer job was created meanwhile, the re-entry returns at
                            // the id check and posts nothing.
                            if (retryCount < 2) {

                                // Retry with the same job once the token was refreshed
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                    onRun();
                                } else {
                                    // A refresh that returns null or a non-success value is posted
                                    // as INVALID_TOKEN, so subscribers can tell a failed refresh
                                    // from other errors.
                                    EventBus.getDefault().post(new SerializableNamedItems(PaymasterConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new SerializableNamedItems(PaymasterConstants.ERROR, null));
                            }

                        } else {
                            // Replies with neither a success status nor an invalid-token error are
                            // reported as ERROR.
                            EventBus.getDefault().post(new SerializableNamedItems(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception ex) {
                        // Parsing errors, including an exception while parsing any single item,
                        // post ERROR with no partial list.
                        ex.printStackTrace();
                        EventBus.getDefault().post(new SerializableNamedItems(PaymasterConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new SerializableNamedItems(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new SerializableNamedItems(PaymasterConstants.ERROR, null));
            }

        } catch (Exception ex) {
            // Network failures and timeouts end here and are posted as ERROR.
            EventBus.getDefault().post(new SerializableNamedItems(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int
            runCount, int retryLimit) {
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
}
