/*
 * Looks up a card BIN on the server as a background job and posts the result as an ItemDescriptor
 * on the EventBus. onRun sends the encoded BIN as a query parameter in an authorized GET, then
 * maps the reply. A SUCCESS status yields the data status, bank name and contact list, and an
 * INVALID_TOKEN error triggers one token refresh followed by a rerun of onRun. A
 * TEMPORARILY_UNAVAILABLE body is passed on as that status, and anything else becomes ERROR. The
 * static counter lets only the most recently constructed instance do any work.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.ItemDescriptor;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

public class CardBinCheckTask extends BaseJob {

    private static final AtomicInteger idCounter = new AtomicInteger();

    private static final String TAG = CardBinCheckTask.class.getSimpleName();

    private final String cardBin;

    private final int taskId;
    /**
     * Starts at 0 and becomes 1 on the first run, which allows one refresh and rerun. The rerun
     * raises it to 2, so a second INVALID_TOKEN reply posts ERROR instead of looping.
     */
    private int attemptCount;

    public CardBinCheckTask(String cardBin) {

        // The instance constructed last holds the highest id, and only that instance passes the
        // check at the start of onRun().
        taskId = idCounter.incrementAndGet();
        this.cardBin = cardBin;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {

        if (taskId != idCounter.get()) {
            // a newer task has been created since, so this one is skipped
            return;
        }

        attemptCount++;

        try {
            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();
            b.connectTimeout(60, TimeUnit.SECONDS);
            b.readTimeout(60, TimeUnit.SECONDS);
            b.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = b.build();

            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();

            String accountNumber = ValidationUtils.encode(cardBin);

            // The BIN passes through ValidationUtils.encode and then UTF-8 URL encoding, so
            // whatever encode returns is sent as a single bin query value.
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.CHECK_CC_API + "?bin=" + URLEncoder.encode(accountNumber, "utf-8");

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // If no token is stored, the Authorization header is sent with an empty value.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);

            String jsonData = client.newCall(requestBuilder.build()).execute().body().string();

            if (jsonData != null) {

                // A body containing TEMPORARILY_UNAVAILABLE is never parsed and is posted under
                // that status rather than ERROR.
                if (!jsonData.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    // Parse json
                    try {
                        JSONObject object = new JSONObject(jsonData);

                        if (object.has("status") && object.getString("status").equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            String status = object.getString("status");

                            JSONObject dataObject = object.getJSONObject("data");

                            // data.status is required and throws into the catch if absent.
                            // bankName falls back to an empty string and contactList to an empty
                            // array when either key is missing or JSON null.
                            String bankDataStatus = dataObject.getString("status");
                            String bankName = "";
                            JSONArray productList = new JSONArray();

                            if (dataObject.has("bankName") && !dataObject.isNull("bankName"))
                                bankName = dataObject.getString("bankName");

                            if (dataObject.has("contactList") && !dataObject.isNull("contactList"))
                                productList = dataObject.getJSONArray("contactList");


                            EventBus.getDefault().post(new ItemDescriptor(status, bankDataStatus, bankName, productList));

                            return;
                        }

                        if (object.has("error") && object.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {

                            if (attemptCount < 2) {
                                // A null refresh result or a value other than SUCCESS posts
                                // INVALID_TOKEN. The rerun passes through the id check again, so
                                // if a newer instance was built in the meantime it returns without
                                // posting any event.
                                if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                                    onRun();
                                    return;

                                } else {
                                    EventBus.getDefault().post(new ItemDescriptor(PaymasterConstants.INVALID_TOKEN));
                                    return;
                                }

                            } else {
                                EventBus.getDefault().post(new ItemDescriptor(PaymasterConstants.ERROR));
                                return;
                            }
                        }

                        // Reached when the status is not SUCCESS and there is no INVALID_TOKEN
                        // error, including a body that has neither key.
                        EventBus.getDefault().post(new ItemDescriptor(PaymasterConstants.ERROR));
                        return;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getDefault().post(new ItemDescriptor(PaymasterConstants.ERROR));
                        return;
                    }
                } else {
                    EventBus.getDefault().post(new ItemDescriptor(PaymasterConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new ItemDescriptor(PaymasterConstants.ERROR));

            }
        } catch (Exception ex) {

            // Network failures, timeouts among them, post ERROR here without printing the
            // exception.
            EventBus.getDefault().post(new ItemDescriptor(PaymasterConstants.ERROR));
        }
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // Exceptions inside onRun's try are already turned into ItemDescriptor events there.
        return null;
    }

    @Override
    protected void onCancel(int statusCode, Throwable details) {

    }
}
