/*
 * Pays a loan installment with a stored card by sending a PUT to the in-app loan payment endpoint.
 * The outcome is posted as a KeyLabel event on the default EventBus. onRun sanitizes the four
 * inputs, builds the JSON body by hand, and sorts the reply into success, server error message,
 * invalid token, or failure. An invalid token leads to one token refresh and one recursive rerun,
 * limited by the attempts field.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import com.zenvinix.mobile.podibusiness.data.KeyLabel;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

public class LoanPaymentWebJob extends BaseJob {

    private static final String TAG = LoanPaymentWebJob.class.getSimpleName();
    /**
     * Counter shared by all instances, and each new job takes the next value as its id. A job that
     * is no longer the newest returns at the top of onRun and posts nothing.
     */
    private static final AtomicInteger nextJobId = new AtomicInteger(0);
    private final int jobId = nextJobId.incrementAndGet();
    private final String cardId;
    private final String userPassword;
    private final String threeDSecureId;
    private final String loanInstallmentId;
    /**
     * Counts runs of this instance. The invalid-token branch uses it to allow exactly one refresh
     * and rerun.
     */
    private int attempts;

    public LoanPaymentWebJob(String cardId, String userPassword,
                             String threeDSecureId, String loanInstallmentId) {
        super();
        this.cardId = cardId;
        this.userPassword = userPassword;
        this.threeDSecureId = threeDSecureId;
        this.loanInstallmentId = loanInstallmentId;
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

        attempts++;

        try {

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();

            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueId = preferences.getString(PaymasterConstants.DEVICE_ID, "");

            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

            long start = System.currentTimeMillis();

            // These locals hide the fields of the same names. The body below is built by
            // concatenation, so the sanitized values go in as-is between quotes.
            String cardId = ValidationUtils.sanitize(this.cardId);
            String userEnteredPassword = ValidationUtils.sanitize(this.userPassword);
            String threeDSecureId = ValidationUtils.sanitize(this.threeDSecureId);
            String loanInstallmentId = ValidationUtils.sanitize(this.loanInstallmentId);

            long stop = System.currentTimeMillis();

            String url_inapp_loan_payment_card = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_INAPP_LOAN_PAYMENT_CARD;

            String data = "{\"cardId\":\"" + cardId + "\", " +
                    "\"userEnteredPassword\":\"" + userEnteredPassword + "\", " +
                    "\"threeDSecureId\":\"" + threeDSecureId + "\", " +
                    "\"loanInstallmentId\":\"" + loanInstallmentId + "\"}";

            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, data);

            okhttp3.Request.Builder request = new okhttp3.Request.Builder();
            request.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.put(body);
            request.url(url_inapp_loan_payment_card);

            String response = client.newCall(request.build()).execute().body().string();

            if (response == null) {
                EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
            } else if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
            } else {
                try {
                    JSONObject resObj = new JSONObject(response);
                    if (resObj.has("status") && resObj.getString("status")
                            .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        // A success reply with non-null data posts SUCCESS with data's text. If
                        // data is missing or null, ERROR is posted with an empty message, not
                        // null.
                        if (resObj.has("data") && !resObj.isNull("data")) {
                            String message = resObj.getString("data");
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.SUCCESS, message));
                        } else {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, ""));
                        }
                    } else if (resObj.has("data") && resObj.getString("data") != null) {
                        JSONObject dataObj = resObj.getJSONObject("data");
                        if (dataObj.has("message") && dataObj.getString("message") != null) {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, dataObj.getString("message")));
                        } else {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, ""));
                        }
                    } else if (resObj.has("error") && resObj.getString("error")
                            .equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // Refresh the access token and run the job again
                        if (attempts < 2) {
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                onRun();
                                return;
                            } else {
                                EventBus.getDefault().post(new KeyLabel(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        // Any other shape, such as a non-success status with neither data nor the
                        // invalid-token error, is reported as FAILED.
                        EventBus.getDefault().post(new KeyLabel(PaymasterConstants.FAILED, null));
                    }
                } catch (Exception ob) {
                    ob.printStackTrace();
                    EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            // Triggered by the 60-second limits set above. This catch must stay before the general
            // one, because Java rejects a subclass catch placed after its superclass.
            EventBus.getDefault().post(new KeyLabel("mcash_account_validation_timeout", null));
        } catch (Exception po) {
            po.printStackTrace();
            // All remaining failures, including connection errors, post ERROR with no message.
            EventBus.getDefault().post(new KeyLabel(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Supplies no retry constraint. onRun catches its own exceptions, so the queue rarely sees
        // one.
        return null;
    }

}
