/*
 * Fetches one page of a doctor's sessions for a hospital, specialty and date, and posts them as a
 * NamedHeaderList event on the default EventBus. onRun sends an authorized GET and parses each
 * entry of the reply's data object into a Payment. It sorts the list by start time and posts it
 * with the reply's status. If the server reports an invalid token, onRun asks BaseJob for a token
 * refresh and calls itself once more, using the attempts field to stop after one retry.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import com.zenvinix.mobile.podibusiness.data.NamedHeaderList;
import com.zenvinix.mobile.podibusiness.model.Payment;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.greenrobot.eventbus.EventBus;

public class GetDoctorSessionsWebJob extends BaseJob {

    private static final String TAG = GetDoctorSessionsWebJob.class.getSimpleName();
    /**
     * Counter shared by all instances, and each new job takes the next value as its id. A job that
     * is no longer the newest returns at the top of onRun without posting any event.
     */
    private static final AtomicInteger nextJobId = new AtomicInteger(0);
    private final int jobId = nextJobId.incrementAndGet();

    /**
     * Counts runs of this instance. Only the invalid-token branch reads it, to allow a single
     * refresh and rerun.
     */
    private int attempts;

    private String doctorNo;
    private String hospitalId;
    private String specialtyId;
    private String date;
    private String page;
    private String offset;


    public GetDoctorSessionsWebJob(String doctorNo, String hospitalId, String specialtyId,
                                   String date, String page, String offset) {
        super();

        this.doctorNo = doctorNo;
        this.hospitalId = hospitalId;
        this.specialtyId = specialtyId;
        this.date = date;
        this.page = page;
        this.offset = offset;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int failureCount, Throwable t) {

    }

    @Override
    public void onRun() {
        // Only the most recently created job of this type runs
        if (jobId != nextJobId.get()) {
            return;
        }

        // Incremented before the request, so the recursive onRun after a refresh sees the value 2.
        attempts++;

        try {

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();

            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Query values are joined in as given, without URL encoding. Callers must pass text
            // that is already valid inside a query string.
            String url_sessions = PaymasterConstants.BASE_URL + PaymasterConstants.GET_DOCTORS_SESSIONS
                    + "?docNo=" + doctorNo + "&hosId=" + hospitalId + "&specId="
                    + specialtyId + "&date=" + date + "&page=" + page + "&offset=" + offset;

            Log.d(TAG, "GET_DOCTORS_SESSIONS: " + url_sessions);

            okhttp3.Request.Builder request = new okhttp3.Request.Builder();
            // The token defaults to an empty string when none is stored, and the Authorization
            // header is sent even then.
            request.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.get();
            request.url(url_sessions);

            String response = client.newCall(request.build()).execute().body().string();

            Log.d(TAG, "GetDoctorSessionsWebJob Response: " + response);

            if (response == null) {
                EventBus.getDefault().post(new NamedHeaderList(PaymasterConstants.ERROR, null));
            } else if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new NamedHeaderList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                try {
                    JSONObject resObj = new JSONObject(response);
                    // A list is built only when status equals SUCCESS, ignoring case. The
                    // response's own status string is forwarded, so its case may differ from the
                    // constant.
                    if (resObj.has("status") && resObj.getString("status").
                            equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        String status = resObj.getString("status");

                        // data must be a JSON object whose values are single sessions, keyed by
                        // any names. If data is absent or of another type, getJSONObject throws
                        // and the inner catch posts ERROR.
                        JSONObject resultsObj = resObj.getJSONObject("data");

                        List<Payment> listOfPayments = new ArrayList<>();

                        // With an empty data object, the loop and the sort are skipped, and the
                        // event still carries the success status with an empty list.
                        if (resultsObj != null && resultsObj.length() > 0) {
                            JSONArray resultsObjNames = resultsObj.names();

                            for (int i = 0; i < resultsObjNames.length(); i++) {
                                JSONObject dataObj = resultsObj.getJSONObject(resultsObjNames.getString(i));

                                // Every key read in this block must be present with a convertible
                                // value. One missing or mistyped key in any session throws and
                                // replaces the whole list with ERROR.
                                String startDate = dataObj.getString("appDate");
                                String hosId = dataObj.getString("hosId");
                                String specId = dataObj.getString("specID");
                                String docNo = dataObj.getString("docNo");
                                double doctorFee = dataObj.getDouble("docFee");
                                double amount = dataObj.getDouble("amount");
                                double hospitalFee = dataObj.getDouble("hosFee");
                                String startTime = dataObj.getString("startTime");
                                String hosName = dataObj.getString("hosName");
                                String day = dataObj.getString("appDay");
                                String description = dataObj.getString("remarks");
                                int activePatient = dataObj.getInt("activePatient");
                                int nextNo = dataObj.getInt("nextNo");

                                Log.d(TAG, "GET_DOCTORS Session startTime: " + startTime);
                                Log.d(TAG, "GET_DOCTORS Session date: " + startDate);

                                // The joined text must match the dd-MM-yyyy HH:mm pattern below,
                                // which parses it in the device's default time zone.
                                String fullDateString = startDate + " " + startTime;

                                Log.d(TAG, "GET_DOCTORS Session fullDateString: " + fullDateString);

                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                // Stays 0 when parsing fails, so the session is still listed, with
                                // reference number "0".
                                long millis = 0;
                                try {
                                    Date date = sdf.parse(fullDateString);
                                    millis = date.getTime();
                                    Log.d(TAG, "GET_DOCTORS Session millis: " + millis);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Session data is carried in Payment's general setters: note is
                                // the doctor number, type the date, count the active patients and
                                // status the day. currency holds the start time, rank the next
                                // number, and referenceNo the start in milliseconds as text.
                                // Subscribers must read the fields in this mapping.
                                Payment payment = new Payment();
                                payment.setNote(docNo);
                                payment.setType(startDate);
                                payment.setCount(activePatient);
                                payment.setStatus(day);
                                payment.setCurrency(startTime);
                                payment.setAmount(amount);
                                payment.setRank(nextNo);
                                payment.setDescription(description);
                                payment.setReferenceNo(millis + "");


                                listOfPayments.add(payment);
                            }

                            // Order sessions by their start time in milliseconds (compared as text)
                            Collections.sort(listOfPayments, new Comparator<Payment>() {
                                @Override
                                public int compare(Payment o1, Payment o2) {
                                    // String compareTo orders character by character. That matches
                                    // numeric order only when both values have the same number of
                                    // digits, and a "0" from a failed parse sorts before any value
                                    // starting with 1 to 9.
                                    return o1.getReferenceNo().compareTo(o2.getReferenceNo());
                                }
                            });
                        }

                        // Posted after sorting, paired with the status text from the response.
                        EventBus.getDefault().post(new NamedHeaderList(status, listOfPayments));
                    } else if (resObj.has("error") && resObj.getString("error")
                            .equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // Refresh the access token and run the job again
                        if (attempts < 2) {
                            // The refresh counts as successful only if refreshToken() returns a
                            // non-null result whose value equals SUCCESS, ignoring case. Otherwise
                            // INVALID_TOKEN is posted.
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                onRun();
                                return;
                            } else {
                                EventBus.getDefault().post(new NamedHeaderList(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedHeaderList(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        EventBus.getDefault().post(new NamedHeaderList(PaymasterConstants.ERROR, null));
                    }
                } catch (Exception ob) {
                    ob.printStackTrace();
                    EventBus.getDefault().post(new NamedHeaderList(PaymasterConstants.ERROR, null));
                }
            }

        } catch (Exception po) {
            // Request failures such as timeouts or a lost connection are reported as ERROR, and
            // the exception is not logged.
            EventBus.getDefault().post(new NamedHeaderList(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Supplies no retry constraint. onRun catches its exceptions and reports them through
        // events.
        return null;
    }

}
