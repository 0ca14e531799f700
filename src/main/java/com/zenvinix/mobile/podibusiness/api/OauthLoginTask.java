/*
 * Exchanges a username, password, one-time code and login key for OAuth tokens by POSTing a form
 * to the token endpoint, and reports the result on the default EventBus as an
 * AuthWebJobCompletedEvent. The device id is read from shared preferences. It is passed through
 * ValidationUtils.encode along with the credentials before going into the form. A reply carrying
 * access_token yields a SUCCESS event with the token fields, and a reply containing the
 * unavailability marker yields TEMPORARILY_UNAVAILABLE. Anything else, including any exception,
 * yields ERROR with all token fields null. A static counter lets only the newest instance run.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.AuthWebJobCompletedEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.OAUTH_TOKEN_API;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class OauthLoginTask extends com.birbit.android.jobqueue.Job {

    private static final String TAG = OauthLoginTask.class.getSimpleName();
    private final String password;
    private final String username;
    private final String loginKey;
    private final String otpCode;
    /**
     * Static, so all OauthLoginTask instances share one sequence and each constructor takes the
     * next value.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * As in the other tasks, only the newest OauthLoginTask instance proceeds, and earlier ones
     * return from onRun() silently.
     */
    private final int requestId = requestCounter.incrementAndGet();

    public OauthLoginTask(String username, String password, Boolean forgotPasswordRequested, String otpCode, String loginKey) {
        super(createJobParams());
        this.username = username;
        this.password = password;
        this.otpCode = otpCode;
        this.loginKey = loginKey;

        Log.d(TAG, "username: " + username);
    }

    /**
     * Priority 1 and a network requirement. setPersistent(false) keeps the job in memory only, so
     * a pending login is not restored after the process restarts.
     */
    private static com.birbit.android.jobqueue.Params createJobParams() {
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(1);
        params.requireNetwork();
        params.setPersistent(false);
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

            // A client with the library's default timeouts, unlike the 60-second client built in
            // MotorPremiumTask.
            okhttp3.OkHttpClient oauthLoginClient = new okhttp3.OkHttpClient();
            String postUrl = BASE_URL + OAUTH_TOKEN_API;

            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Falls back to an empty string when no device id is stored; that value is still
            // encoded and sent.
            final String deviceId = sharedPreferences.getString(PaymasterConstants.DEVICE_ID, "");


            // The encoded values, not the raw fields, are what go into the form below.
            String nameFinal = ValidationUtils.encode(username);
            String passwordFinal = ValidationUtils.encode(password);
            String deviceIdFinal = ValidationUtils.encode(deviceId);
            String otpCodeFinal = ValidationUtils.encode(otpCode);
            String loginKeyFinal = ValidationUtils.encode(loginKey);

            okhttp3.FormBody.Builder postBodyBuilder = new okhttp3.FormBody.Builder();
            okhttp3.FormBody postBody = postBodyBuilder.build();
            okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
            // Fields "u" and "p" carry the credentials. client_id, grant_type, app, screen and
            // version are fixed values sent with every login.
            builder.add("u", nameFinal);
            builder.add("p", passwordFinal);
            builder.add("client_id", "mobile_api_client");
            builder.add("grant_type", "password");
            builder.add("app", "pm");
            builder.add("screen", "password");
            builder.add("device_id", deviceIdFinal);
            builder.add("otp", otpCodeFinal);
            builder.add("key", loginKeyFinal);
            builder.add("version", "v2");
            postBody = builder.build();

            okhttp3.Request.Builder builder1 = new okhttp3.Request.Builder();
            builder1.header("Content-Type", "application/json");
            builder1.post(postBody);
            builder1.url(postUrl);
            okhttp3.Request oauthTokenRequest = builder1.build();
            // Blocks until the full body is read; a missing body throws and is reported as ERROR
            // by the catch.
            String responseStr = oauthLoginClient.newCall(oauthTokenRequest).execute().body().string();
            // Checked before parsing, so a non-JSON body containing the marker never reaches the
            // JSON parser.
            if (responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new AuthWebJobCompletedEvent(null, null, null, null, null, TEMPORARILY_UNAVAILABLE));
            } else {
                JSONObject jsonObject = new JSONObject(responseStr);
                // Success depends only on access_token being present. Once it is present,
                // token_type, refresh_token, expires_in and scope are all required, and any one
                // missing throws so that ERROR is posted instead of SUCCESS.
                if (jsonObject.has("access_token")) {
                    String accessToken = jsonObject.getString("access_token");
                    String tokenType = jsonObject.getString("token_type");
                    String refreshToken = jsonObject.getString("refresh_token");
                    // org.json also accepts a numeric string here, converting "3600" to 3600.
                    Integer expiresIn = jsonObject.getInt("expires_in");
                    String scope = jsonObject.getString("scope");
                    EventBus.getDefault().post(new AuthWebJobCompletedEvent(accessToken, tokenType, refreshToken,
                            expiresIn, scope, SUCCESS));
                } else {
                    // Valid JSON without an access_token, such as an OAuth error object, ends
                    // here.
                    EventBus.getDefault().post(new AuthWebJobCompletedEvent(null, null, null, null, null, ERROR));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Covers network failures, non-JSON bodies and missing token fields.
            EventBus.getDefault().post(new AuthWebJobCompletedEvent(null, null, null, null, null, ERROR));
        }

    }
}
