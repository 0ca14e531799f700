package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.TitledEntries;
import com.zenvinix.mobile.podibusiness.model.Doctor;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import c.a.a.a.q;
import i.a0;
import i.x;

/**
 * Fetches the doctor list and posts a TitledEntries event. On success it carries the status and
 * the doctors; on any failure it carries a status constant and a null list.
 */
public class DoctorListRequest extends BaseJob {

    private int retryCount;
    private static final String TAG = DoctorListRequest.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    public DoctorListRequest(String pharmacyHealthKey, int days) {

    }

    @Override
    public void l() {

    }

    @Override
    public void n() {
        // The counter is static and every constructor bumps it, so only the most recently created
        // instance runs. Older instances return without posting any event.
        if (instanceId != instanceCounter.get())
            return; // skip stale request
        // Counts this call and the recursive retry below. It is never reset, so it bounds the
        // whole job.
        ++retryCount;
        try {
            x client = null;

            x.b_2 okHttpClient = new x.b_2();
            okHttpClient.b(60, TimeUnit.SECONDS);
            okHttpClient.d(60, TimeUnit.SECONDS);
            okHttpClient.c(60,TimeUnit.SECONDS);

            client = okHttpClient.a();

            SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_DOCTORS;
            Log.d(TAG, "GET_DOCTORS: " + url);
            a0.a_2 builder = new a0.a_2();
            builder.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.c();
            builder.j(url);
            a0 request = builder.b();
            String jsonResponse = client.a(request).i().a().j();
            Log.d(TAG, "GET_DOCTORS Response: " + jsonResponse);

            if (jsonResponse != null) {
                // Matched as a substring of the raw text before parsing, so such a body never
                // reaches the JSON parser.
                if (!jsonResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResponse);

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");

                            // getString yields the array's JSON text, which is parsed again here.
                            // A missing "data" throws and ends in ERROR.
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));

                            ArrayList<Doctor> arrayList = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // A non-object element or any missing field throws, and the whole
                                // list is dropped in favour of ERROR.
                                JSONObject jObject = (JSONObject) jsonArray.get(i);
                                Doctor doctor = new Doctor();
                                doctor.setTitle(jObject.getString("docTitle"));
                                doctor.setFirstName(jObject.getString("docFName"));
                                doctor.setLastName(jObject.getString("docLName"));
                                doctor.setSpecialtyName(jObject.getString("specName"));
                                doctor.setDoctorNo(jObject.getString("docNo"));
                                // Joins the three parts with single spaces, e.g. "Dr", "A", "B"
                                // gives "Dr A B".
                                doctor.setFullName(doctor.getTitle() + " " + doctor.getFirstName() + " " + doctor.getLastName());

                                arrayList.add(doctor);

                            }

                            EventBus.c().l(new TitledEntries(status, arrayList));

                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                            // The first pass has retryCount 1, so it refreshes and calls n()
                            // again. That nested call sees 2 and posts ERROR if the token is still
                            // rejected.
                            if (retryCount < 2) {
                                //Refresh Token
                                if (refreshToken() != null && refreshToken().getStatus().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    n();
                                } else {
                                    EventBus.c().l(new TitledEntries(PaymasterConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.c().l(new TitledEntries(PaymasterConstants.ERROR, null));
                            }

                        } else {
                            EventBus.c().l(new TitledEntries(PaymasterConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.c().l(new TitledEntries(PaymasterConstants.ERROR, null));
                    }
                } else {
                    EventBus.c().l(new TitledEntries(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.c().l(new TitledEntries(PaymasterConstants.ERROR, null));

            }
        } catch (Exception e) {
            EventBus.c().l(new TitledEntries(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }
}
