/*
 * Fetches the list of geographic areas from the server as a background job and reports the outcome
 * on the default EventBus as a NamedEntryList. onRun builds an OkHttp client and sends a GET with
 * the stored access token. It parses each entry of the response's data array into a GeoLocation
 * and posts the list together with the server's status. Every failure path posts a NamedEntryList
 * with a null list instead of throwing, and a static counter lets only the newest instance created
 * actually send a request.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.NamedEntryList;
import com.zenvinix.mobile.podibusiness.model.GeoLocation;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class GeoLocationsTask extends com.birbit.android.jobqueue.Job {
    private static final String TAG = GeoLocationsTask.class.getSimpleName();
    /**
     * Shared by every instance of this class only, and each constructor call increments it. For
     * example, after three tasks are created it holds 3, so the tasks numbered 1 and 2 return from
     * onRun without posting any event.
     */
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int requestNumber = instanceCounter.incrementAndGet();

    public GeoLocationsTask() {
        super(createParams());
    }

    // Builds the job parameters handed to the superclass.
    private static com.birbit.android.jobqueue.Params createParams() {
        // Priority 1. requireNetwork keeps the job waiting until a connection is available, and
        // persist asks the queue to store the job so it is not lost with the process.
        com.birbit.android.jobqueue.Params builder = new com.birbit.android.jobqueue.Params(1);
        builder.requireNetwork();
        builder.persist();

        return builder;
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
        try {

            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            // Each of the connect, read and write phases may take up to 60 seconds before OkHttp
            // throws, and the outer catch turns that into NamedEntryList(null, null).
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_APP_GEO_LOCATIONS;

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            okhttp3.Request.Builder builderRequest = new okhttp3.Request.Builder();
            // The stored access token is sent unchanged in the authorization header; if none is
            // saved, the header value is an empty string.
            builderRequest.header(PaymasterConstants.AUTHORIZATION, sharedPref.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builderRequest.get();
            builderRequest.url(url);
            // execute() blocks the job thread until the whole body has been read, and string()
            // consumes the body, so it can be read only once.
            String responseObject = client.newCall(builderRequest.build()).execute().body().string();

            if (responseObject != null) {
                // The raw body text is checked for the unavailable marker before any JSON parsing.
                // A match here is reported as ERROR, while a null body is the case reported as
                // TEMPORARILY_UNAVAILABLE below.
                if (!responseObject.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseJson = new JSONObject(responseObject);

                        if (responseJson.has("status")) {
                            // Success is matched case-insensitively, and the server's own status
                            // string, with its original casing, is what gets posted.
                            if (responseJson.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                String responseStatus = responseJson.getString("status");

                                JSONArray jsonArray = responseJson.getJSONArray("data");
                                List<GeoLocation> geoLocationList = new ArrayList<>();
                                // An empty data array still posts a success event with an empty
                                // list. An entry missing id, latitude, longitude or radiusInMeters
                                // throws a JSONException, which skips the post below and reaches
                                // the inner catch.
                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    String id = item.getString("id");
                                    double latitude = item.getDouble("latitude");
                                    double longitude = item.getDouble("longitude");
                                    double radiusInMeters = item.getDouble("radiusInMeters");

                                    GeoLocation geoLocation = new GeoLocation(id, latitude, longitude, radiusInMeters);
                                    geoLocationList.add(geoLocation);
                                }
                                EventBus.getDefault().post(new NamedEntryList(responseStatus, geoLocationList));

                            } else {
                                EventBus.getDefault().post(new NamedEntryList(PaymasterConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedEntryList(PaymasterConstants.ERROR, null));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Parse failures post a null status rather than ERROR, the same as the
                        // network failures caught below.
                        EventBus.getDefault().post(new NamedEntryList(null, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedEntryList(PaymasterConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new NamedEntryList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        } catch (Exception ex) {
            // Timeouts, connection errors and any exception from building the request end here
            // without printing a stack trace.
            EventBus.getDefault().post(new NamedEntryList(null, null));

        }

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
