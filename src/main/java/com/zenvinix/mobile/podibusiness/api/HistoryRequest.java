/*
 * Fetches one page of transaction history, optionally filtered by a search term, and posts the
 * outcome on the default EventBus as a NamedList. onRun() sends an authorized GET, turns each
 * entry of the response's data array into a HistoryItem with amounts scaled down by 100 and
 * formatted, and posts the whole page in one event. It also saves the first entry's id in shared
 * preferences. An INVALID_TOKEN reply triggers one token refresh and a second onRun() on the same
 * instance; other failures post a status string with a null list.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.NamedList;
import com.zenvinix.mobile.podibusiness.model.HistoryItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryRequest extends BaseJob {

    private static final String TAG = HistoryRequest.class.getSimpleName();
    /**
     * Static and shared by every HistoryRequest; each constructor takes the next value, so only
     * the last instance built passes the check in onRun().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    /**
     * Counts onRun() calls on this instance, including the call repeated after a token refresh,
     * and limits that refresh to one.
     */
    private int attempts;
    private int pageNo;
    /**
     * Defaults to empty, so the one-argument constructor sends "search=" with no value.
     */
    private String search = "";

    public HistoryRequest(int pageNo) {
        requestId = requestCounter.incrementAndGet();
        this.pageNo = pageNo;
    }

    public HistoryRequest(int pageNo, String search) {
        requestId = requestCounter.incrementAndGet();
        this.pageNo = pageNo;
        this.search = search;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // Only the most recently created request of this kind is run
        if (requestId != requestCounter.get()) {
            return;
        }

        attempts++;

        try {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // String.valueOf turns a null search into the text "null". URLEncoder encodes a space
            // as "+": page 2 with search "a b" gives "?page_no=2&search=a+b".
            String getHistoryUrl = PaymasterConstants.BASE_URL + PaymasterConstants.GET_HISTORY + "?page_no=" + pageNo + "&search=" + URLEncoder.encode(String.valueOf(search), "UTF-8");

            Log.d(TAG, "GET_HISTORY url: " + getHistoryUrl);

            // The stored access token is sent as-is in the Authorization header, or an empty
            // string if none is stored.
            Request postRequest = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(getHistoryUrl)
                    .build();

            // execute() blocks this job thread until the reply arrives or a 60-second timeout
            // fails it; failures land in the outer catch.
            String responseString = client.newCall(postRequest).execute().body().string();
            String status = "";
            Log.d(TAG, "GET_HISTORY Response: " + responseString);
            if (responseString != null) {
                // A body containing the TEMPORARILY_UNAVAILABLE text anywhere is reported as an
                // outage without being parsed as JSON.
                if(!responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonResponse = new JSONObject(responseString);

                        if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            status = jsonResponse.getString("status");
                            JSONArray moneyArray = jsonResponse.getJSONArray("data");

                            List<HistoryItem> historyItems = new ArrayList<>();

                            for (int i = 0; i < moneyArray.length(); i++) {

                                JSONObject money = moneyArray.getJSONObject(i);

                                // Only the first entry's id is stored, and commit() writes it
                                // synchronously; an empty data array leaves the stored id
                                // unchanged.
                                if (i == 0) {
                                    String id = money.getString("id");
                                    editor.putString(PaymasterConstants.MY_EARNINGS_LAST_ID, id);
                                    editor.commit();
                                }

                                double amountInPoints = money.getDouble("amountInPoints");
                                String transactionType = money.getString("transactionType");
                                String description = money.getString("description");
                                double fee = money.getDouble("fee");
                                double commission = money.getDouble("commission");

                                // getString throws if the key is missing, so an entry without
                                // accountOrMobileNumber fails the whole page with ERROR through
                                // the catch below.
                                Log.d(TAG, "accountOrMobileNumber1: " + money.getString("accountOrMobileNumber"));
                                // isNull is true for a missing key or a JSON null, and either case
                                // gives an empty string.
                                String accountMobileNumber = !money.isNull("accountOrMobileNumber") ? money.getString("accountOrMobileNumber") : "";
                                String reference = !money.isNull("reference") ? money.getString("reference") : "";

                                long createdDate = money.getLong("createdDate");

                                // A negative fee is made positive, so -250 becomes 250 and later
                                // 2.5.
                                if (fee < 0) {
                                    fee = Math.abs(fee);
                                }

                                // Server values are divided by 100 for display: amountInPoints
                                // 12345 gives amount 123.45.
                                double amount = amountInPoints / 100;
                                double fee_amount = 0.0;
                                double commission_amount = 0.0;

                                if (fee > 0) {
                                    fee_amount = fee / 100;
                                }

                                if (commission > 0) {
                                    commission_amount = commission / 100;
                                }

                                String dateTime = ValidationUtils.formatDateTime(createdDate);
                                // The "#" pattern drops the fraction with half-even rounding:
                                // 12345 gives "12345", 123.45 gives "123" and a fee of 2.5 gives
                                // "2". The commission is not formatted this way, so 1.5 is passed
                                // as "1.5" and zero as "0.0".
                                DecimalFormat formatter = new DecimalFormat("#");
                                String amountText = formatter.format(amountInPoints);
                                String amountText2 = formatter.format(amount);
                                String feeText = formatter.format(fee_amount);

                                String telcoRef = "";
                                String utilRef = "";

                                // has() only checks the key, so an absent telcoRef or utilRef
                                // stays empty.
                                if (money.has("telcoRef")) {
                                    telcoRef = money.getString("telcoRef");
                                }

                                if (money.has("utilRef")) {
                                    utilRef = money.getString("utilRef");
                                }

                                historyItems.add(new HistoryItem(amountText, amountText2, dateTime, transactionType, reference, description, telcoRef, utilRef, feeText, commission_amount + "", accountMobileNumber));

                            }

                            // The server's own status text is passed on, and the event carries the
                            // whole page at once.
                            EventBus.getDefault().post(new NamedList(status, historyItems));

                        } else if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                            // On the repeated onRun(), attempts is 2 and the requestId check runs
                            // again. If a newer request was built in the meantime, the repeat
                            // returns at once and this request posts no event.
                            if (attempts < 2) {
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new NamedList(PaymasterConstants.INVALID_TOKEN, null));
                                }

                            } else {
                                EventBus.getDefault().post(new NamedList(PaymasterConstants.ERROR, null));
                            }

                        } else {

                            EventBus.getDefault().post(new NamedList(PaymasterConstants.ERROR, null));

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedList(PaymasterConstants.ERROR, null));

                    }

                } else {

                    EventBus.getDefault().post(new NamedList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));

                }
            } else {

                EventBus.getDefault().post(new NamedList(PaymasterConstants.ERROR, null));

            }

        } catch (Exception e) {

            EventBus.getDefault().post(new NamedList(PaymasterConstants.ERROR, null));

        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // onRun() catches every Exception itself and reports it as an event, so exceptions do not
        // reach this method.
        return null;
    }

}
