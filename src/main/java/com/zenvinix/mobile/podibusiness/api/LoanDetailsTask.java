package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.model.LoanDetailsEvent;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import c.a.a.a.i_2;
import c.a.a.a.o;
import c.a.a.a.q;
import i.a0;
import i.x;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Fetches one loan by id and posts a LoanDetailsEvent. The loan is non-null only when the status
 * is SUCCESS.
 */
public class LoanDetailsTask extends i_2 {
    private static final String TAG = LoanDetailsTask.class.getSimpleName();

    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    /**
     * Reassigned on every run, before the request is built.
     */
    private SharedPreferences sharedPreferences;

    private final int loanId;

    public LoanDetailsTask(int loanId) {
        super(createJobParams());
        this.loanId = loanId;
    }

    private static o createJobParams() {
        o params = new o(1);
        params.i();
        params.h();
        return params;
    }

    @Override
    public void l() {

    }

    @Override
    protected q s(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    public void n() {
        // Only the most recently created task does its work
        if (requestId != requestCounter.get()) {
            return;
        }
        try {
            x.b_2 clientBuilder = new x.b_2();
            clientBuilder.b(60, TimeUnit.SECONDS);
            clientBuilder.d(60, TimeUnit.SECONDS);
            clientBuilder.c(60, TimeUnit.SECONDS);

            x client = clientBuilder.a();
            // The id is appended in decimal, so a loanId of 42 gives "?loanId=42".
            String getUrl = PaymasterConstants.BASE_URL + PaymasterConstants.GET_LOAN_FOR_ID + "?loanId=" +loanId;
            sharedPreferences = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            a0.a_2 requestBuilder = new a0.a_2();
            requestBuilder.a(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.c();
            requestBuilder.j(getUrl);
            a0 getRequest = requestBuilder.b();

            String responseBody = client.a(getRequest).i().a().j();
            if (responseBody != null) {
                if (!responseBody.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        String status;
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // A body without "status" is reported as ERROR.
                        if (jsonObject.has("status")) {
                            status = jsonObject.getString("status");
                            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                JSONObject jsonDataObject = jsonObject.getJSONObject("data");
                                Loan loan = new Loan();
                                loan.parse(jsonDataObject);
                                EventBus.c().l(new LoanDetailsEvent(status, loan));
                                return;
                            }
                            // A non-SUCCESS status is passed through unchanged, with no loan.
                            EventBus.c().l(new LoanDetailsEvent(status, null));
                            return;
                        }
                        EventBus.c().l(new LoanDetailsEvent(PaymasterConstants.ERROR, null));

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.c().l(new LoanDetailsEvent(PaymasterConstants.ERROR, null));
                    }
                } else {
                    EventBus.c().l(new LoanDetailsEvent(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.c().l(new LoanDetailsEvent(PaymasterConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network failures end here and are reported as ERROR without logging.
            EventBus.c().l(new LoanDetailsEvent(PaymasterConstants.ERROR, null));
        }
    }
}
