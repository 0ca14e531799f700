package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.FirstSecondPair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.FAILED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.LIMIT_EXCEEDED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.NEW_USER;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PASSWORD_NOT_SET;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.REGISTER_USER_API;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.REGISTRATION_REJECTED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

/**
 * Registration job. Each run that gets past the id check hands exactly one FirstSecondPair to the
 * default EventBus: a status label first, then an optional message.
 */
public class RegisterUserTask extends c.a.a.a.i_2 {

    private static final String TAG = RegisterUserTask.class.getSimpleName();
    private final String mobileNumber;
    private final String language;
    private final String pushToken;
    private final String referralCode;
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * The counter is static per class, so only RegisterUserTask instances compete. If tasks are
     * built with ids 1 and then 2, the counter is left at 2, and task 1's n() returns without
     * doing anything.
     */
    private final int requestId = requestCounter.incrementAndGet();

    public RegisterUserTask(String mobileNumber, String pushToken, String language, String referralCode, String deviceUUID) {
        super(createJobParams());
        this.mobileNumber = mobileNumber;
        this.pushToken = pushToken;
        this.language = language;
        this.referralCode = referralCode;
    }

    private static c.a.a.a.o createJobParams() {
        c.a.a.a.o params = new c.a.a.a.o(1);
        params.i();
        params.h();
        return params;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void n() {

        // A skipped run produces no event, so a listener waiting on a stale task never gets a
        // reply.
        if (requestId != requestCounter.get()) {
            // A newer request of this kind has been started
            return;
        }

        try {

            SharedPreferences sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // When no DEVICE_ID is stored, the empty default is sent as deviceUuid.
            String device_id = sharedPreferences.getString(PaymasterConstants.DEVICE_ID, "");

            i.x registerUserClient = new i.x();
            String postUrl = BASE_URL + REGISTER_USER_API;
            // Null and empty referral codes both become "".
            String referralCode1 = referralCode != null && referralCode.length() > 0 ? referralCode : "";

            i.v mediaType = i.v.d("application/json; charset=utf-8");
            ValidationUtils.encode(mobileNumber);
            ValidationUtils.encode(device_id);
            ValidationUtils.encode(referralCode1);
            ValidationUtils.encode(pushToken);

            JSONObject requestJson = new JSONObject();
            // String.valueOf turns a null field into the text "null" rather than leaving the key
            // out.
            requestJson.put("mobileNumber", String.valueOf(mobileNumber));
            requestJson.put("deviceUuid", String.valueOf(device_id));
            requestJson.put("language", String.valueOf(language));
            requestJson.put("pushToken", String.valueOf(pushToken));
            i.b0 postBody = i.b0.d(mediaType, requestJson.toString());

            i.a0.a_2 builder = new i.a0.a_2();
            builder.g(postBody);
            builder.j(postUrl);
            i.a0 registerRequest = builder.b();
            String responseStr = registerUserClient.a(registerRequest).i().a().j();

            Log.d(TAG, "register response: " + responseStr);
            // This is checked on the raw text before parsing, so this label wins even if the body
            // is not JSON or carries another status.
            if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().l(new FirstSecondPair(TEMPORARILY_UNAVAILABLE, null));
            } else {
                JSONObject jsonResponse = new JSONObject(responseStr);

                // getString throws when "status" is absent, and the outer catch then reports
                // FAILED.
                String regStatus = jsonResponse.getString("status");

                // Matching ignores case, but the event always carries the constant or literal
                // spelling, not the server's. Subscribers must compare against these exact
                // strings.
                if (regStatus != null && regStatus.equalsIgnoreCase(SUCCESS)) {
                    // Here and for PASSWORD_NOT_SET, a missing "data" throws, which turns even a
                    // success into FAILED.
                    String dataMessage = jsonResponse.getString("data");
                    EventBus.getDefault().l(new FirstSecondPair(SUCCESS, dataMessage));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(PASSWORD_NOT_SET)) {
                    String dataMessage = jsonResponse.getString("data");
                    EventBus.getDefault().l(new FirstSecondPair(PASSWORD_NOT_SET, dataMessage));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(NEW_USER)) {
                    EventBus.getDefault().l(new FirstSecondPair(NEW_USER, null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("user_exist")) {
                    EventBus.getDefault().l(new FirstSecondPair("user_exist", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(REGISTRATION_REJECTED)) {
                    EventBus.getDefault().l(new FirstSecondPair(REGISTRATION_REJECTED, null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("invalid_mobile_number_format")) {
                    EventBus.getDefault().l(new FirstSecondPair("invalid_mobile_number_format", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(LIMIT_EXCEEDED)) {
                    EventBus.getDefault().l(new FirstSecondPair(LIMIT_EXCEEDED, null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                    EventBus.getDefault().l(new FirstSecondPair("mobile_number_or_device_id_blacklisted", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("invalid_friend")) {
                    EventBus.getDefault().l(new FirstSecondPair("invalid_friend", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(ERROR)) {
                    String dataMessage = jsonResponse.getString("data");
                    // An empty message is reported as null, so listeners need only one check for a
                    // missing message.
                    if (dataMessage != null && !dataMessage.equalsIgnoreCase("")) {
                        EventBus.getDefault().l(new FirstSecondPair(ERROR, dataMessage));
                    } else {
                        EventBus.getDefault().l(new FirstSecondPair(ERROR, null));
                    }
                } else {
                    // Any status not listed above is reported as FAILED. The server's own status
                    // text is dropped and only its message is kept.
                    String dataMessage = jsonResponse.getString("data");
                    if (dataMessage != null && !dataMessage.equalsIgnoreCase("")) {
                        EventBus.getDefault().l(new FirstSecondPair(FAILED, dataMessage));
                    } else {
                        EventBus.getDefault().l(new FirstSecondPair(FAILED, null));
                    }
                }
            }

        } catch (Exception e) {
            // Network, I/O and JSON errors all end here as FAILED with no message.
            e.printStackTrace();
            EventBus.getDefault().l(new FirstSecondPair(FAILED, null));
        }
    }
}
