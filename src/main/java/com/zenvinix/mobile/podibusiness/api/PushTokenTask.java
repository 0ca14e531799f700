/*
 * Registers the device's push token with the server. On success it copies the returned user
 * profile, package and dashboard categories into shared preferences, then posts a NamedJson event.
 * Only the newest PushTokenTask does work. onRun() posts a JSON body built from the token, the
 * stored device id, the root-check status and the device model. It then reads the reply's data
 * object field by field, turns the package and categories into MoneyAmount, DashboardItem and
 * LoanDetails objects, and stores them as Gson JSON. Any exception posts NamedJson(ERROR, null),
 * and the user editor's changes are saved only if every read before the commit succeeds.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.NamedJson;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.model.LoanDetails;
import com.zenvinix.mobile.podibusiness.model.MoneyAmount;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushTokenTask extends BaseJob {
    private static final String TAG = PushTokenTask.class.getSimpleName();

    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    private final int requestId = requestCounter.incrementAndGet();

    private final String pushToken;

    /**
     * The token is kept raw. It is encoded with ValidationUtils.encode only when the request body
     * is built.
     */
    public PushTokenTask(String pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created task does its work
        if (requestId != requestCounter.get()) {
            return;
        }
        try {
            String responseBody;
            JSONObject jsonObject;
            NamedJson resultObject;
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = clientBuilder.build();
            String postUrl = PaymasterConstants.BASE_URL + PaymasterConstants.PUSH_TOKEN_API;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String identifier=sharedPreferences.getString(PaymasterConstants.DEVICE_ID, "");
            // The root-check status defaults to 0 when it was never stored, and it is sent as an
            // int.
            int rootCheckStatus= sharedPreferences.getInt(PaymasterConstants.ROOT_CHECK_STATUS, 0);

            JSONObject reqJsonObject = null;
            reqJsonObject = new JSONObject();
            // The token and the device id are encoded. The model goes out as
            // ValidationUtils.getDeviceModel returns it, and appVersion is a fixed value.
            reqJsonObject.put("pushToken", ValidationUtils.encode(pushToken));
            reqJsonObject.put("deviceType", "android");
            reqJsonObject.put("appVersion", 13);
            reqJsonObject.put("deviceUuid", ValidationUtils.encode(identifier));
            reqJsonObject.put("model", ValidationUtils.getDeviceModel());
            reqJsonObject.put("rootStatus", rootCheckStatus);

            RequestBody postResponse = RequestBody.create(JSON, reqJsonObject.toString());
            Log.d(TAG, "pushToken url: " + postUrl);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, sharedPreferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(postResponse);
            requestBuilder.url(postUrl);
            Request postRequest = requestBuilder.build();
            responseBody = client.newCall(postRequest).execute().body().string();
            Log.d(TAG, "pushToken response: " + responseBody);

            // No outage check is made here, unlike in the other tasks. A non-JSON reply, or one
            // without status or data, throws in these three lines and is posted as ERROR by the
            // catch.
            jsonObject = new JSONObject(responseBody);
            String status = jsonObject.getString("status");
            JSONObject jsonDataObject = jsonObject.getJSONObject("data");
            // Only a SUCCESS status (ignoring case) reaches the save path. Any other status posts
            // NamedJson(ERROR, null) below, and the server's own status text is dropped.
            if (status != null && status.equalsIgnoreCase(PaymasterConstants.SUCCESS) && jsonDataObject != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (pushToken != null && !pushToken.equalsIgnoreCase("")) {
                    editor.putString(PaymasterConstants.PUSH_TOKEN_ID, "");
                } else {
                    editor.putString(PaymasterConstants.PUSH_TOKEN_ID, "");
                }

                // The user data goes through its own editor, which is the one committed below
                SharedPreferences.Editor userEditor = sharedPreferences.edit();
                // The phone number and id are decoded with ValidationUtils.decode. The user id is
                // stored under the literal key "USER_ID", so readers must use that exact string.
                String phoneNumber = ValidationUtils.decode(jsonDataObject.getString("phoneNumber"));
                String userid = ValidationUtils.decode(jsonDataObject.getString("id"));
                userEditor.putString(PaymasterConstants.USER_MOBILE_NUMBER, phoneNumber);
                userEditor.putString("USER_ID", userid);
                String email = "";
                // A missing email key leaves email as the empty string. The profile fields read
                // next with getBoolean, getInt and getString are required and throw if absent,
                // which loses every change made to userEditor.
                if (jsonDataObject.has("email") && jsonDataObject.getString("email") != null) {
                    email = jsonDataObject.getString("email");
                }
                String role = "";
                Boolean emailVerifed = jsonDataObject.getBoolean("emailVerifed");
                Boolean userEnteredPassword = jsonDataObject.getBoolean("userEnteredPassword");
                int userSecurityOption = jsonDataObject.getInt("securityOption");
                String userImageUrl = jsonDataObject.getString("imageUrl");
                role = jsonDataObject.getString("role");
                // This key is optional and may be JSON null. In either case the stored flag keeps
                // whatever value it had before.
                if(jsonDataObject.has("subscriptionAmountPending") && !jsonDataObject.isNull("subscriptionAmountPending")) {
                    Boolean amountPending = jsonDataObject.getBoolean("subscriptionAmountPending");
                    userEditor.putBoolean(PaymasterConstants.SUBSCRIPTION_AMOUNT_PENDING, amountPending);
                }
                // The country code is always written as the fixed "+94", not taken from the reply.
                userEditor.putString(PaymasterConstants.COUNTRY_CODE, "+94");
                userEditor.putString(PaymasterConstants.USER_IMAGE_URL, userImageUrl);
                userEditor.putString(PaymasterConstants.USER_ROLE, role);
                userEditor.putString(PaymasterConstants.USER_EMAIL, email);
                userEditor.putBoolean(PaymasterConstants.USER_EMAIL_VERIFIED, emailVerifed);
                userEditor.putBoolean(PaymasterConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                userEditor.putInt(PaymasterConstants.USER_SECURITY_OPTION, userSecurityOption);
                String name = jsonDataObject.getString("name");
                if (name != null) {
                    userEditor.putString(PaymasterConstants.USER_NAME, name);
                }

                JSONObject packageJson = jsonDataObject.getJSONObject("merchantPackage");
                int id = packageJson.getInt("id");
                String packageName = packageJson.getString("name");
                double subAmt = packageJson.getDouble("subscriptionAmount");
                // The user's package is stored as a MoneyAmount whose last argument is fixed at 1,
                // unlike category packages, which take recordStatus from the reply. USER_PACKAGE
                // must be read back with Gson into the same class.
                MoneyAmount moneyAmount = new MoneyAmount(id, packageName, subAmt, 1);
                Gson gson = new Gson();
                String json = gson.toJson(moneyAmount);
                userEditor.putString(PaymasterConstants.USER_PACKAGE, json);

                // Each category becomes a LoanDetails with its three-language names and
                // descriptions, its available package and its items. Every key read with getX is
                // required, so one incomplete category aborts the whole save.
                JSONArray jsonArray = jsonDataObject.getJSONArray("dashboardCategoryList");
                List<LoanDetails> loanDetailsList = new ArrayList<LoanDetails>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    int categoryid = jsonObject1.getInt("id");
                    String categoryNameEn = jsonObject1.getString("nameEn");
                    String categoryNameSi = jsonObject1.getString("nameSi");
                    String categoryNameTa = jsonObject1.getString("nameTa");
                    String categoryDescEn = jsonObject1.getString("descriptionEn");
                    String categoryDescSi = jsonObject1.getString("descriptionSi");
                    String categoryDescTa = jsonObject1.getString("descriptionTa");
                    Boolean available = jsonObject1.getBoolean("available");

                    JSONObject availablePackageJson = jsonObject1.getJSONObject("availableAtPackage");
                    int availablePackageId = availablePackageJson.getInt("id");
                    String availablePackageName = availablePackageJson.getString("name");
                    double availablePackageAmount = availablePackageJson.getDouble("subscriptionAmount");
                    int availablePackageStatus = availablePackageJson.getInt("recordStatus");
                    MoneyAmount availablePackage = new MoneyAmount(availablePackageId, availablePackageName, availablePackageAmount, availablePackageStatus);

                    ArrayList<DashboardItem> dashboardItemList = new ArrayList<DashboardItem>();
                    JSONArray dashboardItemArray = jsonObject1.getJSONArray("items");
                    for (int j = 0; j < dashboardItemArray.length(); j++) {
                        // The element is cast to JSONObject. A non-object entry throws
                        // ClassCastException, which the outer catch reports as ERROR.
                        JSONObject dashboardItemObject = (JSONObject) dashboardItemArray.get(j);
                        int itemId = dashboardItemObject.getInt("id");
                        String itemName = dashboardItemObject.getString("name");
                        String iconName = dashboardItemObject.getString("iconName");
                        // recordStatus defaults to 0 when the key is missing or null.
                        int recordStatus = 0;
                        if(dashboardItemObject.has("recordStatus") && !dashboardItemObject.isNull("recordStatus")) {
                            recordStatus = dashboardItemObject.getInt("recordStatus");
                        }
                        DashboardItem dashboardItem = new DashboardItem(itemId, itemName, iconName, recordStatus);
                        dashboardItemList.add(dashboardItem);
                    }
                    LoanDetails loan = new LoanDetails(categoryid, categoryNameEn, categoryNameSi, categoryNameTa, availablePackage, dashboardItemList, available, categoryDescEn, categoryDescSi, categoryDescTa);
                    loanDetailsList.add(loan);
                }

                // An empty category list removes any earlier stored list instead of saving "[]".
                // Readers then find the key absent.
                if (loanDetailsList.size() > 0) {
                    gson = new Gson();
                    json = gson.toJson(loanDetailsList);
                    userEditor.putString(PaymasterConstants.DASHBOARD_CATEGORIES, json);
                } else {
                    userEditor.remove(PaymasterConstants.DASHBOARD_CATEGORIES);
                }

                // The first-login flag is cleared in the same commit, so it turns false only when
                // the whole profile is saved.
                userEditor.putBoolean(PaymasterConstants.IS_FIRST_TIME_LOGIN, false);
                // commit() writes synchronously before the event is posted. Subscribers that read
                // the preferences on receipt see the new values.
                userEditor.commit();
                // The event carries the raw data object as well, so subscribers can read fields
                // that were not saved above.
                resultObject = new NamedJson(status, jsonDataObject);

                EventBus.getDefault().post(resultObject);
                return;
            }
            resultObject = new NamedJson(PaymasterConstants.ERROR, null);
            EventBus.getDefault().post(resultObject);
        } catch (Exception e) {
            e.printStackTrace();
            NamedJson resultObject = new NamedJson(PaymasterConstants.ERROR, null);
            EventBus.getDefault().post(resultObject);
        }
    }
}
