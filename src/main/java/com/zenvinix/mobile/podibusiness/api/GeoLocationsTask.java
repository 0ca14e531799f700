package com.zenvinix.mobile.podibusiness.api;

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

/**
 * Fetches the geo locations and posts the outcome as a NamedEntryList on the default EventBus.
 * Every run that is not superseded posts exactly one event.
 */
public class GeoLocationsTask extends c.a.a.a.i_2 {
    private static final String TAG = GeoLocationsTask.class.getSimpleName();
    private final static AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Numbers the instances of this class 1, 2, 3, and so on. The counter is static, so it is
     * shared by every instance of this class.
     */
    private final int requestNumber = instanceCounter.incrementAndGet();

    public GeoLocationsTask() {
        super(createParams());
    }

    // Builds the job parameters handed to the superclass.
    private static c.a.a.a.o createParams() {
        c.a.a.a.o builder = new c.a.a.a.o(1);
        builder.i();
        builder.h();

        return builder;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int retryCount, Throwable throwable) {

    }

    @Override
    public void n() {
        // Only the most recently created instance sends its request.
        if (requestNumber != instanceCounter.get()) {
            return;
        }
        try {

            i.x.b_2 builder = new i.x.b_2();
            builder.b(60, TimeUnit.SECONDS);
            builder.d(60, TimeUnit.SECONDS);
            builder.c(60, TimeUnit.SECONDS);
            i.x client = builder.a();
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_APP_GEO_LOCATIONS;

            SharedPreferences sharedPref = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);

            i.a0.a_2 builderRequest = new i.a0.a_2();
            builderRequest.a(PaymasterConstants.AUTHORIZATION, sharedPref.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builderRequest.c();
            builderRequest.j(url);
            String responseObject = client.a(builderRequest.b()).i().a().j();

            if (responseObject != null) {
                if (!responseObject.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseJson = new JSONObject(responseObject);

                        if (responseJson.has("status")) {
                            // The status is compared ignoring case. Any other status posts ERROR
                            // with a null list.
                            if (responseJson.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                String responseStatus = responseJson.getString("status");

                                // Each item needs id, latitude, longitude and radiusInMeters. A
                                // single bad item throws, which drops the whole list. An empty
                                // array still posts the status with an empty list.
                                JSONArray jsonArray = responseJson.getJSONArray("data");
                                List<GeoLocation> geoLocationList = new ArrayList<>();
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
                        // A parse failure posts a null status, which is different from the ERROR
                        // posted for a non-success reply.
                        EventBus.getDefault().post(new NamedEntryList(null, null));
                    }
                } else {
                    EventBus.getDefault().post(new NamedEntryList(PaymasterConstants.ERROR, null));
                }
            } else {
                // A null body is reported as TEMPORARILY_UNAVAILABLE. A body that contains that
                // marker is reported as ERROR (see below).
                EventBus.getDefault().post(new NamedEntryList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            }

        } catch (Exception ex) {
            EventBus.getDefault().post(new NamedEntryList(null, null));

        }

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
