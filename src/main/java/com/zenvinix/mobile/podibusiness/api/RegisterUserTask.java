/*
 * Registers a mobile number with the backend by POSTing a JSON object holding the number, the
 * device id from shared preferences, the language and the push token. The result is posted on the
 * default EventBus as a FirstSecondPair: first a status name, second an optional message. The
 * server's "status" is matched, ignoring case, against a fixed list of known statuses. The
 * server's "data" text is forwarded only for SUCCESS, PASSWORD_NOT_SET, ERROR and unrecognized
 * statuses, which are reported as FAILED. The job is persistent and needs network, and a static
 * counter lets only the newest instance run.
 */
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

public class RegisterUserTask extends com.birbit.android.jobqueue.Job {

    private static final String TAG = RegisterUserTask.class.getSimpleName();
    private final String mobileNumber;
    private final String language;
    private final String pushToken;
    private final String referralCode;
    /**
     * Static, so one sequence is shared by every RegisterUserTask instance.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * The counter is static per class, so only RegisterUserTask instances compete. If tasks are
     * built with ids 1 and then 2, the counter is left at 2, and task 1's onRun() returns without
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

    private static com.birbit.android.jobqueue.Params createJobParams() {
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1);
        params.requireNetwork();
        // persist() makes the queue keep this job across app restarts. Every stored field is a
        // String.
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() {

        if (requestId != requestCounter.get()) {
            // A newer request of this kind has been started
            return;
        }

        try {

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // An empty string is used when no device id has been saved.
            String device_id = sharedPreferences.getString(PaymasterConstants.DEVICE_ID, "");

            okhttp3.OkHttpClient registerUserClient = new okhttp3.OkHttpClient();
            String postUrl = BASE_URL + REGISTER_USER_API;
            // A null or empty referral code is normalized to the empty string.
            String referralCode1 = referralCode != null && referralCode.length() > 0 ? referralCode : "";

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
            ValidationUtils.encode(mobileNumber);
            ValidationUtils.encode(device_id);
            ValidationUtils.encode(referralCode1);
            ValidationUtils.encode(pushToken);

            JSONObject requestJson = new JSONObject();
            // String.valueOf turns a null field into the text "null", so a missing value is sent
            // as that four-letter string rather than as JSON null.
            requestJson.put("mobileNumber", String.valueOf(mobileNumber));
            requestJson.put("deviceUuid", String.valueOf(device_id));
            requestJson.put("language", String.valueOf(language));
            requestJson.put("pushToken", String.valueOf(pushToken));
            // The body is sent as UTF-8 JSON with the content type set on the media type.
            okhttp3.RequestBody postBody = okhttp3.RequestBody.create(mediaType, requestJson.toString());

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            builder.post(postBody);
            builder.url(postUrl);
            okhttp3.Request registerRequest = builder.build();
            // Blocks the job thread; a missing body throws and ends in the catch as FAILED.
            String responseStr = registerUserClient.newCall(registerRequest).execute().body().string();

            Log.d(TAG, "register response: " + responseStr);
            // The marker check runs before parsing, so any body containing it counts as
            // unavailable whatever else it holds.
            if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new FirstSecondPair(TEMPORARILY_UNAVAILABLE, null));
            } else {
                JSONObject jsonResponse = new JSONObject(responseStr);

                // getString throws when "status" is absent, so a reply without it goes to the
                // catch and posts FAILED.
                String regStatus = jsonResponse.getString("status");

                // Every comparison ignores case, and each event uses the constant or literal
                // rather than the server's spelling, so "SUCCESS" and "success" post the same
                // name.
                if (regStatus != null && regStatus.equalsIgnoreCase(SUCCESS)) {
                    // "data" is required here; if it is missing, the catch posts FAILED instead of
                    // SUCCESS.
                    String dataMessage = jsonResponse.getString("data");
                    EventBus.getDefault().post(new FirstSecondPair(SUCCESS, dataMessage));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(PASSWORD_NOT_SET)) {
                    String dataMessage = jsonResponse.getString("data");
                    EventBus.getDefault().post(new FirstSecondPair(PASSWORD_NOT_SET, dataMessage));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(NEW_USER)) {
                    // This branch and the other known statuses below it, except ERROR, post no
                    // message.
                    EventBus.getDefault().post(new FirstSecondPair(NEW_USER, null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("user_exist")) {
                    EventBus.getDefault().post(new FirstSecondPair("user_exist", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(REGISTRATION_REJECTED)) {
                    EventBus.getDefault().post(new FirstSecondPair(REGISTRATION_REJECTED, null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("invalid_mobile_number_format")) {
                    EventBus.getDefault().post(new FirstSecondPair("invalid_mobile_number_format", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(LIMIT_EXCEEDED)) {
                    EventBus.getDefault().post(new FirstSecondPair(LIMIT_EXCEEDED, null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                    EventBus.getDefault().post(new FirstSecondPair("mobile_number_or_device_id_blacklisted", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase("invalid_friend")) {
                    EventBus.getDefault().post(new FirstSecondPair("invalid_friend", null));
                } else if (regStatus != null && regStatus.equalsIgnoreCase(ERROR)) {
                    // The message is passed only when it is non-empty; an empty string posts ERROR
                    // with null, and a missing "data" throws and ends as FAILED.
                    String dataMessage = jsonResponse.getString("data");
                    if (dataMessage != null && !dataMessage.equalsIgnoreCase("")) {
                        EventBus.getDefault().post(new FirstSecondPair(ERROR, dataMessage));
                    } else {
                        EventBus.getDefault().post(new FirstSecondPair(ERROR, null));
                    }
                } else {
                    // An unrecognized status is reported as FAILED, carrying the server's message
                    // when it is non-empty.
                    String dataMessage = jsonResponse.getString("data");
                    if (dataMessage != null && !dataMessage.equalsIgnoreCase("")) {
                        EventBus.getDefault().post(new FirstSecondPair(FAILED, dataMessage));
                    } else {
                        EventBus.getDefault().post(new FirstSecondPair(FAILED, null));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions map to FAILED, which keeps local failures apart from a server-reported
            // ERROR.
            EventBus.getDefault().post(new FirstSecondPair(FAILED, null));
        }
    }
}
