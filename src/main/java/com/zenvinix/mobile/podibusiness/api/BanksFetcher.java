package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.SubItemList;
import com.zenvinix.mobile.podibusiness.model.BankBranches;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import c.a.a.a.i_2;
import c.a.a.a.o;
import c.a.a.a.q;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_BANKS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

/**
 * Fetches the bank list and posts exactly one SubItemList, unless a newer instance exists. Every
 * outcome carries a non-null list, empty on any failure.
 */
public class BanksFetcher extends i_2 {

    private static final String TAG = BanksFetcher.class.getSimpleName();
    /**
     * This field is only assigned inside n().
     */
    private SharedPreferences sharedPreferences;
    /**
     * The counter is per class and shared by every BanksFetcher. Only the instance holding the
     * latest id sends the request.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    public BanksFetcher() {
        super(createParams());
    }

    private static o createParams() {
        o params = new o(1);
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
    public void n() {
        // Only the most recently created instance does the work
        if (instanceId != instanceCounter.get()) return;

        try {
            i.x.b_2 clientBuilder = new i.x.b_2();
            clientBuilder.b(60L, TimeUnit.SECONDS);
            clientBuilder.d(60L, TimeUnit.SECONDS);
            clientBuilder.c(60L, TimeUnit.SECONDS);
            i.x okHttpClient = clientBuilder.a();

            String getFeesUrl = BASE_URL + GET_BANKS;


            sharedPreferences = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            i.a0.a_2 requestBuilder = new i.a0.a_2();

            // A missing token sends an empty Authorization value.
            requestBuilder.a(AUTHORIZATION, sharedPreferences.getString(ACCESS_TOKEN, ""));
            requestBuilder.c();
            requestBuilder.j(getFeesUrl);

            String responseStr = okHttpClient.a(requestBuilder.b()).i().a().j();

            if (responseStr != null) {
                // A raw substring match decides "temporarily unavailable" before the body is
                // parsed as JSON.
                if(!responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // The list is created before the status check, so non-success and
                        // missing-status events carry an empty list rather than null.
                        ArrayList<BankBranches> bankBranchesArrayList = new ArrayList<>();
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                                // A success without "data" throws, and the catch posts ERROR with
                                // a fresh empty list.
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    BankBranches bankBranchs = new BankBranches();
                                    // One element that fails to parse aborts the whole list; no
                                    // partial list is ever posted.
                                    bankBranchs.parseJson(jsonArray.getJSONObject(i));
                                    bankBranchesArrayList.add(bankBranchs);
                                }
                                EventBus.getDefault().l(new SubItemList(status, bankBranchesArrayList));
                            } else {
                                // A non-success status is forwarded unchanged with the empty list.
                                EventBus.getDefault().l(new SubItemList(status, bankBranchesArrayList));
                            }
                        } else {
                            EventBus.getDefault().l(new SubItemList(ERROR, bankBranchesArrayList));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().l(new SubItemList(ERROR, new ArrayList<>()));
                    }
                }else{
                    EventBus.getDefault().l(new SubItemList(TEMPORARILY_UNAVAILABLE, new ArrayList<>()));
                }
            } else {
                EventBus.getDefault().l(new SubItemList(ERROR, new ArrayList<>()));
            }
        } catch (Exception e) {
            // Request or network failures post ERROR with an empty list.
            EventBus.getDefault().l(new SubItemList(ERROR, new ArrayList<>()));
        }
    }


    @Override
    protected q s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
