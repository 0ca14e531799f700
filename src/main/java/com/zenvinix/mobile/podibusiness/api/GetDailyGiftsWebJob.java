/*
 * Fetches the user's daily-gift cycle from the server and turns it into a list of day entries,
 * each marked locked, completed or current. onRun sends a GET with the stored access token, reads
 * the whole body as a string, and branches on its status and error fields. Results and failures
 * are reported by posting a FlaggedItemList on the default EventBus, not by a return value or an
 * exception. An INVALID_TOKEN reply triggers one token refresh and one re-run of onRun on the same
 * instance, counted in attemptCount.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;
import okhttp3.Request;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient;

import com.zenvinix.mobile.podibusiness.data.FlaggedItemList;
import com.zenvinix.mobile.podibusiness.model.SimpleOption;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import static android.content.Context.MODE_PRIVATE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.DAY_STATUS_COMPLETED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.DAY_STATUS_CURRENT;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.DAY_STATUS_LOCKED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.GET_DAILY_GIFTS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class GetDailyGiftsWebJob extends BaseJob {
    /**
     * Shared by all instances of this class; each constructor takes the next value, so the counter
     * holds the id of the newest job created.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private static final String TAG = GetDailyGiftsWebJob.class.getSimpleName();
    /**
     * Compared with requestCounter in onRun, so only the most recently constructed instance does
     * any work; an older instance that runs after a newer one exists returns without posting
     * anything.
     */
    private final int jobId;
    /**
     * Raised at the start of each onRun that passes the jobId check, so it is 1 on the first run
     * and 2 on the re-run after a token refresh.
     */
    private int attemptCount;

    public GetDailyGiftsWebJob() {
        this.jobId = requestCounter.incrementAndGet();
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int permissionLevel, Throwable throwable) {
    }

    @Override
    public void onRun() {
        if (this.jobId == requestCounter.get()) {
            this.attemptCount++;
            try {
                // A new client is built for every run, with 60-second connect, read and write
                // timeouts; a timeout throws and is handled by the outer catch.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
                String BASE_URL = PaymasterConstants.BASE_URL;
                String DAILY_GIFTS_GET = GET_DAILY_GIFTS;
                String sb = BASE_URL + DAILY_GIFTS_GET;
                SharedPreferences pref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, MODE_PRIVATE);
                // The Authorization header carries the saved access token as stored, or an empty
                // string when none is saved.
                Request request = new Request.Builder().header(AUTHORIZATION, pref.getString(ACCESS_TOKEN, "")).get().url(sb).build();
                // Reads the entire body into memory; a missing body throws here and ends in the
                // outer catch, which posts a null status.
                String responseString = okHttpClient.newCall(request).execute().body().string();
                if (responseString != null) {
                    // A body containing the TEMPORARILY_UNAVAILABLE marker is not parsed and is
                    // reported as ERROR.
                    if (!responseString.contains(TEMPORARILY_UNAVAILABLE)) {
                        try {
                            JSONObject jsonData = new JSONObject(responseString);

                            if (jsonData.has("status") && jsonData.getString("status").equalsIgnoreCase(SUCCESS)) {
                                String status = jsonData.getString("status");
                                JSONObject jsonObj = jsonData.getJSONObject("data");
                                boolean meal = true;
                                if (jsonObj.has("eligible")) {
                                    // When the server omits "eligible", the flag stays true.
                                    meal = jsonObj.getBoolean("eligible");
                                }
                                JSONArray dailyGifts = jsonObj.getJSONArray("dailyGifts");
                                int noCompletedDays = jsonObj.getInt("noCompletedDays");
                                // Position within a 30-day cycle; for example 32 completed days
                                // gives 2, and 30 gives 0, which means a full cycle has just been
                                // finished.
                                int newDayNo = noCompletedDays % 30;
                                boolean isToday = jsonObj.getBoolean("newDay");
                                List<SimpleOption> timeWdrws = new ArrayList<>();
                                for (int i = 0; i < dailyGifts.length(); i++) {
                                    JSONObject dailyGift = dailyGifts.getJSONObject(i);
                                    int id = dailyGift.getInt("id");

                                    SimpleOption model1 = new SimpleOption();
                                    int minValue = dailyGift.getInt("minValue");
                                    // With pattern "0.#" and an int value, the text is the plain
                                    // number without grouping, for example 1500 becomes "1500".
                                    DecimalFormat f = new DecimalFormat("0.#");
                                    model1.setName("DAY " + id);
                                    // The sort order carries the gift type, not the gift's
                                    // position in the array.
                                    model1.setSortOrder(dailyGift.getInt("giftType"));
                                    model1.setDescription(String.valueOf(f.format(minValue)));
                                    model1.setId(id);
                                    // Days within the completed part of the 30-day cycle are done, the rest are locked
                                    if (newDayNo == 0) {
                                        model1.setStatus(DAY_STATUS_LOCKED);
                                    } else {
                                        // Worked example: noCompletedDays 32 gives newDayNo 2, so
                                        // ids 1 and 2 are completed and ids 3 to 30 are locked.
                                        if (id > newDayNo) {
                                            model1.setStatus(DAY_STATUS_LOCKED);
                                        } else {
                                            model1.setStatus(DAY_STATUS_COMPLETED);
                                        }
                                    }
                                    // On a new day the next day of the cycle (day 30 when it wraps) is the current one
                                    if (isToday && id == (noCompletedDays + 1) % 30) {
                                        model1.setStatus(DAY_STATUS_CURRENT);
                                    }else if(isToday && (noCompletedDays + 1) % 30 == 0 && id == 30){
                                        model1.setStatus(DAY_STATUS_CURRENT);
                                    }
                                    timeWdrws.add(model1);
                                }
                                // One event carries the whole list in array order, the eligibility
                                // flag and the newDay flag; the status is the server's own string,
                                // which matched SUCCESS ignoring case.
                                EventBus.getDefault().post(new FlaggedItemList(status, timeWdrws, meal, isToday));
                            } else if (jsonData.has("error") && jsonData.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                // Run once more if the expired token could be refreshed
                                if (this.attemptCount < 2) {
                                    // A successful refresh re-runs onRun() once. A second
                                    // INVALID_TOKEN skips this block and posts ERROR.
                                    if (refreshToken() == null || !refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                                        // A refresh that returns null or a non-success value is
                                        // reported as INVALID_TOKEN, so subscribers can tell it
                                        // apart from a generic ERROR.
                                        EventBus.getDefault().post(new FlaggedItemList(INVALID_TOKEN, null, false, false));
                                        return;
                                    }
                                    // The re-run repeats the jobId check, so if a newer job of
                                    // this class was created in the meantime, it posts nothing.
                                    onRun();
                                    return;
                                }
                                // Reached only when attemptCount is already 2, that is, when the
                                // re-run after a successful refresh got INVALID_TOKEN again.
                                EventBus.getDefault().post(new FlaggedItemList(ERROR, null, false, false));
                            } else {
                                // Any other reply, such as a non-success status without the
                                // INVALID_TOKEN error, is reported as ERROR.
                                EventBus.getDefault().post(new FlaggedItemList(ERROR, null, false, false));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failures, such as a missing data object or a non-integer id,
                            // post a null status rather than ERROR.
                            EventBus.getDefault().post(new FlaggedItemList(null, null, false, false));
                        }
                    } else {
                        EventBus.getDefault().post(new FlaggedItemList(ERROR, null, false, false));
                    }
                } else {
                    // Only a null body string is reported as TEMPORARILY_UNAVAILABLE; a body
                    // containing that marker goes to the ERROR branch above.
                    EventBus.getDefault().post(new FlaggedItemList(TEMPORARILY_UNAVAILABLE, null, false, false));
                }
            } catch (Exception e2) {
                // Network failures and timeouts end here with a null status, the same event the
                // parse catch posts.
                EventBus.getDefault().post(new FlaggedItemList(null, null, false, false));
            }
        }
    }
}
