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

/**
 * Sends a booking for the given patient, doctor and slot. Unless a newer job exists, each run
 * posts one OrderDetail on the default EventBus carrying the caller's Payment, whatever the
 * outcome.
 */
public class CreateBookingRequest extends BaseJob {

    private static final String TAG = CreateBookingRequest.class.getSimpleName();

    /**
     * This counter belongs to this class alone. Only the most recently constructed booking job
     * sends; older ones return without posting anything.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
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
    private Payment payment;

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
    public void l() {

    }

    // Only the most recently created job performs the request
    @Override
    public void n() {
        if (requestId != requestCounter.get()) {
            return;
        }
        retryCount++;
        try {
            String uuidString = UUID.randomUUID().toString();
            uuidString = uuidString.substring(0, uuidString.indexOf('-'));

            String clintRefNo = UUID.randomUUID().toString();
            clintRefNo = clintRefNo.substring(0, clintRefNo.indexOf('-'));

            i.x.b_2 builder = new i.x.b_2();
            builder.b(60L, TimeUnit.SECONDS);
            builder.d(60L, TimeUnit.SECONDS);
            builder.c(60L, TimeUnit.SECONDS);
            i.x client = builder.a();

            final String sUrl = PaymasterConstants.BASE_URL + PaymasterConstants.POST_CREATE_BOOKING;
            final i.v APPLICATION_JSON = i.v.d("application/json; charset=utf-8");

            final SharedPreferences sharedPrefs = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Post params to be sent to the server
            JSONObject json = new JSONObject();
            // Every field goes through ValidationUtils.sanitize before it is put in the body, and
            // the key names are the field names sent.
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
            // Colons are stripped, so "09:30" is sent as "0930". A null startTime throws here and
            // ends in the generic ERROR event.
            json.put("startTime", ValidationUtils.sanitize(startTime.replace(":", "")));
            json.put("theDate", ValidationUtils.sanitize(theDate));
            json.put("bankCode", ValidationUtils.sanitize(bankCode));
            json.put("email", ValidationUtils.sanitize(email));
            json.put("specializationId", ValidationUtils.sanitize(specializationId));
            json.put("specializationName", ValidationUtils.sanitize(specializationName));

            Log.d(TAG, "POST_CREATE_BOOKING url: " + sUrl);

            Log.d(TAG, "POST_CREATE_BOOKING url: " + json);

            i.b0 body = i.b0.d(APPLICATION_JSON, json.toString());

            i.a0.a_2 request = new i.a0.a_2();
            // An absent access token is sent as an empty header value.
            request.a(PaymasterConstants.AUTHORIZATION, sharedPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.g(body);
            request.j(sUrl);

            i.a0 req = request.b();

            String response = client.a(req).i().a().j();
            Log.d(TAG, "POST_CREATE_BOOKING response: " + response);

            if (response != null) {
                if (!response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {
                        JSONObject responseObj = new JSONObject(response);

                        if (responseObj.has("status")) {

                            String status = responseObj.getString("status");

                            if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                // On success, data must be a JSON object. Any other shape throws
                                // and is reported as ERROR.
                                JSONObject dataObj = responseObj.getJSONObject("data");

                                // This changes the Payment object passed to the constructor, so
                                // the caller's instance now holds the doctor name and hospital
                                // name too.
                                payment.setName(doctorName);
                                payment.setCode(hospitalName);

                                OrderDetail accountBalDetail = new OrderDetail(status, dataObj, payment);
                                // Echoes request fields back to subscribers: phone as subtitle,
                                // patient name as label, title as note, nid as code and email as
                                // status.
                                accountBalDetail.setSubtitle(teleNo);
                                accountBalDetail.setLabel(patientName);
                                accountBalDetail.acceptNote(title);
                                accountBalDetail.setCode(nid);
                                accountBalDetail.setStatus(email);

                                EventBus.c().l(accountBalDetail);

                            } else if (status.equalsIgnoreCase(PaymasterConstants.ERROR)) {

                                // A non-empty data value is passed on as the error message;
                                // getString also turns an object value into its JSON text. Missing
                                // or empty data becomes FAILURE.
                                if (responseObj.has("data") && responseObj.getString("data").length() > 0) {
                                    String data = responseObj.getString("data");
                                    OrderDetail errDetail = new OrderDetail(status, data, null, payment);
                                    EventBus.c().l(errDetail);
                                } else {
                                    OrderDetail errDetail = new OrderDetail(PaymasterConstants.FAILURE, null, payment);
                                    EventBus.c().l(errDetail);
                                }
                            } else {
                                // Any other status is forwarded unchanged, with no data.
                                if (!responseObj.isNull("data") && responseObj.getJSONObject("data") != null && responseObj.get("data") instanceof String) {
                                    OrderDetail errDetail = new OrderDetail(status, null, payment);
                                    EventBus.c().l(errDetail);
                                } else {
                                    OrderDetail errDetail = new OrderDetail(status, null, payment);
                                    EventBus.c().l(errDetail);
                                }
                            }
                        } else {
                            // A reply without a status field counts as ERROR.
                            OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                            EventBus.c().l(errDetail);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                        EventBus.c().l(errDetail);
                    }
                } else {
                    // Unlike the reasons job, the unavailable marker is reported here as plain
                    // ERROR.
                    OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                    EventBus.c().l(errDetail);
                }
            } else {
                OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
                EventBus.c().l(errDetail);
            }
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();

            // Timeouts get their own status string, so subscribers can tell them apart from other
            // failures.
            OrderDetail errDetail = new OrderDetail("mcash_account_validation_timeout", null, payment);
            EventBus.c().l(errDetail);
        } catch (Exception ex) {
            ex.printStackTrace();

            OrderDetail errDetail = new OrderDetail(PaymasterConstants.ERROR, null, payment);
            EventBus.c().l(errDetail);
        }

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int
            runCount, int retryLimit) {
        return null;
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }
}
