/*
 * Pays a loan instalment with a stored card as a queued background job and reports the outcome on
 * the default EventBus as a KeyLabel. The constructor keeps the card id, the password the user
 * entered, the threeDSecureId and the instalment id. onRun encrypts each value with
 * ValidationUtils.encrypt and sends them in a PUT with the stored access token. It then maps the
 * JSON reply to a status and a message. An INVALID_TOKEN reply triggers one token refresh through
 * BaseJob and a nested onRun, limited by retryCount, and a socket timeout is reported under its
 * own key.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.KeyLabel;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class LoanPaymentCardRequest extends BaseJob {

    private static final String TAG = LoanPaymentCardRequest.class.getSimpleName();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * The shared counter advances on each construction, so only the newest instance passes the
     * check at the top of onRun.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private final String cardId;
    private final String userPassword;
    private final String threeDSecureId;
    private final String loanInstallmentId;
    /**
     * Counts onRun passes on this instance, including the nested pass after a refresh. The refresh
     * is allowed only while it is below 2, which means only on the first pass.
     */
    private int retryCount;


    public LoanPaymentCardRequest(String cardId, String userPassword, String threeDSecureId, String loanInstallmentId) {
        this.cardId = cardId;
        this.userPassword = userPassword;
        this.threeDSecureId = threeDSecureId;
        this.loanInstallmentId = loanInstallmentId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        // A payment request built after this one makes this run return without sending or posting
        // anything.
        if (instanceId != instanceCounter.get())
            return; // skip stale request

        ++retryCount;
        try {
            OkHttpClient client = null;

            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            okHttpClient.connectTimeout(60, TimeUnit.SECONDS);
            okHttpClient.readTimeout(60, TimeUnit.SECONDS);
            okHttpClient.writeTimeout(60, TimeUnit.SECONDS);

            client = okHttpClient.build();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String DEVICE_ID = sharedPreferences.getString(PaymasterConstants.DEVICE_ID, "");



            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            long timeStart = System.currentTimeMillis();
            // All four values are encrypted before sending. Any exception thrown while encrypting
            // is caught by the outer catch and posts ERROR.
            String encryptedCardId = ValidationUtils.encrypt(this.cardId);
            String encryptedPassword = ValidationUtils.encrypt(this.userPassword);
            String encrytpted3DId = ValidationUtils.encrypt(this.threeDSecureId);
            String encryptedInstallmentId = ValidationUtils.encrypt(this.loanInstallmentId);
            long timeElapsed = System.currentTimeMillis() - timeStart;

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_LOAN_PAYMENT_CARD;
            // The JSON is assembled by hand: each encrypted value is placed verbatim between
            // double quotes, so its characters go into the body unchanged.
            RequestBody body = RequestBody.create(JSON, "{\"cardId\":\"" + encryptedCardId + "\", \"userEnteredPassword\":\"" + encryptedPassword + "\", \"threeDSecureId\":\"" + encrytpted3DId + "\", \"loanInstallmentId\":\"" + encryptedInstallmentId + "\"}");
            Request.Builder builder = new Request.Builder();
            builder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            builder.put(body);
            builder.url(url);
            Request request = builder.build();
            String jsonResponse = client.newCall(request).execute().body().string();


            // A body containing TEMPORARILY_UNAVAILABLE is reported as ERROR with no label, not as
            // a separate status.
            if (jsonResponse != null && !jsonResponse.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                try {
                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        // On SUCCESS the data text reaches subscribers as the label. A missing or
                        // JSON-null data field posts ERROR with an empty label instead.
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                            String data = jsonObject.getString("data");
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.SUCCESS, data));
                        } else {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, ""));
                        }
                    } else if (jsonObject.has("data") && jsonObject.getString("data") != null) {
                        JSONObject jS = jsonObject.getJSONObject("data");
                        if (jS.has("message") && jS.getString("message") != null) {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, jS.getString("message")));
                        } else {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, ""));
                        }
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        //Call refresh token
                        if (retryCount < 2) {
                            // This is reached only when data is absent. The first pass (retryCount
                            // 1) refreshes and reruns; the rerun sees 2 and posts ERROR if the
                            // token is still rejected.
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                onRun();
                            } else {
                                EventBus.getDefault().post(new KeyLabel(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        // The reply has no success status, no data and no invalid-token error, so
                        // it is reported as FAILED.
                        EventBus.getDefault().post(new KeyLabel(PaymasterConstants.FAILED, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
                }
            } else {
                EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new KeyLabel("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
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
