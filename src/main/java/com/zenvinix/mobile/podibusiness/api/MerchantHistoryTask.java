/*
 * Builds a GET request for a merchant's transaction history over a date range and runs it with a
 * fresh OkHttp client. It turns the JSON reply into ItemGroup lists of OrderItem rows, plus sales
 * and earned totals. Every outcome, success or failure, is posted on the default EventBus as a
 * GeoEntry rather than returned. A static counter lets only the most recently constructed task
 * run. An INVALID_TOKEN reply triggers at most one token refresh and re-run of onRun within the
 * same task.
 */
package com.zenvinix.mobile.podibusiness.api;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_MERCHANT_TRANSACTION_HISTORY;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.GeoEntry;
import com.zenvinix.mobile.podibusiness.model.ItemGroup;
import com.zenvinix.mobile.podibusiness.model.OrderItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the merchant transaction history for one type, sub-user and date range. The result goes
 * to EventBus.getDefault().post as a GeoEntry, grouped by payment type. Failures arrive as a GeoEntry
 * with null groups and zero totals.
 */
public class MerchantHistoryTask extends BaseJob {


    /**
     * Query values captured at construction; onRun reads them and never changes them.
     */
    private int type;
    private String subUserId;
    private String fromDate;
    private String toDate;


    private static final String TAG = MerchantHistoryTask.class.getSimpleName();
    /**
     * Each construction takes the next counter value, so after three tasks are built they hold 1,
     * 2 and 3, and only the one holding 3 matches taskCounter in onRun; older ones return without
     * posting anything.
     */
    private final int taskId = taskCounter.incrementAndGet();
    /**
     * Shared by every instance of this class only; the other task classes each keep their own
     * counter.
     */
    private static final AtomicInteger taskCounter = new AtomicInteger(0);
    /**
     * Counts onRun calls on this task, including the re-run after a token refresh; the
     * INVALID_TOKEN branch reads it to allow a single retry.
     */
    private int attempts;

    /**
     * Stores the arguments as given; the dates are encoded only when onRun builds the URL, so a
     * null date fails there, inside the try, and ends as an ERROR event.
     */
    public MerchantHistoryTask(int type, String fromDate, String toDate, String subUserId) {

        this.type = type;
        this.subUserId = subUserId;
        this.fromDate = fromDate;
        this.toDate = toDate;


    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }


