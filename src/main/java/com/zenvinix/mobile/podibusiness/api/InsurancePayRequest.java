/*
 * Sends an insurance payment as an authorized PUT with a JSON body and posts the outcome on the
 * default EventBus as a DetailedItem. The constructor parses and stores the payment and personal
 * details. onRun() encrypts the card id, 3-D Secure id, password and each personal field with
 * ValidationUtils.encrypt, while amount and insuranceType go in plain. The response's data code
 * and message become a KeyValuePair in the event. A socket timeout posts its own status key, and
 * every other failure posts ERROR.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;
import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InsurancePayRequest extends BaseJob {

    private static final String TAG = InsurancePayRequest.class.getSimpleName();
    /**
     * Shared by all instances; each constructor bumps it, so only the most recently built request
     * gets past the check in onRun().
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId;
    /**
     * Counts onRun() calls on this instance.
     */
    private int attempts;

    private double amount;
    /**
     * Holds the title of the given AccountSettings. It is sent encrypted and is echoed back
     * unencrypted in the success event.
     */
    private String cardId;
    private int insuranceType;
    private String threeDSecureId;

    private String title;
    private String initials;
    private String fullName;
    private String nic;
    private String address1;
    private String address2;
    private String address3;
    private String city;
    private String mobile;
    private String email;
    private String dateOfBirth;
    private String occupation;

    private String password;


    /**
     * amount and insuranceType are parsed here, so a non-numeric value throws at construction
     * rather than in onRun().
     */
    public InsurancePayRequest(String amount, AccountSettings cardSettings, String insuranceType, String threeDSecureId, String title, String initials, String fullName, String nic, String address1, String address2, String address3, String city, String mobile, String email, String dateOfBirth, String occupation, String password, String reference) {

        requestId = requestCounter.incrementAndGet();
        this.amount = Double.parseDouble(amount);
        // cardSettings must not be null, or construction throws.
        this.cardId = cardSettings.getTitle();
        this.insuranceType = Integer.parseInt(insuranceType);
        this.threeDSecureId = threeDSecureId;
        this.title = title;
        this.initials = initials;
        this.fullName = fullName;
        this.nic = nic;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.city = city;
        this.mobile = mobile;
        this.email = email;
        this.dateOfBirth = dateOfBirth;
        this.occupation = occupation;
        this.password = password;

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

            // Retrieving a String value for the preference
            String deviceId = prefs.getString(PaymasterConstants.DEVICE_ID, "");

            // The body is sent as UTF-8 JSON text.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            long afterTime = System.currentTimeMillis();

            String encryptedCardId = ValidationUtils.encrypt(cardId);
            String encryptedThreeDSecureId = ValidationUtils.encrypt(threeDSecureId);
            String encryptedPassword = ValidationUtils.encrypt(password);

            String registrationUrl = PaymasterConstants.BASE_URL + PaymasterConstants.MPG_TRANSACTION_PAY_INSURANCE_PA;

            JSONObject payNowObjJson = new JSONObject();

            // If any put throws, filling stops at that key and the empty catch lets the body be
            // sent with only the keys added before it.
            try {

                payNowObjJson.put("amount", amount);
                payNowObjJson.put("cardId", encryptedCardId);
                payNowObjJson.put("insuranceType", insuranceType);
                payNowObjJson.put("threeDSecureId", encryptedThreeDSecureId);
                payNowObjJson.put("title", ValidationUtils.encrypt(title));
                payNowObjJson.put("initials", ValidationUtils.encrypt(initials));
                payNowObjJson.put("fullName", ValidationUtils.encrypt(fullName));
                payNowObjJson.put("nic", ValidationUtils.encrypt(nic));
                payNowObjJson.put("address1", ValidationUtils.encrypt(address1));
                payNowObjJson.put("address2", ValidationUtils.encrypt(address2));
                payNowObjJson.put("address3", ValidationUtils.encrypt(address3));
                payNowObjJson.put("city", ValidationUtils.encrypt(city));
                payNowObjJson.put("mobile", ValidationUtils.encrypt(mobile));
                payNowObjJson.put("email", ValidationUtils.encrypt(email));
                payNowObjJson.put("dateOfBirth", ValidationUtils.encrypt(dateOfBirth));
                payNowObjJson.put("occupation", ValidationUtils.encrypt(occupation));
                // The password goes under the key "userEnteredPassword", not "password".
                payNowObjJson.put("userEnteredPassword", encryptedPassword);

            } catch (Exception e) {

            }

            RequestBody body = RequestBody.create(JSON, payNowObjJson.toString());

            Request postRequest = new Request.Builder()
                    .header(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                    .put(body)
                    .url(registrationUrl)
                    .build();

            // Blocks until the reply arrives or a 60-second timeout throws; a timeout here reaches
            // the SocketTimeoutException handler below.
            String responseString = client.newCall(postRequest).execute().body().string();
            String status = "";

            if (responseString != null) {

                // A body containing the outage text is reported as plain ERROR, so receivers
                // cannot tell it apart from other failures.
                if (!responseString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonResponse = new JSONObject(responseString);

                        // Only the presence of "status" is checked, not its value, so a
                        // non-success status is still forwarded with its code and message. A
                        // missing data, code, message or shouldSaveContact key throws and becomes
                        // ERROR with a null pair.
                        if (jsonResponse.has("status")) {

                            status = jsonResponse.getString("status");
                            JSONObject dataObj = jsonResponse.getJSONObject("data");

                            String code = dataObj.getString("code");
                            String message = dataObj.getString("message");
                            boolean shouldSaveContact = dataObj.getBoolean("shouldSaveContact");

                            KeyValuePair keyValuePair = new KeyValuePair();
                            keyValuePair.setKey(code);
                            keyValuePair.setValue(message);

                            // The amount is echoed by string concatenation of the parsed double,
                            // so "1500" comes back as "1500.0".
                            EventBus.getDefault().post(new DetailedItem(status, keyValuePair, amount + "", "", "", cardId, "", "", shouldSaveContact, false));

                        } else {

                            // Without a status, the server's data code and message are still
                            // delivered, labelled ERROR.
                            JSONObject dataObj = jsonResponse.getJSONObject("data");

                            String code = dataObj.getString("code");
                            String message = dataObj.getString("message");

                            KeyValuePair keyValuePair = new KeyValuePair();
                            keyValuePair.setKey(code);
                            keyValuePair.setValue(message);

                            EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, keyValuePair));

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));

                    }

                } else {

                    EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));

                }

            } else {

                EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));

            }

        } catch (SocketTimeoutException timeoutException) {

            timeoutException.printStackTrace();
            EventBus.getDefault().post(new DetailedItem("mcash_account_validation_timeout", null));

        } catch (Exception e) {

            e.printStackTrace();
            EventBus.getDefault().post(new DetailedItem(PaymasterConstants.ERROR, null));

        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        // onRun() handles every Exception itself, so exceptions do not reach this method.
        return null;
    }

}
