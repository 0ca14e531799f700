/*
 * Fetches one page of history with the stored access token and turns each entry, according to its
 * expenseType, into a TopupHistoryItem. As in the other requests, a static counter lets only the
 * newest instance run. When the reply reports an invalid token, the inherited refreshToken() is
 * called. If that succeeds, onRun() calls itself once more, and attemptCount limits this to one
 * rerun. Parsing a type-2 entry at the head of the page also stores its id in shared preferences
 * as MY_TOPUPS_LAST_ID.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.model.TopupHistoryItem;
import com.zenvinix.mobile.podibusiness.data.NamedItems;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of history. Every outcome, the invalid-token ones included, is posted as
 * NamedItems.
 */
public class TransactionHistoryRequest extends BaseRequest {
    private static final String TAG = TransactionHistoryRequest.class.getSimpleName();
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int pageNumber;

    private final int requestId;
    private int attemptCount;

    public TransactionHistoryRequest(int pageNumber) {
        requestId = requestCounter.incrementAndGet();
        this.pageNumber = pageNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int statusCode, Throwable t) {

    }

    @Override
    public void onRun() {
        // Only the most recently created request is executed
        if (requestId != requestCounter.get()) {
            return;
        }
        // Each run of onRun(), including the retry below, adds one here. This caps the token refresh
        // at a single retry.
        attemptCount++;

        try {
            final okhttp3.OkHttpClient.Builder loginBuilder = new okhttp3.OkHttpClient.Builder();
            loginBuilder.connectTimeout(60L, TimeUnit.SECONDS);
            loginBuilder.readTimeout(60L, TimeUnit.SECONDS);
            loginBuilder.writeTimeout(60L, TimeUnit.SECONDS);

            final okhttp3.OkHttpClient loginClient = loginBuilder.build();

            // For example, pageNumber 2 gives BASE_URL + GET_HISTORY + "?page_no=2".
            final String httpUrl = PaymasterConstants.BASE_URL + PaymasterConstants.GET_HISTORY + "?"+ "page_no=" + pageNumber;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // This editor is used only when the first entry of the page is type 2.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            okhttp3.Request get = new okhttp3.Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(httpUrl)
                    .build();

            String result = loginClient.newCall(get)
                    .execute()
                    .body().string();

            if (result == null) {
                EventBus.getDefault().post(new NamedItems(PaymasterConstants.ERROR, null));
            } else if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new NamedItems(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // getString throws if status is absent, and the catch below reports that as
                    // ERROR.
                    String status = jsonObject.getString("status");
                    if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        List<TopupHistoryItem> names = new ArrayList<TopupHistoryItem>();
                        for (int index = 0; index < data.length(); index++) {
                            JSONObject object = data.getJSONObject(index);
                            // Entries other than types 1 and 2 hit the continue below. The posted
                            // list can therefore be shorter than data.
                            int expenseType = object.getInt("expenseType");
                            TopupHistoryItem menuItem = null;
                            if (expenseType == 1){
                                String reloadRequestStatus = object.getString("reloadRequestStatus");
                                String mobileNumber = object.getString("mobileNumber");
                                String requestedBy = object.getString("requestedBy");
                                String telco = object.getString("telco");
                                long createdDate = object.getLong("createdDate");
                                // This is integer division and truncates: 12345 points become 123,
                                // shown as "123".
                                long amountInPoints = object.getLong("amountInPoints")/100;

                                menuItem = new TopupHistoryItem(expenseType, reloadRequestStatus, mobileNumber, String.valueOf(amountInPoints), telco, createdDate,"", "", "");
                            } else if (expenseType == 2){
                                // Only the first element of the page can set MY_TOPUPS_LAST_ID,
                                // and only if it is type 2. commit() writes synchronously before
                                // parsing continues.
                                if (index == 0){
                                    String nextKey = object.getString("id");
                                    editor.putString(PaymasterConstants.MY_TOPUPS_LAST_ID, nextKey);
                                    editor.commit();
                                }

                                double amountInPoints = object.getDouble("amountInPoints");
                                long createdDate = object.getLong("createdDate");
                                String description = object.getString("description");
                                String reference = object.getString("reference");

                                ValidationUtils.validateTimestamp(createdDate);

                                // The pattern "#" keeps no fraction digits and rounds half-even.
                                // 12350 points give "12350" and 123.5, which prints as "124".
                                // 12345 points give 123.45, which prints as "123".
                                DecimalFormat format = new DecimalFormat("#");
                                String newAmountInPoints = format.format(amountInPoints);
                                String amountInNaira = format.format(amountInPoints/100);

                                // Type-2 items leave status, mobile number and telco blank. Type-1
                                // items leave the points, description and reference fields blank
                                // instead.
                                menuItem = new TopupHistoryItem(expenseType, "", "", amountInNaira, "", createdDate, newAmountInPoints, description, reference);
                            } else {
                                continue;
                            }

                            names.add(menuItem);
                        }
                        // The list is posted with the server's own status text. An empty data
                        // array posts an empty list, not null.
                        EventBus.getDefault().post(new NamedItems(status, names));
                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)){
                        // On the first attempt, a successful refresh reruns onRun(). attemptCount is
                        // then 2, so a second invalid-token reply posts ERROR. If a newer request
                        // has been created in between, the rerun posts nothing.
                        if (attemptCount < 2) {
                            // Retry once the access token has been refreshed
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                                onRun();
                            } else {
                                // If the refresh fails or returns nothing, listeners get
                                // INVALID_TOKEN rather than ERROR, so they can tell an expired
                                // session apart from other failures.
                                EventBus.getDefault().post(new NamedItems(PaymasterConstants.INVALID_TOKEN, null));
                            }
                        } else {
                            EventBus.getDefault().post(new NamedItems(PaymasterConstants.ERROR, null));
                        }
                    } else {
                        // Any other non-success reply without an invalid-token error is posted as
                        // ERROR with a null list.
                        EventBus.getDefault().post(new NamedItems(PaymasterConstants.ERROR, null));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    EventBus.getDefault().post(new NamedItems(PaymasterConstants.ERROR, null));
                }

            }
        } catch (Exception exception) {
            // Network failures and timeouts from the call end here as ERROR, without a stack
            // trace.
            EventBus.getDefault().post(new NamedItems(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable,
                                                    int attemptsSoFar,
                                                    int maxRetryAttempts) {
        return null;
    }

}