    @Override
    public void onRun() {
        if (taskId != taskCounter.get()) {
            return; // Immediately exit: task has been superseded
        }
        attempts++;
        try {

            // A new client with 60-second connect, read and write timeouts is built on every call,
            // so the re-run after a token refresh gets its own client too.
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();



            // Only the two dates are URL-encoded as UTF-8, so a space becomes + and a colon
            // becomes %3A; type and subUserId are appended as they are, and a null subUserId
            // appears as the text null.
            String encodedFromDate = URLEncoder.encode(fromDate, "utf-8");
            String encodedToDate = URLEncoder.encode(toDate, "utf-8");

            String url = BASE_URL + GET_MERCHANT_TRANSACTION_HISTORY+
                    "?type="+this.type+
                    "&subUserId="+this.subUserId+
                    "&toDate="+encodedToDate+
                    "&fromDate="+encodedFromDate;

            android.util.Log.d(TAG, "GET_MERCHANT_TRANSACTION_HISTORY url: "+url);
            android.util.Log.d(TAG, "GET_MERCHANT_TRANSACTION_HISTORY toDate: "+toDate);
            android.util.Log.d(TAG, "GET_MERCHANT_TRANSACTION_HISTORY fromDate: "+fromDate);
            android.util.Log.d(TAG, "GET_MERCHANT_TRANSACTION_HISTORY subUserId: "+subUserId);



            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // The stored access token goes into the Authorization header; when none is saved the
            // header value is empty.
            requestBuilder.header(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);

            // Blocks the job thread until the whole body is read; network failures and timeouts
            // throw here and reach the outer catch, which posts ERROR.
            String callResponse = client.newCall(requestBuilder.build()).execute().body().string();
            android.util.Log.d(TAG, "GET_MERCHANT_TRANSACTION_HISTORY Response: "+callResponse);


            if (callResponse != null) {

                // A substring test on the raw body, before any JSON parsing, so that token
                // anywhere in the text yields a TEMPORARILY_UNAVAILABLE GeoEntry with no groups.
                if(callResponse.contains(TEMPORARILY_UNAVAILABLE)){

                    EventBus.getDefault().post(new GeoEntry(TEMPORARILY_UNAVAILABLE, null, 0, 0));

                }else {

                    try {
                        JSONObject jsonResponse = new JSONObject(callResponse);
                        // A status other than SUCCESS posts nothing here; control falls through to
                        // the error check below.
                        if(jsonResponse.has("status")){

                            String status = jsonResponse.getString("status");

                            if(status.equalsIgnoreCase(SUCCESS)){

                                // data must hold sales, earned and mainPojoList; a missing or
                                // mistyped key throws JSONException, which the inner catch reports
                                // as ERROR, so a half-built list is never posted.
                                JSONObject dataObject = jsonResponse.getJSONObject("data");
                                double sales = dataObject.getDouble("sales");
                                double earned = dataObject.getDouble("earned");


                                List<OrderItem> orderItems;

                                JSONArray mainPojoList = dataObject.getJSONArray("mainPojoList");


                                // Each mainPojoList entry becomes one ItemGroup named by its
                                // paymentTypeName, kept in response order; an empty array posts
                                // SUCCESS with an empty list.
                                List<ItemGroup> itemGroups = new ArrayList<ItemGroup>();
                                for (int i = 0; i < mainPojoList.length(); i++) {

                                    JSONObject mainPojoListObj = mainPojoList.getJSONObject(i);
                                    String paymentTypeName = mainPojoListObj.getString("paymentTypeName");

                                    ItemGroup _itemGroup = new ItemGroup();
                                    _itemGroup.setName(paymentTypeName);


                                    // A fresh list per group, so no two groups share items.
                                    orderItems = new ArrayList<OrderItem>();

                                    JSONArray itemsList = mainPojoListObj.getJSONArray("itemsList");


                                    // Each item maps name to name, count to quantity and sales to
                                    // price; for example name Tea, count 3, sales 450.0 becomes an
                                    // OrderItem with quantity 3 and price 450.0.
                                    for (int j = 0; j < itemsList.length(); j++) {

                                        JSONObject itemsListObj = itemsList.getJSONObject(j);
                                        String name = itemsListObj.getString("name");
                                        int count = itemsListObj.getInt("count");
                                        double sales_ = itemsListObj.getDouble("sales");

                                        android.util.Log.d(TAG, "itemsList obj: "+itemsListObj);

                                        OrderItem orderItem = new OrderItem();
                                        orderItem.setName(name);
                                        orderItem.setQuantity(count);
                                        orderItem.setPrice(sales_);

                                        orderItems.add(orderItem);

                                    }

                                    _itemGroup.setItems(orderItems);
                                    itemGroups.add(_itemGroup);


                                }


                                // status is posted as the server sent it, having matched SUCCESS
                                // ignoring case; the return skips the error handling below.
                                EventBus.getDefault().post(new GeoEntry(status, itemGroups, sales, earned));


                                return;


                            }

                        }

                        // Reached when status is absent or not SUCCESS; a reply with neither a
                        // success status nor an error key is reported as plain ERROR.
                        if(jsonResponse.has("error")){

                            String error = jsonResponse.getString("error");

                            if(error.equalsIgnoreCase(INVALID_TOKEN)) {

                                // attempts is 1 on the first pass, so one refresh and re-run is
                                // allowed; if the re-run gets INVALID_TOKEN again, attempts is 2
                                // and ERROR is posted instead.
                                if (this.attempts < 2) {

                                    // A refresh counts only when it returns a non-null result
                                    // whose value equals SUCCESS ignoring case; otherwise
                                    // INVALID_TOKEN is posted.
                                    if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {

                                        // Retries by calling onRun() recursively. If a newer task has
                                        // been constructed meanwhile, the retry returns at the
                                        // taskId check and nothing is reported.
                                        onRun();

                                    } else {

                                        //INVALID_TOKEN
                                        EventBus.getDefault().post(new GeoEntry(INVALID_TOKEN, null, 0, 0));

                                    }

                                    return;

                                }else {

                                    EventBus.getDefault().post(new GeoEntry(ERROR, null, 0, 0));

                                }

                            }else {
                                EventBus.getDefault().post(new GeoEntry(ERROR, null, 0, 0));

                            }



                            return;



                        } else {

                            //GENERIC_ERROR

                            EventBus.getDefault().post(new GeoEntry(ERROR, null, 0, 0));


                            return;
                        }

                    } catch (Exception e) {
                        // Covers JSON parse failures and missing keys: the stack trace is printed
                        // and ERROR is posted.
                        e.printStackTrace();


                        EventBus.getDefault().post(new GeoEntry(ERROR, null, 0, 0));


                    }
                }

            } else {

                //GENERIC_ERROR
                EventBus.getDefault().post(new GeoEntry(ERROR, null, 0, 0));


            }

        } catch (Exception e) {

            // Catches failures outside the parsing block, such as encoding or network errors;
            // unlike the inner catch, it prints no stack trace.
            EventBus.getDefault().post(new GeoEntry(ERROR, null, 0, 0));



        }


    }


    /**
     * Returns no RetryConstraint; onRun reports its failures as events from its own catch blocks
     * instead of throwing them to the queue.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
