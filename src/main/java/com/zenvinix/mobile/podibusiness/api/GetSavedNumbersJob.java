/*
 * Builds the list of numbers the user has saved for one bill category from local preferences, with
 * no network call, and posts it as a NamedStepList on the default EventBus. The category string
 * chooses which preference key to read. The stored value is parsed as a JSON array of objects with
 * a number and an optional name, and each object becomes a ListItem. A class-wide counter lets
 * only the newest created job run, and any parse or lookup failure posts ERROR with a null list.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.NamedStepList;
import com.zenvinix.mobile.podibusiness.model.ListItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

public class GetSavedNumbersJob extends BaseJob {

    private static final String TAG = GetSavedNumbersJob.class.getSimpleName();
    private final int jobId;
    private final static AtomicInteger requestCounter = new AtomicInteger(0);
    private String category;

    public GetSavedNumbersJob(String category) {
        super();

        jobId = requestCounter.incrementAndGet();

        this.category = category;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // Only the most recently created job of this kind runs
        if (jobId != requestCounter.get()) {
            return;
        }

        try {
            // The first matching category wins, using exact string equality. A category that
            // matches none of them falls through to REMEMBER_PREPAID_NUMBERS. A null category
            // throws NullPointerException, which the outer catch turns into ERROR.
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Each bill category keeps its remembered numbers under its own key
            String numbers = sharedPreferences.getString(category.equals("6") ? PaymasterConstants.REMEMBER_LECO_NUMBERS
                    : category.equals("7") ? PaymasterConstants.REMEMBER_CEB_NUMBERS
                    : category.equals("4") ? PaymasterConstants.REMEMBER_POSTPAID_NUMBERS
                    : category.equals("5") ? PaymasterConstants.REMEMBER_WATER_BILL_NUMBERS
                    : category.equals("11") ? PaymasterConstants.REMEMBER_SLT_BILL_NUMBERS
                    : category.equals("12") ? PaymasterConstants.REMEMBER_CDMA_BILL_NUMBERS
                    : category.equals("13") ? PaymasterConstants.REMEMBER_LANKA_BELL_BILL_NUMBERS
                    : category.equals(String.valueOf(PaymasterConstants.DTV_CATEGORY)) ? PaymasterConstants.REMEMBER_DTV_BILL_NUMBERS
                    : category.equals(String.valueOf(PaymasterConstants.DISHTV_CATEGORY)) ? PaymasterConstants.REMEMBER_DISHTV_NUMBERS
                    : category.equals(String.valueOf(PaymasterConstants.DIALOG_4G_CATEGORY)) ? PaymasterConstants.REMEMBER_DIALOG_4G_NUMBERS
                    : category.equals(String.valueOf(PaymasterConstants.DIALOG_BROADBAND_CATEGORY)) ? PaymasterConstants.REMEMBER_DIALOG_BROADBAND_NUMBERS
                    : category.equals(String.valueOf(PaymasterConstants.DIALOG_CDMA_CATEGORY)) ? PaymasterConstants.REMEMBER_DIALOG_CDMA_NUMBERS

                    : PaymasterConstants.REMEMBER_PREPAID_NUMBERS, "");

            JSONArray jsonArray ;

            // A missing preference yields the default "", which becomes an empty array and so a
            // SUCCESS event with an empty list. Stored text that is not a JSON array throws into
            // the outer catch.
            if (numbers.length() > 0) {
                jsonArray = new JSONArray(numbers);
            } else {
                jsonArray = new JSONArray();
            }

            try {
                List<ListItem> list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element must be an object: anything else fails the cast, and an object
                    // without number fails getString. Either case aborts the whole list and posts
                    // ERROR.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                    String number = jsonObject.getString("number");
                    String name = "";

                    // A name that is missing or empty leaves name as the empty string.
                    if (jsonObject.has("name") && jsonObject.getString("name")
                            .length() > 0) {
                        name = jsonObject.getString("name");
                    }

                    ListItem listItem = new ListItem();
                    // Ids are 1-based positions in the stored array, so the third stored entry
                    // gets id "3". They are assigned afresh on every load rather than read from
                    // storage.
                    listItem.setId("" + (i + 1));
                    listItem.setCategory(category);
                    // Every loaded item starts with selected flag "0" and saved flag "1".
                    listItem.setSelectedFlag("0");
                    listItem.setNumber(number);
                    listItem.setName(name);
                    listItem.setSavedFlag("1");
                    list.add(listItem);
                }

                EventBus.getDefault().post(new NamedStepList(PaymasterConstants.SUCCESS, list));

            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new NamedStepList(PaymasterConstants.ERROR, null));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new NamedStepList(PaymasterConstants.ERROR, null));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int currentRetryCount, int maxRetryCount) {
        // Reached only for a Throwable that is not an Exception, because onRun catches every
        // Exception itself.
        return null;
    }
}
