package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.SerializableNamedSectionsList;
import com.zenvinix.mobile.podibusiness.model.Loan;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import i.a0;
import i.x;

/**
 * Fetches one page of loans and reports the outcome only by posting a
 * SerializableNamedSectionsList on the EventBus.
 */
public class GetAllLoansWebJob extends c.a.a.a.i_2 {

    private static final String TAG = GetAllLoansWebJob.class.getSimpleName();
    private final int jobId;
    /**
     * Shared by every instance; each constructor takes the next value, so the newest job holds the
     * highest id.
     */
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private final int pageNo;
    private SharedPreferences prefs;

    /**
     * pageNo is appended unchanged as the query value, e.g. 3 gives "...?pageNo=3".
     */
    public GetAllLoansWebJob(int pageNo) {
        super(createParams());

        jobId = jobCounter.incrementAndGet();
        this.pageNo = pageNo;

    }

    private static c.a.a.a.o createParams() {
        return new c.a.a.a.o(1)
                .i()
                .h();
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int reason, Throwable throwable) {
    }

    @Override
    public void n() {

        // Only the most recently created job of this kind runs its request
        if (jobId != jobCounter.get()) {
            // A superseded job ends here without posting anything, so a listener waiting on it
            // hears nothing.
            return;
        }

        try {
            x.b_2 clientBuilder = new x.b_2();

            clientBuilder.b(60, TimeUnit.SECONDS)
                    .d(60, TimeUnit.SECONDS)
                    .c(60, TimeUnit.SECONDS);

            x client = clientBuilder.a();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_ALL_LOANS + "?pageNo=" + pageNo ;

            prefs = b().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, 0);

            Log.d(TAG, "GetAllLoansWebJob url: " + url);

			a0.a_2 requestBuilder = new a0.a_2();
			requestBuilder.a(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.c();
            requestBuilder.j(url);
            a0 request = requestBuilder.b();

            String result = client.a(request).i().a().j();

            Log.d(TAG, "GetAllLoansWebJob result: " + result);

            // A body containing the TEMPORARILY_UNAVAILABLE marker anywhere is reported as that
            // state and not parsed as JSON.
            if (result != null && !result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    ArrayList<Loan> loanList = new ArrayList<>();

                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");

                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            // On success "data" must be an array; if it is missing or of another
                            // type, the catch below posts ERROR with an empty list.
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                Loan loan ;
                                loan = new Loan();

                                JSONObject jsonObjectLoan = dataArray.getJSONObject(i);

                                loan.fromJson(jsonObjectLoan);

                                loanList.add(loan);
                            }

                            EventBus.c().l(new SerializableNamedSectionsList(status, loanList));
                        } else {
                            // Any other status string is passed through with the empty list, so
                            // subscribers must handle values besides SUCCESS and ERROR.
                            EventBus.c().l(new SerializableNamedSectionsList(status, loanList));
                        }

                    } else {
                        // A reply without a status field counts as ERROR.
                        EventBus.c().l(new SerializableNamedSectionsList(PaymasterConstants.ERROR, loanList));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.c().l(new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));
                }

            } else if (result != null) {
                EventBus.c().l(new SerializableNamedSectionsList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
            } else {
                EventBus.c().l(new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));
            }
        } catch (Exception e) {
            // Failures while building or sending the request also post ERROR, with an empty list
            // rather than null.
            EventBus.c().l(new SerializableNamedSectionsList(PaymasterConstants.ERROR, new ArrayList<>()));

        }
    }

    @Override
    protected c.a.a.a.q s(Throwable throwable, int currentRetryCount, int maxRetryCount) {
        return null;
    }


}
