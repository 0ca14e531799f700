/*
 * Base class for network jobs on a job queue: each instance gets priority 1, waits for a
 * connection and is not saved across restarts. The lifecycle hooks here are empty. A subclass can
 * call refreshToken after the server rejects its access token. refreshToken posts a form to the
 * OAuth endpoint and writes the new tokens into the shared preferences that subclasses read their
 * Authorization header from. It reports the outcome as a holder whose first field is SUCCESS,
 * ERROR or TEMPORARILY_UNAVAILABLE.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.ValueHolderWithOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseJob extends Job {

    private static final String TAG = BaseJob.class.getSimpleName();

    public BaseJob() {
        super(createParams());
    }

    private static Params createParams() {
        // Priority 1. requireNetwork holds the job until the queue sees a connection.
        // setPersistent(false) keeps it in memory only, so a queued job is gone if the process
        // dies.
        Params params = new Params(1);
        params.requireNetwork();
        params.setPersistent(false);
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    /**
     * Exchanges the stored refresh token for new tokens. It never throws: a network error or bad
     * JSON comes back as an ERROR holder. New tokens are stored as RefreshOAuthTokenWebJob stores
     * them, so a retry sends the new access token.
     */
    protected ValueHolderWithOptions refreshToken(){
        try {
            // A new client with OkHttp's default timeouts is built on each call, unlike the
            // 60-second clients the subclasses build.
            OkHttpClient httpClient = new OkHttpClient();

            String oauthUrl = PaymasterConstants.BASE_URL + PaymasterConstants.OAUTH_TOKEN_API;
            // This is the same preferences file the subclasses read ACCESS_TOKEN from, so the
            // write below is what their next request sends.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = ValidationUtils.formatDeviceId(prefs.getString(PaymasterConstants.DEVICE_ID, ""));

            FormBody.Builder authRequestBody = new FormBody.Builder();
            authRequestBody.add("refresh_token", prefs.getString(PaymasterConstants.REFRESH_TOKEN, ""));
            authRequestBody.add("client_id", "mobile_api_client");
            authRequestBody.add("grant_type", "refresh_token");
            authRequestBody.add("app", "pm");
            authRequestBody.add("device_id", deviceId);
            authRequestBody.add("version", "v2");

            FormBody formBody = authRequestBody.build();
            Request.Builder authRequestBuilder = new Request.Builder();
            authRequestBuilder.post(formBody);
            authRequestBuilder.url(oauthUrl);

            Response oauthResponse = httpClient.newCall(authRequestBuilder.build()).execute();
            String content = oauthResponse.body().string();

            // A body containing the TEMPORARILY_UNAVAILABLE marker anywhere is passed through as
            // that status without parsing. Any other body must parse as a JSON object, or the
            // catch turns it into ERROR.
            if (!content.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject contentAuthJSON = new JSONObject(content);

                // Only the two tokens are checked here. If token_type, expires_in or scope is
                // missing, the getters below throw before anything is stored, and the catch
                // returns ERROR with the old tokens left in place.
                if (contentAuthJSON.has("access_token") && contentAuthJSON.has("refresh_token")) {
                    String accessToken = contentAuthJSON.getString("access_token");
                    String tokenType = contentAuthJSON.getString("token_type");
                    String refreshToken = contentAuthJSON.getString("refresh_token");
                    Integer expireIn = contentAuthJSON.getInt("expires_in");
                    String scope = contentAuthJSON.getString("scope");
                    // The access token gets a Bearer prefix so callers can put the stored value
                    // straight into the header, while the returned holder carries the raw token.
                    // commit writes synchronously, so the new tokens are saved before this method
                    // returns.
                    prefs.edit().putString(PaymasterConstants.ACCESS_TOKEN, "Bearer " + accessToken).putString(PaymasterConstants.REFRESH_TOKEN, refreshToken).commit();

                    return new ValueHolderWithOptions(PaymasterConstants.SUCCESS, accessToken, tokenType, refreshToken, expireIn, scope);
                }
                else {
                    // A parsable reply without both tokens returns ERROR and leaves the stored
                    // tokens unchanged.
                    return new ValueHolderWithOptions(PaymasterConstants.ERROR, null, null, null, null, null);
                }

            } else {
                return new ValueHolderWithOptions(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null, null, null, null, null);
            }

        }catch (Exception ex){
            ex.printStackTrace();
            return new ValueHolderWithOptions(PaymasterConstants.ERROR, null, null, null, null, null);
        }
    }
}
