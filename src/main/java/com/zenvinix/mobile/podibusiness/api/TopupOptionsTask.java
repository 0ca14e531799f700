/*
 * Looks up top-up options that match a search text as a background job and posts the result on the
 * default EventBus as a SerializableNamedOptionList of Banner objects. onRun sends an authorized
 * GET, turns each entry of the data array into a Banner through fromJson, and maps each failure to
 * a status with a null list. When the server rejects the access token, it calls refreshToken from
 * the superclass once and, if that reports success, runs itself again. The static counter lets
 * only the newest instance send requests.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedOptionList;
import com.zenvinix.mobile.podibusiness.model.Banner;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class TopupOptionsTask extends BaseTask {
    private static final String TAG = TopupOptionsTask.class.getSimpleName();
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int requestNumber = instanceCounter.incrementAndGet();
    /**
     * Sent URL-encoded as the search query parameter; a null key becomes the text "null" through
     * String.valueOf.
     */
    private String searchKey;
    private int attemptCount = 0;

    public TopupOptionsTask(String searchKey) {
        this.searchKey = searchKey;

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created instance sends its request.
        if (requestNumber != instanceCounter.get()) {
            return;
        }
        // Counts calls to onRun() on this instance, including the recursive retry, and limits how many
        // token refreshes are attempted.
        attemptCount++;
        try {

            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // For example, a searchKey of "a b" is encoded as a+b, which gives a URL ending in
            // ?search=a+b.
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_TOPUP_OPTIONS + "?search=" + URLEncoder.encode(String.valueOf(searchKey), "UTF-8");
            // The full URL and, below, the full response body are both written to the debug log.
            Log.d(TAG, "GET_TOPUP_OPTIONS url: " + url);

            okhttp3.Request.Builder builderRequest = new okhttp3.Request.Builder();
            builderRequest.header(PaymasterConstants.AUTHORIZATION, sharedPref.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builderRequest.get();
            builderRequest.url(url);
            // Blocks until the response arrives, or until a 60-second timeout throws into the
            // outer catch.
            String responseObject = client.newCall(builderRequest.build()).execute().body().string();
            Log.d(TAG, "GET_TOPUP_OPTIONS Response: " + responseObject);

            if (responseObject != null) {
                // A body that contains the unavailable marker posts TEMPORARILY_UNAVAILABLE as the
                // status, unlike the other failures here, which post ERROR.
                if (!responseObject.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseJson = new JSONObject(responseObject);
                        if (responseJson.has("status")) {

                            // Success is matched case-insensitively, and the server's own status
                            // text is what gets posted.
                            if (responseJson.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                String responseStatus = responseJson.getString("status");
                                JSONArray data = responseJson.getJSONArray("data");
                                ArrayList<Banner> bannerlist = new ArrayList<>();
                                // An empty data array still posts the success status with an empty
                                // list. A data value that is not an array, or an entry that is not
                                // an object, throws and is reported as ERROR by the catch below.
                                for (int i = 0; i < data.length(); ++i) {
                                    JSONObject item = data.getJSONObject(i);
                                    Banner banner = new Banner();
                                    banner.fromJson(item);
                                    bannerlist.add(banner);
                                }
                                EventBus.getDefault().post(new SerializableNamedOptionList(responseStatus, bannerlist));

                            } else {

                                // A failure status leads to a token refresh only when error equals
                                // INVALID_TOKEN; any other error value, or no error field at all,
                                // posts ERROR.
                                if (responseJson.has("error")) {
                                    if (responseJson.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                                        // Example: the first run sees INVALID_TOKEN with
                                        // attemptCount 1, refreshes the token and calls onRun() again
                                        // with attemptCount 2. If that run also sees
                                        // INVALID_TOKEN, it posts ERROR instead of refreshing
                                        // again. So there is at most one refresh per instance.
                                        if (attemptCount < 2) {

                                            // The recursive onRun repeats the requestNumber check,
                                            // so if a newer TopupOptionsTask was created in the
                                            // meantime, the retry returns without posting
                                            // anything. Otherwise it reads ACCESS_TOKEN from
                                            // preferences again and sends a fresh request.
                                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                                //relaunch this task
                                                onRun();
                                            } else {
                                                // A failed refresh reports INVALID_TOKEN rather than
                                                // ERROR, so this case is distinct from giving up on
                                                // the second attempt.
                                                EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.INVALID_TOKEN, null));

                                            }

                                        } else {
                                            //give up after 2 attempts
                                            EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.ERROR, null));


                                        }
                                    } else {
                                        EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.ERROR, null));

                                    }
                                } else {
                                    EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.ERROR, null));

                                }
                            }

                        } else {
                            EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.ERROR, null));

                    }
                } else {
                    EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.ERROR, null));
            }

        } catch (Exception ex) {
            // Network errors, timeouts and URL encoding failures end here, and unlike the inner
            // catch, no stack trace is printed.
            EventBus.getDefault().post(new SerializableNamedOptionList(PaymasterConstants.ERROR, null));

        }

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
