/*
 * Fetches the in-app amount and rate lists from the server as a background job and reports every
 * outcome through the default EventBus as a GroupedEntries event. onRun sends one authorized GET
 * request. It parses the data object's amounts into Category objects and its rates into Repayment
 * objects, then posts both lists with the reply's status. A static counter lets only the newest
 * instance do any work. An invalid-token reply triggers one token refresh and a rerun of onRun on
 * the same instance. Other outcomes post ERROR, TEMPORARILY_UNAVAILABLE or INVALID_TOKEN with null
 * lists.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.GroupedEntries;
import com.zenvinix.mobile.podibusiness.model.Category;
import com.zenvinix.mobile.podibusiness.model.Repayment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.*;

/**
 * This job is used to fetch InApp amounts from the server
 */

public class InAppAmountsFetcher extends BaseJob {
    /**
     * Shared by every instance of the class; each constructor takes the next value, so the highest
     * value always belongs to the newest fetcher.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private static final String TAG = InAppAmountsFetcher.class.getSimpleName();
    /**
     * This instance's number from instanceCounter, fixed at construction and compared with the
     * counter's current value at the start of onRun.
     */
    private final int requestId;

    /**
     * Counts onRun calls on this instance, including the rerun after a token refresh, so the
     * refresh limit holds across that rerun.
     */
    private int retryCount = 0;

    public InAppAmountsFetcher() {
        this.requestId = instanceCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int retryCount, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently constructed fetcher works: with three fetchers created, the
        // counter is 3, so jobs 1 and 2 return here without posting any event.
        if (requestId != instanceCounter.get()) return;

        // Counted before the request so that the recursive onRun() after a token refresh sees 2.
        // The check further down then allows one refresh only.
        retryCount++;

        try{
            //Calling the fetch
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // Each of connect, read and write may take up to 60 seconds before the resulting
            // exception reaches the outer catch and posts ERROR.
            httpClient.connectTimeout(60, TimeUnit.SECONDS);
            httpClient.readTimeout(60, TimeUnit.SECONDS);
            httpClient.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient okHttpClient = httpClient.build();

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            //Setting the content to request
            StringBuilder builder = new StringBuilder().append(BASE_URL)
                    .append(GET_INAPP_AMOUNTS_AND_TENURES);
            final okhttp3.Request.Builder rqbld = new okhttp3.Request.Builder();
            // The token is read from preferences on every run, so the rerun after a refresh sends
            // whatever token is stored at that moment.
            rqbld.header(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(builder.toString());

            okhttp3.Request request = rqbld.build();
            Response response = okHttpClient.newCall(request).execute();
            // The whole body is read into a string before any status check; an I/O failure or a
            // missing body throws into the outer catch, which posts ERROR.
            String jsonData = response.body().string();

            // The unavailable marker is matched as a substring of the raw text, so it decides the
            // outcome even when the body is not valid JSON.
            if (jsonData != null && !jsonData.contains(TEMPORARILY_UNAVAILABLE)){
                try {
                    JSONObject parentObject = new JSONObject(jsonData);

                    // Success needs a status key equal to SUCCESS, ignoring case; that same status
                    // text becomes the event's message.
                    if (parentObject.has("status") && parentObject.getString("status").equalsIgnoreCase(SUCCESS)){
                        String message = parentObject.getString("status");

                        // A missing data object or a missing amounts or rates array throws, and
                        // the inner catch posts ERROR instead of partial lists.
                        JSONObject dataOBject = parentObject.getJSONObject("data");
                        JSONArray amountArray = dataOBject.getJSONArray("amounts");
                        ArrayList<Category> categoryList = new ArrayList<>();
                        for (int i = 0; i < amountArray.length(); i++) {
                            JSONObject jsonObject = amountArray.getJSONObject(i);

                            int id = 0;
                            double amount = 0.0d;
                            int recordStatus = 0;

                            // Absent or null fields keep their zero defaults; an entry that still
                            // fails to convert, such as a non-numeric id, is dropped by the empty
                            // catch while the rest of the list is kept.
                            try {
                                if (jsonObject.has("id") && !jsonObject.isNull("id")){
                                    id = jsonObject.getInt("id");
                                }
                                if (jsonObject.has("amount") && !jsonObject.isNull("amount")){
                                    amount = jsonObject.getDouble("amount");
                                }
                                if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")){
                                    recordStatus = jsonObject.getInt("recordStatus");
                                }

                                Category category = new Category(id, amount, recordStatus);
                                categoryList.add(category);
                            }catch (Exception ex){}
                        }

                        JSONArray rateArray = dataOBject.getJSONArray("rates");
                        ArrayList<Repayment> rateList = new ArrayList<>();
                        for (int i = 0; i < rateArray.length(); i++) {
                            JSONObject jsonObject = rateArray.getJSONObject(i);

                            int id = 0;
                            double interestRate = 0.0d;
                            int recordStatus = 0;
                            int terms = 0;

                            // Same per-entry rule as the amounts: missing fields become 0 and an
                            // entry that throws is skipped.
                            try {
                                if (jsonObject.has("id") && !jsonObject.isNull("id")){
                                    id = jsonObject.getInt("id");
                                }
                                if (jsonObject.has("interestRate") && !jsonObject.isNull("interestRate")){
                                    interestRate = jsonObject.getDouble("interestRate");
                                }
                                if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")){
                                    recordStatus = jsonObject.getInt("recordStatus");
                                }
                                if (jsonObject.has("terms") && !jsonObject.isNull("terms")){
                                    terms = jsonObject.getInt("terms");
                                }

                                Repayment rate = new Repayment(id, terms, interestRate, recordStatus);
                                rateList.add(rate);
                            }catch (Exception ex){}
                        }
                        // Both lists may be empty when the server sends empty arrays; the event
                        // still carries the success status.
                        EventBus.getDefault().post(new GroupedEntries(message, categoryList, rateList));

                    } else if (parentObject.has("error") && parentObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)){
                        // With the increment at the top, the first run sees 1 and may refresh; the
                        // rerun sees 2, so a second invalid-token reply posts ERROR instead of
                        // looping.
                        if (retryCount < 2){
                            // A successful refresh reruns onRun synchronously on this thread; that
                            // rerun repeats the requestId check, so if a newer fetcher exists by
                            // then it returns without any event.
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)){
                                onRun();
                            } else {
                                EventBus.getDefault().post(new GroupedEntries(INVALID_TOKEN, null, null));
                            }
                        } else {
                            EventBus.getDefault().post(new GroupedEntries(ERROR, null, null));
                        }
                    } else {
                        EventBus.getDefault().post(new GroupedEntries(ERROR, null, null));
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    EventBus.getDefault().post(new GroupedEntries(ERROR, null, null));
                }
            } else if (jsonData != null) {
                EventBus.getDefault().post(new GroupedEntries(TEMPORARILY_UNAVAILABLE, null, null));
            } else {
                EventBus.getDefault().post(new GroupedEntries(ERROR, null, null));
            }
        }catch (Exception ex){
            EventBus.getDefault().post(new GroupedEntries(ERROR, null, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
