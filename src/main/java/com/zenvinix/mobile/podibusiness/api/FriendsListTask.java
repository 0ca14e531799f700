/*
 * Loads one page of friend referrals in the requested sort order and posts an AmountList on the
 * default EventBus with the parsed friends and the total points earned from them. The class
 * extends Job directly and supplies its own Params, so the queue holds the job until a network is
 * present and keeps it persisted. onRun sends an authorized GET and turns each element of
 * data.data into a FriendInfo, with a current LevelInfo and an optional list of upcoming ones. Any
 * failure is reported as ERROR with a null list and a zero total, and a static counter limits work
 * to the newest instance.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.AmountList;
import com.zenvinix.mobile.podibusiness.model.FriendInfo;
import com.zenvinix.mobile.podibusiness.model.LevelInfo;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;

public class FriendsListTask extends Job{

    private static final String TAG = FriendsListTask.class.getSimpleName();

    /**
     * Counts instances of this class only, so creating a newer FriendsListTask, for another page
     * or sort order, makes every older one skip its run.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    private final String sortBy;

    /**
     * All three query values are held as strings and placed into the url exactly as given.
     */
    private final String pageNo;
    private final String order;

    public FriendsListTask(String sortBy, String order, String pageNo) {
        super(createParams());
        this.sortBy = sortBy;
        this.order = order;
        this.pageNo = pageNo;

    }

    private static Params createParams() {
        // Priority 1; requireNetwork makes the queue wait for connectivity before calling onRun,
        // and persist stores the job so it can outlive the process.
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();
        return params;
    }

    @Override
    public void onAdded() {


    }


    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created request is run
        if (requestId != requestCounter.get()) {
            return;
        }

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = builder.build();

            // With sortBy name, order asc and pageNo 2, the text after MY_FRIENDS_API becomes
            // ?sortBy=name&order=asc&pageNo=2.
            String url = PaymasterConstants.BASE_URL + PaymasterConstants.MY_FRIENDS_API +"?sortBy="+sortBy+"&order="+order+"&pageNo="+pageNo;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));

            requestBuilder.get();
            requestBuilder.url(url);
            String resp = client.newCall(requestBuilder.build()).execute().body().string();

            if (resp != null) {
                // Checked as a substring of the raw body before parsing, so a non-JSON
                // unavailability reply is still reported as TEMPORARILY_UNAVAILABLE.
                if (!resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(resp);

                        // getString throws if status is missing, and the inner catch turns that
                        // into ERROR.
                        String statusCode = jsonObject.getString("status");
                        if (statusCode != null && statusCode.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {

                            // The outer data object holds both the friend array, also keyed data,
                            // and the total pointsEarnedFromFriends read next.
                            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("data");

                            double totalSavingsOnFriendInvite =
                                    jsonObject.getJSONObject("data").getDouble("pointsEarnedFromFriends");

                            // Filled in array order; an empty array still posts success with an
                            // empty list and the server's total.
                            List<FriendInfo> transactions = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                String friendMobileNumber = obj.getString("phoneNumber");
                                String amount = obj.getString("pointsEarned");
                                String friendName = obj.getString("name");
                                String profileImageUrl = obj.getString("profileImage");
                                // Every key read with a get method is required, so one missing or
                                // mistyped key in any entry throws and discards the whole page as
                                // ERROR rather than skipping that friend.
                                int levelUp = obj.getInt("levelUpBy");
                                int rewardAmount = obj.getInt("rewardAmountInPoints");
                                int id = obj.getInt("id");

                                // profileLevelDetails supplies the friend's progress counts and
                                // flags, and inside it currentProfileLevel describes the level
                                // already reached.
                                JSONObject levelDetailObject = obj.getJSONObject("profileLevelDetails");
                                int prepaidCount = levelDetailObject.getInt("reloadCount");
                                int inviteCount = levelDetailObject.getInt("inviteCount");
                                boolean cardLinked= levelDetailObject.getBoolean("cardLinked");
                                int linkedCardStatus = levelDetailObject.getInt("linkedCardStatus");
                                boolean rewardClaimed=levelDetailObject.getBoolean("rewardClaimed");
                                // The cashbackEnabled value is kept as cardEnabled and passed in
                                // that slot of FriendInfo.
                                boolean cardEnabled=levelDetailObject.getBoolean("cashbackEnabled");

                                JSONObject currentLevelObject = levelDetailObject.getJSONObject("currentProfileLevel");
                                int levelId = currentLevelObject.getInt("id");
                                int levelNumber = currentLevelObject.getInt("level");
                                String levelNamw = currentLevelObject.getString("name");
                                String badge = currentLevelObject.getString("badgeCount");
                                int prepaidCount_ = currentLevelObject.getInt("prepaidReloadCount");
                                int inviteCount_ = currentLevelObject.getInt("inviteCount");
                                int rewardAmount_ = currentLevelObject.getInt("rewardAmountInPoints");
                                LevelInfo currentLevel = new LevelInfo(levelId, levelNumber, levelNamw, badge,
                                        prepaidCount_, inviteCount_, rewardAmount_);

                                JSONArray upcomingLevelsArray=null;

                                // When upcomingLevels is absent or JSON null, the list stays null,
                                // while an empty array gives an empty list, so consumers of
                                // FriendInfo meet both cases.
                                if(levelDetailObject.has("upcomingLevels") && !levelDetailObject.isNull("upcomingLevels")) {
                                    upcomingLevelsArray = levelDetailObject.getJSONArray("upcomingLevels");
                                }

                                List<LevelInfo> upcomingLevels=null;

                                if(upcomingLevelsArray!=null){

                                    upcomingLevels = new ArrayList<>();

                                    for (int j = 0; j < upcomingLevelsArray.length(); j++) {
                                        JSONObject json = upcomingLevelsArray.getJSONObject(j);
                                        int id_ = json.getInt("id");
                                        int level_ = json.getInt("level");
                                        String name_ = json.getString("name");
                                        String badgeCount = json.getString("badgeCount");
                                        int prepaidReloadCount = json.getInt("prepaidReloadCount");
                                        int inviteCount__ = json.getInt("inviteCount");
                                        // Read with getInt and widened to double, so a server
                                        // value of 12.7 arrives as 12.0.
                                        double rewardAmount__ =json.getInt("rewardAmountInPoints");

                                        LevelInfo upComingLevel = new LevelInfo(id_, level_, name_, badgeCount,
                                                prepaidReloadCount, inviteCount__, rewardAmount__);

                                        upcomingLevels.add(upComingLevel);
                                    }
                                }

                                // amount keeps the server's pointsEarned as text, while levelUp
                                // and rewardAmount were read as ints.
                                FriendInfo friendReferralDetails=  new FriendInfo(id, friendName,
                                        friendMobileNumber, amount, profileImageUrl, levelUp, rewardAmount,
                                        cardLinked, prepaidCount, inviteCount, currentLevel, upcomingLevels,
                                        linkedCardStatus, rewardClaimed, cardEnabled);

                                transactions.add(friendReferralDetails);

                            }
                            // The posted status is the server's own text, equal to SUCCESS only
                            // when case is ignored, and the total comes from the same data object
                            // as the list.
                            EventBus.getDefault().post(new AmountList(statusCode, transactions, totalSavingsOnFriendInvite));
                        } else {
                            // A non-success status is reported exactly like a parse failure:
                            // ERROR, a null list and a total of 0.
                            EventBus.getDefault().post(new AmountList(PaymasterConstants.ERROR, null, 0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new AmountList(PaymasterConstants.ERROR, null, 0));
                    }

                } else {
                    EventBus.getDefault().post(new AmountList(PaymasterConstants.TEMPORARILY_UNAVAILABLE, null, 0));
                }
            } else {
                EventBus.getDefault().post(new AmountList(PaymasterConstants.ERROR, null, 0));
            }
        } catch (Exception e) {
            // Catches network and I/O failures from execute, such as a timeout after the 60-second
            // limits, and reports them as ERROR; unlike the inner catch, it prints no trace.
            EventBus.getDefault().post(new AmountList(PaymasterConstants.ERROR, null, 0));
        }

    }




    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int status, int retryCount) {
        // Both catches in onRun cover every Exception, so only other throwables can reach this
        // hook.
        return null;
    }
}
