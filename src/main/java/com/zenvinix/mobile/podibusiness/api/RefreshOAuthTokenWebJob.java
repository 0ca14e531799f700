package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.ValueHolderWithOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Exchanges the stored refresh token for new tokens, saves them, and posts a
 * ValueHolderWithOptions event.
 */
public class RefreshOAuthTokenWebJob extends c.a.a.a.i_2 {

    private static final String TAG = RefreshOAuthTokenWebJob.class.getSimpleName();
    /**
     * This counter is per class, so refresh jobs supersede only older refresh jobs, not jobs of
     * other kinds.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int jobId = instanceCounter.incrementAndGet();

    public RefreshOAuthTokenWebJob(){
        super(createOptions());
    }

    // job options with priority 1
    private static c.a.a.a.o createOptions(){
        c.a.a.a.o options = new c.a.a.a.o(1);
        options.i();
        options.h();
        return options;
    }

    @Override
    public void l() {
    }

    @Override
    public void n() {
        // only the most recently created job of this kind runs
        if (jobId != instanceCounter.get()) {
            return;
        }

        //http post
        try {
            // Unlike the other jobs, no explicit 60-second settings are applied to this client.
            i.x client = new i.x();

            final String POST_URL = PaymasterConstants.BASE_URL
                    + PaymasterConstants.OAUTH_TOKEN_API;

            SharedPreferences mPrefs = b()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // If no device id is stored, the empty string is what gets encoded.
            String deviceID = mPrefs.getString(PaymasterConstants.DEVICE_ID, "");
            deviceID = ValidationUtils.encodeDeviceId(deviceID);

            i.q.a_2 formBuilder = new i.q.a_2();
            formBuilder.a("refresh_token",
                                mPrefs.getString(PaymasterConstants.REFRESH_TOKEN, ""));
            formBuilder.a("client_id", "mobile_api_client");
            formBuilder.a("grant_type", "refresh_token");
            formBuilder.a("app", "pm");
            formBuilder.a("device_id", deviceID);
            formBuilder.a("version", "v2");
            i.q formBody = formBuilder.b();

            i.a0.a_2 requestBuilder = new i.a0.a_2();
            requestBuilder.g                  (formBody);
            requestBuilder.j                (POST_URL);
            i.a0 postRequest = requestBuilder.b();

            String responseData = client.a(postRequest).i().a().j();

            // The body holds tokens, so only its arrival is logged.
            Log.d(TAG, "oauth response received");
            // A null body throws here and is reported as ERROR. An outage page is reported as
            // TEMPORARILY_UNAVAILABLE, which is kept separate from ERROR.
            if (responseData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().l(new ValueHolderWithOptions(
                        PaymasterConstants.TEMPORARILY_UNAVAILABLE, null, null, null, null, null));
                return;
            }

            JSONObject jObject = new JSONObject(responseData);

            // Every field is read before anything is saved. If token_type, expires_in or scope is
            // missing, getString or getInt throws and the stored tokens stay unchanged.
            if (jObject.has("access_token") && jObject.has("refresh_token")) {

                String access_token = jObject.getString("access_token");
                String token_type = jObject.getString("token_type");
                String refresh_token = jObject.getString("refresh_token");
                Integer expires_in = jObject.getInt("expires_in");
                String scope = jObject.getString("scope");

                SharedPreferences.Editor editor = mPrefs.edit();
                // The prefix is stored with the token because the other jobs send this value as-is
                // in the authorization header.
                editor.putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + access_token);
                editor.putString(PaymasterConstants.REFRESH_TOKEN, refresh_token);
                // commit writes synchronously, so the new tokens are saved before SUCCESS is
                // posted. A job rerun on that event reads them.
                editor.commit();

                // The event carries the bare access token, without the "Bearer " prefix.
                EventBus.getDefault().l(
                        new ValueHolderWithOptions(PaymasterConstants.SUCCESS,
                                access_token, token_type, refresh_token, expires_in, scope));
            }else{
                EventBus.getDefault().l(new ValueHolderWithOptions(
                        PaymasterConstants.ERROR, null, null, null, null, null));
            }

        }  catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().l(new ValueHolderWithOptions(
                    PaymasterConstants.ERROR, null, null, null, null, null));
        }
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
