/*
 * Downloads the user's profile, copies its fields into many shared-preference keys, and then posts
 * a JsonNamedPair on the default EventBus. On success the pair carries the raw data object and
 * SUCCESS; on failure it carries null data and a status. Like the sibling tasks, it runs only
 * while its ticket from the static counter is the newest, and it retries once through
 * refreshToken() after an invalid-token reply. All preference writes go through one editor and are
 * committed together at the end. A JSON field missing midway therefore throws before the commit,
 * and nothing from that response is stored.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.JsonNamedPair;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;
import com.zenvinix.mobile.podibusiness.model.MoneyAmount;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSaveTask extends BaseJob {

    private static final String TAG = ProfileSaveTask.class.getSimpleName();
    private static final AtomicInteger ticketCounter = new AtomicInteger(0);
    /**
     * Compared with ticketCounter in onRun. An older instance whose ticket no longer matches
     * returns without posting anything.
     */
    private final int ticket;
    private int attempts;
    /**
     * Created fresh from prefs on each successful parse. Changes made on it take effect only at
     * the single commit near the end of onRun.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public ProfileSaveTask() {
        ticket = ticketCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int statusCode, Throwable throwable) {

    }


    @Override
    public void onRun() {
        if (ticket != ticketCounter.get())
            return;

        attempts++;
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient okHttpClient = builder.build();
            final String url = PaymasterConstants.BASE_URL + PaymasterConstants.PROFILE_API;
            prefs = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF,
                    ContextWrapper.MODE_PRIVATE);

            Log.d(TAG, "PROFILE_API url: " + url);

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.get();
            requestBuilder.url(url);

            String result = okHttpClient.newCall(requestBuilder.build()).execute().body().string();
            Log.d(TAG, "PROFILE_API Response: " + result);
            if (result != null && !result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.has("status")) {
                        String status = response.getString("status");
                        if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            JSONObject jsEvent = response.getJSONObject("data");

                            editor = prefs.edit();

                            // phoneNumber and id are required: a missing key throws JSONException,
                            // which the catch below turns into an all-null event.
                            String phoneNumber = ValidationUtils.normalize(jsEvent.getString("phoneNumber"));
                            String id = ValidationUtils.normalize(jsEvent.getString("id"));
                            editor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
                            editor.putString("USER_ID", id);

                            // Email is optional. When the key is absent, USER_EMAIL is stored as
                            // an empty string, overwriting any earlier value.
                            String userEmail = "";
                            if (jsEvent.has("email") && jsEvent.getString("email") != null) {
                                userEmail = jsEvent.getString("email");
                            }

                            // These keys are read exactly as the server spells them, including
                            // emailVerifed. getBoolean and getInt throw when a key is missing, so
                            // every one of them is required.
                            Boolean emailVerified = jsEvent.getBoolean("emailVerifed");
                            Boolean userEnteredPassword = jsEvent.getBoolean("userEnteredPassword");
                            int userSecurityOption = jsEvent.getInt("securityOption");
                            String userImageUrl = jsEvent.getString("imageUrl");
                            String userRole = jsEvent.getString("role");
                            // The country code is fixed rather than taken from the response, and
                            // it is written on every successful load.
                            String countryCode = "+94";


                            // Written only when the key is present and non-null; otherwise the
                            // stored SUBSCRIPTION_AMOUNT_PENDING value is left as it was.
                            if (jsEvent.has("subscriptionAmountPending") && !jsEvent.isNull("subscriptionAmountPending")) {
                                boolean isSubsrcriptionAmountPending = jsEvent.getBoolean("subscriptionAmountPending");
                                editor.putBoolean(PaymasterConstants.SUBSCRIPTION_AMOUNT_PENDING, isSubsrcriptionAmountPending);
                            }
                            editor.putString(PaymasterConstants.COUNTRY_CODE, countryCode);

                            editor.putString(PaymasterConstants.USER_IMAGE_URL, userImageUrl);
                            editor.putString(PaymasterConstants.USER_ROLE, userRole);
                            editor.putString(PaymasterConstants.USER_EMAIL, userEmail);
                            editor.putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, emailVerified);
                            editor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                            editor.putInt(PaymasterConstants.USER_SECURITY_OPTION, userSecurityOption);
                            String userName = jsEvent.getString("name");
                            if (userName != null) {
                                editor.putString(PaymasterConstants.USER_NAME, userName);
                            }
                            JSONObject packageDetailsObj = jsEvent.getJSONObject("merchantPackage");
                            int packageId = packageDetailsObj.getInt("id");
                            String u_package = packageDetailsObj.getString("name");
                            double subscriptionAmount = packageDetailsObj.getDouble("subscriptionAmount");
                            // Stores the merchant package as Gson JSON of a MoneyAmount whose
                            // fourth argument is fixed at 1. The category packages below pass the
                            // server's recordStatus in that position instead.
                            MoneyAmount moneyAmount = new MoneyAmount(packageId, u_package, subscriptionAmount, 1);
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            String userPackage = gson.toJson(moneyAmount);

                            editor.putString(PaymasterConstants.USER_PACKAGE, userPackage);

                            //LIST OF DashboardCategory
                            final List<LoanDetails> loanCategoryList;
                            JSONArray categoryArray = jsEvent.getJSONArray("dashboardCategoryList");
                            loanCategoryList = new ArrayList<>();
                            // Each category becomes a LoanDetails holding its names and
                            // descriptions in three languages, its package as a MoneyAmount, and
                            // its items. Any missing field here aborts the whole save.
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject jCategory = categoryArray.getJSONObject(i);

                                int categoryId = jCategory.getInt("id");
                                String nameEn = jCategory.getString("nameEn");
                                String nameSi = jCategory.getString("nameSi");
                                String nameTa = jCategory.getString("nameTa");
                                String descEn = jCategory.getString("descriptionEn");
                                String descSi = jCategory.getString("descriptionSi");
                                String descTa = jCategory.getString("descriptionTa");
                                boolean isAvailable = jCategory.getBoolean("available");

                                JSONObject packageObj = jCategory.getJSONObject("availableAtPackage");
                                int packageObjId = packageObj.getInt("id");
                                String packageObjName = packageObj.getString("name");
                                double packageObjSubscriptionAmount = packageObj.getDouble("subscriptionAmount");
                                int packageObjStatus = packageObj.getInt("recordStatus");
                                MoneyAmount amount = new MoneyAmount(packageObjId, packageObjName, packageObjSubscriptionAmount, packageObjStatus);

                                ArrayList<DashboardItem> dashbrdItems = new ArrayList<>();
                                JSONArray itemsJSONArray = jCategory.getJSONArray("items");
                                for (int y = 0; y < itemsJSONArray.length(); y++) {
                                    JSONObject jItem = (JSONObject) itemsJSONArray.get(y);
                                    int id1 = jItem.getInt("id");
                                    String name = jItem.getString("name");
                                    String iconName = jItem.getString("iconName");
                                    int itemStatus;
                                    // An item with no recordStatus, or a JSON null one, gets
                                    // status 0 instead of throwing.
                                    if (jItem.has("recordStatus") && (!jItem.isNull("recordStatus"))) {
                                        itemStatus = jItem.getInt("recordStatus");
                                    } else {
                                        itemStatus = 0;
                                    }

                                    DashboardItem dashboardItem = new DashboardItem(id1, name, iconName, itemStatus);
                                    dashbrdItems.add(dashboardItem);
                                }

                                LoanDetails loanDetails = new LoanDetails(categoryId, nameEn, nameSi, nameTa, amount, dashbrdItems, isAvailable, descEn, descSi, descTa);
                                // Categories with no items are dropped. Example: if one of three
                                // categories has an empty items array, the stored list has two
                                // entries.
                                if (dashbrdItems.size() > 0) {
                                    loanCategoryList.add(loanDetails);
                                }
                            }
                            // When every category was dropped, the key is removed rather than left
                            // holding a list from an earlier load.
                            if (loanCategoryList.size() > 0) {
                                String userCategories = gson.toJson(loanCategoryList);
                                editor.putString(PaymasterConstants.DASHBOARD_CATEGORIES, userCategories);
                            } else {
                                editor.remove(PaymasterConstants.DASHBOARD_CATEGORIES);
                            }
                            // The reload packages PrepaidReloadFragment lists.
                            editor.putString("ALL_PRODUCTS", jsEvent.getJSONArray("products").toString());
                            // Cleared only after the whole profile has parsed, because it is set
                            // on the same editor that the commit below applies.
                            editor.putBoolean(PaymasterConstants.IS_FIRST_TIME_LOGIN, false);

                            // commit writes synchronously on this job thread, so subscribers that
                            // receive the SUCCESS event can read the new values at once.
                            editor.commit();
                            EventBus.getDefault().post(new JsonNamedPair(jsEvent, PaymasterConstants.SUCCESS));
                        } else {
                            // A status other than SUCCESS is reported as ERROR with null data; the
                            // server's status text is not passed on.
                            EventBus.getDefault().post(new JsonNamedPair(null, PaymasterConstants.ERROR));
                        }
                    } else if (response.has("error") && response.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)) {
                        // attempts is 1 on the first pass, so one refresh-and-retry is allowed.
                        // The retry sees attempts 2 and reports ERROR if the token is rejected
                        // again.
                        if (attempts < 2) {
                            if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                                onRun();
                                return;
                            }
                            EventBus.getDefault().post(new JsonNamedPair(null, PaymasterConstants.INVALID_TOKEN));
                        } else {
                            EventBus.getDefault().post(new JsonNamedPair(null, PaymasterConstants.ERROR));
                        }
                    } else {
                        EventBus.getDefault().post(new JsonNamedPair(null, PaymasterConstants.ERROR));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new JsonNamedPair(null, null));
                }
            } else if (result == null) {
                // Only a null result produces TEMPORARILY_UNAVAILABLE. A body that merely contains
                // that marker goes to the else below and posts ERROR.
                EventBus.getDefault().post(new JsonNamedPair(null, PaymasterConstants.TEMPORARILY_UNAVAILABLE));
            } else {
                EventBus.getDefault().post(new JsonNamedPair(null, PaymasterConstants.ERROR));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
            EventBus.getDefault().post(new JsonNamedPair(null, null));
        }
    }

    /**
     * Returns null. onRun catches every Exception itself and posts an event, so failures reach
     * subscribers through the bus rather than through this hook.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }


}
