/*
 * Fetches the doctor list from the server as a queued background job and publishes it on the
 * default EventBus as a TitledEntries of a status plus a list of Doctor. onRun sends an authorised
 * GET, maps each element of the reply's data array to a Doctor and posts the list on success. An
 * INVALID_TOKEN error calls refreshToken from BaseJob and then onRun again, and retryCount limits
 * this to one refresh. Server, parsing and network failures post a status constant with a null
 * list.
 */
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

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.OkHttpClient;

public class DoctorListRequest extends BaseJob {

    /**
     * Counts onRun passes on this instance, including the nested pass after a token refresh. It is
     * never reset, so it only gates the single refresh retry.
     */
    private int retryCount;
    private static final String TAG = DoctorListRequest.class.getSimpleName();
    /**
     * Shared by every instance: each construction takes the next number, and onRun proceeds only
     * for the newest instance.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    public DoctorListRequest(String pharmacyHealthKey, int days) {

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // A request built later supersedes this one, and the stale run returns without posting.
        // The same check runs again on the nested onRun after a refresh.
        if (instanceId != instanceCounter.get())
            return; // skip stale request
        ++retryCount;
        try {
            OkHttpClient client = null;

            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            okHttpClient.connectTimeout(60, TimeUnit.SECONDS);
            okHttpClient.readTimeout(60, TimeUnit.SECONDS);
            okHttpClient.writeTimeout(60,TimeUnit.SECONDS);

            client = okHttpClient.build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_DOCTORS;
            Log.d(TAG, "GET_DOCTORS: " + url);
            Request.Builder builder = new Request.Builder();
            // The token is read from preferences on every pass, so the nested onRun sends whatever
            // token the preferences hold after refreshToken returns.
            builder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.get();
            builder.url(url);
            Request request = builder.build();
            String jsonResponse = client.newCall(request).execute().body().string();
            Log.d(TAG, "GET_DOCTORS Response: " + jsonResponse);

            if (jsonResponse != null) {
                // The raw body is checked for the TEMPORARILY_UNAVAILABLE text before parsing, so
                // a match anywhere in it wins over any status.
                if (!jsonResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResponse);

                        // Only a status equal to SUCCESS, ignoring case, counts as success; any
                        // other status falls through to the error check below.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            String status = jsonObject.getString("status");

                            // getString turns the data value into text, which is then parsed
                            // again. Data must therefore be a JSON array or a string holding one;
                            // anything else throws, and the inner catch posts ERROR.
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));

                            ArrayList<Doctor> arrayList = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element must be a JSON object carrying all five fields. A
                                // non-object fails the cast and a missing field throws, so one bad
                                // entry posts ERROR and no partial list.
                                JSONObject jObject = (JSONObject) jsonArray.get(i);
                                Doctor doctor = new Doctor();
                                doctor.setTitle(jObject.getString("docTitle"));
                                doctor.setFirstName(jObject.getString("docFName"));
                                doctor.setLastName(jObject.getString("docLName"));
                                doctor.setSpecialtyName(jObject.getString("specName"));
                                doctor.setDoctorNo(jObject.getString("docNo"));
                                // Joins title, first and last name with single spaces: "Dr", "A",
                                // "B" gives "Dr A B".
                                doctor.setFullName(doctor.getTitle() + " " + doctor.getFirstName() + " " + doctor.getLastName());

                                arrayList.add(doctor);

                            }

                            // An empty data array still posts the success status, with an empty
                            // list.
                            EventBus.getDefault().post(new TitledEntries(status, arrayList));

                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                            // The first pass has retryCount 1, so it refreshes and calls onRun()
                            // again. That nested call sees 2 and posts ERROR if the token is still
                            // rejected.
                            if (retryCount < 2) {
                                //Refresh Token
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    // A refresh counts as successful only when its value equals
                                    // SUCCESS ignoring case. The nested onRun then repeats the
                                    // whole request and posts its own event.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new TitledEntries(PaymasterConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                EventBus.getDefault().post(new TitledEntries(PaymasterConstants.ERROR, null));
                            }

                        } else {
                            EventBus.getDefault().post(new TitledEntries(PaymasterConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new TitledEntries(PaymasterConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new TitledEntries(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new TitledEntries(PaymasterConstants.ERROR, null));

            }
        } catch (Exception e) {
            // Catches client setup and network failures such as timeouts, and posts ERROR without
            // printing the trace.
            EventBus.getDefault().post(new TitledEntries(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
