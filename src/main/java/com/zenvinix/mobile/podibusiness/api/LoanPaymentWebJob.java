package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import c.a.a.a.q;

import com.zenvinix.mobile.podibusiness.data.KeyLabel;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Pays a loan installment with a stored card. The result goes to the default EventBus as a
 * KeyLabel of outcome and message. After a token refresh, attempts allows only one rerun.
 */
public class LoanPaymentWebJob extends BaseJob {

    private static final String TAG = LoanPaymentWebJob.class.getSimpleName();
    private static final AtomicInteger nextJobId = new AtomicInteger(0);
    private final int jobId = nextJobId.incrementAndGet();
    private final String cardId;
    private final String userPassword;
    private final String threeDSecureId;
    private final String loanInstallmentId;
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
    public void l() {
    }

    @Override
    protected void m(int failureCount, Throwable t) {

    }

    @Override
    public void n() {
        // Only the most recently created job of this type runs
        if (jobId != nextJobId.get()) {
            return;
        }

        // Counts this run and any rerun. The second run sees 2, so another invalid-token reply
        // ends as ERROR.
        attempts++;

        try {

            i.x.b_2 b = new i.x.b_2();

            b.b(60, TimeUnit.SECONDS);
            b.d(60, TimeUnit.SECONDS);
            b.c(60, TimeUnit.SECONDS);

            i.x client = b.a();
            SharedPreferences preferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueId = preferences.getString(PaymasterConstants.DEVICE_ID, "");

            i.v mediaType = i.v.d("application/json; charset=utf-8");

            long start = System.currentTimeMillis();

            // Only these local copies are sanitized and the fields keep the values as given. A
            // rerun therefore sanitizes the same input again.
            String cardId = ValidationUtils.sanitize(this.cardId);
            String userEnteredPassword = ValidationUtils.sanitize(this.userPassword);
            String threeDSecureId = ValidationUtils.sanitize(this.threeDSecureId);
            String loanInstallmentId = ValidationUtils.sanitize(this.loanInstallmentId);

            long stop = System.currentTimeMillis();

            String url_inapp_loan_payment_card = PaymasterConstants.BASE_URL + PaymasterConstants.PUT_INAPP_LOAN_PAYMENT_CARD;

            // The JSON is assembled by hand, with each value placed between double quotes exactly
            // as sanitize returned it.
            String data = "{\"cardId\":\"" + cardId + "\", " +
                    "\"userEnteredPassword\":\"" + userEnteredPassword + "\", " +
                    "\"threeDSecureId\":\"" + threeDSecureId + "\", " +
                    "\"loanInstallmentId\":\"" + loanInstallmentId + "\"}";

            i.b0 body = i.b0.d(mediaType, data);

            i.a0.a_2 request = new i.a0.a_2();
            request.a(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            request.h(body);
            request.j(url_inapp_loan_payment_card);

            String response = client.a(request.b()).i().a().j();

            if (response == null) {
                EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, null));
            } else if (response.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, null));
            } else {
                try {
                    JSONObject resObj = new JSONObject(response);
                    if (resObj.has("status") && resObj.getString("status")
                            .equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        if (resObj.has("data") && !resObj.isNull("data")) {
                            String message = resObj.getString("data");
                            EventBus.getDefault().l(new KeyLabel(PaymasterConstants.SUCCESS, message));
                        } else {
                            // A success without data still counts as ERROR, with an empty message
                            // rather than null.
                            EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, ""));
                        }
                    } else if (resObj.has("data") && resObj.getString("data") != null) {
                        JSONObject dataObj = resObj.getJSONObject("data");
                        if (dataObj.has("message") && dataObj.getString("message") != null) {
                            EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, dataObj.getString("message")));
                        } else {
                            EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, ""));
                        }
                    } else if (resObj.has("error") && resObj.getString("error")
                            .equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // Refresh the access token and run the job again
                        if (attempts < 2) {
                            if (refreshToken() != null && refreshToken().a().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                // The rerun goes through the job-id check again and proceeds only
                                // if no newer loan payment job was created.
                                n();
                                return;
                            } else {
                                EventBus.getDefault().l(new KeyLabel(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        // A reply with no success status, no "data" and no invalid-token error is
                        // reported as FAILED, not ERROR.
                        EventBus.getDefault().l(new KeyLabel(PaymasterConstants.FAILED, null));
                    }
                } catch (Exception ob) {
                    ob.printStackTrace();
                    EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, null));
                }
            }

        } catch (SocketTimeoutException e) {
            // This catch must stay above the general one, because Java rejects a subclass catch
            // placed after its superclass. A timeout during the request lands here and is sent
            // under its own literal key, which receivers must match.
            e.printStackTrace();

            EventBus.getDefault().l(new KeyLabel("mcash_account_validation_timeout", null));
        } catch (Exception po) {
            po.printStackTrace();
            EventBus.getDefault().l(new KeyLabel(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
