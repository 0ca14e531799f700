/*
 * Sends one create-booking request to the server as a background job and reports the outcome
 * through the default EventBus rather than a return value. The constructor only stores the booking
 * fields; onRun builds a JSON body from them, posts it with the stored access token, and turns the
 * reply, a timeout or any other failure into an OrderDetail. A class-wide counter lets only the
 * newest job of this class make the request, so older jobs that run later end silently and post
 * nothing.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.OrderDetail;
import com.zenvinix.mobile.podibusiness.model.Payment;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CreateBookingRequest extends BaseJob {

    private static final String TAG = CreateBookingRequest.class.getSimpleName();

    /**
     * Counts jobs created from this class only; it is separate from the counter in
     * LoadMoneyTransferReasonsJob, since each class declares its own static field.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Taken at construction, not at run time. If bookings are created as ids 4 then 5 before
     * either runs, job 4 sees the counter at 5 in onRun and returns without posting, so a
     * subscriber waiting on job 4 receives nothing.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private int retryCount;

    private String member;
    private String needSms;
    private String nsr;
    private String foreign;
    private String teleNo;
    private String title;
    private String patientName;
    private String nid;
    private String clientRefNumber;
    private String hosId;
    private String hospitalName;
    private String docId;
    private String doctorName;
    private String theDay;
    private String startTime;
    private String theDate;
    private String bankCode;
    private String email;
    private String specializationId;
    private String specializationName;
    /**
     * Wrapped into every posted OrderDetail; on success its name and code are overwritten with the
     * doctor and hospital names.
     */
    private Payment payment;

    /**
     * The parameter order differs from the field order: payment comes between bankCode and email,
     * and specializationId comes before specializationName, so callers must follow this
     * signature's order.
     */
    public CreateBookingRequest(String member, String needSms, String nsr, String foreign, String teleNo,
                                String title, String patientName, String nid, String clientRefNumber, String hosId, String hospitalName,
                                String docId, String doctorName, String theDay, String startTime, String theDate, String bankCode,
                                Payment payment, String email, String specializationId, String specializationName) {
        this.member = member;
        this.needSms = needSms;
        this.nsr = nsr;
        this.foreign = foreign;
        this.teleNo = teleNo;
        this.title = title;
        this.patientName = patientName;
        this.nid = nid;
        this.clientRefNumber = clientRefNumber;
        this.hosId = hosId;
        this.hospitalName = hospitalName;
        this.docId = docId;
        this.doctorName = doctorName;
        this.theDay = theDay;
        this.startTime = startTime;
        this.theDate = theDate;
        this.bankCode = bankCode;
        this.payment = payment;
        this.email = email;
        this.specializationName = specializationName;
        this.specializationId = specializationId;
    }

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
            String uuidString = UUID.randomUUID().toString();
            uuidString = uuidString.substring(0, uuidString.indexOf('-'));

            String clintRefNo = UUID.randomUUID().toString();
            clintRefNo = clintRefNo.substring(0, clintRefNo.indexOf('-'));

            // A new client is built on each run; if any of the three 60-second limits expires,
            // SocketTimeoutException is raised and handled by the timeout branch at the end.
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();

            final String sUrl = PaymasterConstants.BASE_URL + PaymasterConstants.POST_CREATE_BOOKING;
            final okhttp3.MediaType APPLICATION_JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

            // The stored access token becomes the Authorization header; if none is stored, the
            // header value is an empty string and the request is still sent.
            final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Post params to be sent to the server
            JSONObject json = new JSONObject();
            // Every field goes through ValidationUtils.sanitize and is placed under a key matching
            // its field name.
            json.put("member", ValidationUtils.sanitize(member));
            json.put("needSms", ValidationUtils.sanitize(needSms));
            json.put("nsr", ValidationUtils.sanitize(nsr));
            json.put("foreign", ValidationUtils.sanitize(foreign));
            json.put("teleNo", ValidationUtils.sanitize(teleNo));
            json.put("title", ValidationUtils.sanitize(title));
            json.put("patientName", ValidationUtils.sanitize(patientName));
            json.put("nid", ValidationUtils.sanitize(nid));
            json.put("clientRefNumber", ValidationUtils.sanitize(clientRefNumber));
            json.put("hosId", ValidationUtils.sanitize(hosId));
            json.put("hospitalName", ValidationUtils.sanitize(hospitalName));
            json.put("docId", ValidationUtils.sanitize(docId));
            json.put("doctorName", ValidationUtils.sanitize(doctorName));
            json.put("theDay", ValidationUtils.sanitize(theDay));
            // Colons are stripped before sanitizing, so a start time of 09:30 is sent as 0930; a
            // null startTime throws here, and the outer catch posts ERROR.
            json.put("startTime", ValidationUtils.sanitize(startTime.replace(":", "")));
            json.put("theDate", ValidationUtils.sanitize(theDate));
            json.put("bankCode", ValidationUtils.sanitize(bankCode));
            json.put("email", ValidationUtils.sanitize(email));
            json.put("specializationId", ValidationUtils.sanitize(specializationId));
            json.put("specializationName", ValidationUtils.sanitize(specializationName));

            Log.d(TAG, "POST_CREATE_BOOKING url: " + sUrl);

            Log.d(TAG, "POST_CREATE_BOOKING url: " + json);

            okhttp3.RequestBody body = okhttp3.RequestBody.create(APPLICATION_JSON, json.toString());

            okhttp3.Request.Builder request = new okhttp3.Request.Builder();
            request.header(PaymasterConstants.AUTHORIZATION, sharedPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.post(body);
            request.url(sUrl);

            okhttp3.Request req = request.build();

            // execute() blocks this job's thread until the reply arrives or a timeout fires, and
            // the whole body is read into one string.
            String response = client.newCall(req).execute().body().string();
            Log.d(TAG, "POST_CREATE_BOOKING response: " + response);

            if (response != null) {
                // A reply that contains the TEMPORARILY_UNAVAILABLE text anywhere is not parsed
                // and is reported as ERROR.
                if (!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {
                        JSONObject responseObj = new JSONObject(response);

                        if (responseObj.has("status")) {

                            String status = responseObj.getString("status");

                            // Status is compared case-insensitively. On success, data must be a
                            // JSON object; otherwise getJSONObject throws and the inner catch
                            // posts ERROR.
                            if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                JSONObject dataObj = responseObj.getJSONObject("data");

                                // The Payment held by this job is changed in place before being
                                // wrapped, so subscribers read the doctor name as its name and the
                                // hospital name as its code.
                                payment.setName(doctorName);
                                payment.setCode(hospitalName);

                                // Besides the server data, the result carries the booking's own
                                // inputs: phone number as subtitle, patient name as label, title
                                // as note, NID as code and email in the status slot.
                                OrderDetail accountBalDetail = new OrderDetail(status, dataObj, payment);
                                accountBalDetail.setSubtitle(teleNo);
                                accountBalDetail.setLabel(patientName);
                                accountBalDetail.acceptNote(title);
                                accountBalDetail.setCode(nid);
                                accountBalDetail.setStatus(email);

                                // Subscribers to OrderDetail on the default EventBus receive this;
                                // nothing is returned to the caller of onRun.
                                EventBus.getDefault().post(accountBalDetail);

                            } else if (status.equalsIgnoreCase(PaymasterConstants.ERROR)) {

                                // An error reply with a non-empty data value forwards that text
                                // through the four-argument constructor; if data is empty or
                                // absent, a plain FAILURE result is posted.
                                if (responseObj.has("data") && responseObj.getString("data").length() > 0) {
                                    String data = responseObj.getString("data");
                                    OrderDetail errDetail = new OrderDetail(status, data, null, payment);
                                    EventBus.getDefault().post(errDetail);
                                } else {
                                    OrderDetail errDetail = new OrderDetail(PaymasterConstants.FAILURE, null, payment);
                                    EventBus.getDefault().post(errDetail);
                                }
                            } else {
                                // Any other status value is passed through unchanged with no data,
                                // whatever data holds.
                                if (!responseObj.isNull("data") && responseObj.get("data") instanceof String) {
                                    OrderDetail errDetail = new OrderDetail(status, null, payment);
                                    EventBus.getDefault().post(errDetail);
                                } else {
                                    OrderDetail errDetail = new OrderDetail(status, null, payment);
                                    EventBus.getDefault().post(errDetail);
                                }
                            }
                        } else {
                            // A reply that parses as JSON but has no status key is treated as
                            // ERROR.
                            OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                            EventBus.getDefault().post(errDetail);
                        }
                    } catch (Exception ex) {
                        // Malformed JSON, or a missing or mistyped field in the reply, ends here
                        // and is reported as ERROR.
                        ex.printStackTrace();

                        OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                        EventBus.getDefault().post(errDetail);
                    }
                } else {
                    OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                    EventBus.getDefault().post(errDetail);
                }
            } else {
                OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                EventBus.getDefault().post(errDetail);
            }
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();

            // Timeouts get their own status string so subscribers can tell them apart from other
            // errors; the request is not retried.
            OrderDetail errDetail = new OrderDetail("mcash_account_validation_timeout", null, payment);
            EventBus.getDefault().post(errDetail);
        } catch (Exception ex) {
            ex.printStackTrace();

            // Any other failure, including I/O errors and exceptions while building the body, is
            // reported as ERROR.
            OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
            EventBus.getDefault().post(errDetail);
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
