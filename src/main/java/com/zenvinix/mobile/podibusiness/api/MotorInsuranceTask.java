/*
 * Sends one motor insurance payment as a JSON PUT, built from holder, vehicle and card details
 * fixed at construction. The reply is reported on the default EventBus as a DetailedItem. The
 * constructor parses the amount and insurance type, so malformed numbers fail there rather than in
 * onRun. onRun sanitizes each string field through ValidationUtils and sends the request with the
 * stored access token. It maps the reply to the server's status with a code and message pair, a
 * timeout status, or ERROR. As in the other tasks, a static counter lets only the most recently
 * constructed instance run.
 */
package com.zenvinix.mobile.podibusiness.api;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.DEVICE_ID;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.MPG_TRANSACTION_PAY_INSURANCE_MOTOR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.DetailedItem;
import com.zenvinix.mobile.podibusiness.model.AccountSettings;
import com.zenvinix.mobile.podibusiness.model.KeyValuePair;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Sends one motor insurance payment with the holder, vehicle and card details captured at
 * construction. Every outcome goes to EventBus.getDefault().post as a DetailedItem, and nothing is
 * returned to the caller.
 */
public class MotorInsuranceTask extends BaseJob {

    /**
     * Parsed from the constructor's string argument; sent as a JSON number and echoed as text in
     * the success event.
     */
    private double amount;
    /**
     * Taken from the AccountSettings title; the request sends a sanitized copy, while the success
     * event carries this raw value.
     */
    private String cardId;
    private String title;
    private String initials;
    private String fullName;
    private String nic;

    private String email;
    private String mobile;
    private String occupation;
    private String address1;
    private String address2;
    private String address3;
    private String city;
    private String yom;
    private String registrationNumber;


    private String inceptionDate;



    private String threeDSecureId;
    private String userEnteredPassword;
    /**
     * Parsed from a string in the constructor and sent as a JSON number, unlike the vehicle codes,
     * which are sent as strings.
     */
    private int insuranceType;

    private int vehicleCategory;
    private int vehicleUsage;

    private static final String TAG = MotorInsuranceTask.class.getSimpleName();
    /**
     * Each construction takes the next value of taskCounter; only the instance holding the latest
     * value passes the check in onRun, so an older payment task that has not started yet does
     * nothing.
     */
    private final int taskId = taskCounter.incrementAndGet();
    private static final AtomicInteger taskCounter = new AtomicInteger(0);
    private int attempts;

    //MOTOR INSURANCE
    public MotorInsuranceTask(String amount, AccountSettings data, String insuranceType, String threeDSecureId,
                          String title, String initials, String fullName, String nic,
                          String address1, String address2, String address3, String city, String mobile, String email, String inceptionDate, String occupation, String userEnteredPassword, String referenceNumber,
                          int vehicleCategory, int vehicleUsage, String yom, String registrationNumber) {
        // Double.parseDouble throws NumberFormatException for text such as 12a and
        // NullPointerException for null, so no task is created; 1500 gives 1500.0.
        this.amount            = Double.parseDouble(amount);
        // data must be non-null; only its title is kept, and it is used as the card id.
        this.cardId            = data.getTitle();
        // Integer.parseInt rejects decimals, so 2.0 throws here while 2 gives 2.
        this.insuranceType          = Integer.parseInt(insuranceType);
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
        this.inceptionDate = inceptionDate;
        this.occupation = occupation;

        this.userEnteredPassword = userEnteredPassword;

        this.vehicleCategory = vehicleCategory;
        this.vehicleUsage = vehicleUsage;
        this.yom = yom;
        this.registrationNumber = registrationNumber;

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

        try{

            // A new client with 60-second timeouts is built per run; a slow reply surfaces as
            // SocketTimeoutException, which has its own catch and status at the end.
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = clientBuilder.build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String deviceId      = sp.getString(DEVICE_ID, "");
            okhttp3.MediaType mediaType       = okhttp3.MediaType.parse("application/json; charset=utf-8");

            long timestamp       = System.currentTimeMillis();

            // Card id, 3-D Secure id and password are sanitized once here; the other strings are
            // sanitized inline as they are put.
            String cardId        = ValidationUtils.sanitize(this.cardId);
            String threeDSId        = ValidationUtils.sanitize(this.threeDSecureId);

            String password      = ValidationUtils.sanitize(this.userEnteredPassword);


            String url = BASE_URL+MPG_TRANSACTION_PAY_INSURANCE_MOTOR;

            JSONObject jsonRequest = new JSONObject();

            // If any put throws, for example JSONObject rejecting a NaN amount parsed from the
            // text NaN, the remaining keys are skipped and the body holds only the keys put before
            // it.
            try{

                jsonRequest.put("amount", this.amount);
                jsonRequest.put("cardId", cardId);
                jsonRequest.put("insuranceType", this.insuranceType);
                jsonRequest.put("threeDSecureId", threeDSId);
                jsonRequest.put("title", ValidationUtils.sanitize(this.title));
                jsonRequest.put("initials", ValidationUtils.sanitize(this.initials));
                jsonRequest.put("fullName", ValidationUtils.sanitize(this.fullName));
                jsonRequest.put("nic", ValidationUtils.sanitize(this.nic));
                jsonRequest.put("address1", ValidationUtils.sanitize(this.address1));
                jsonRequest.put("address2", ValidationUtils.sanitize(this.address2));
                jsonRequest.put("address3", ValidationUtils.sanitize(this.address3));
                jsonRequest.put("city", ValidationUtils.sanitize(this.city));
                jsonRequest.put("mobile", ValidationUtils.sanitize(this.mobile));
                jsonRequest.put("email", ValidationUtils.sanitize(this.email));
                jsonRequest.put("dateOfBirth", "");
                jsonRequest.put("occupation", ValidationUtils.sanitize(this.occupation));

                jsonRequest.put("userEnteredPassword", password);

                // The int codes become strings before sanitizing, so a vehicleCategory of 3 is
                // sent as the JSON string 3.
                jsonRequest.put("vehicleCategory", ValidationUtils.sanitize(""+this.vehicleCategory));
                jsonRequest.put("vehicleUsage", ValidationUtils.sanitize(""+this.vehicleUsage));
                jsonRequest.put("yom", ValidationUtils.sanitize(this.yom));
                jsonRequest.put("registrationNumber", ValidationUtils.sanitize(this.registrationNumber));

                jsonRequest.put("title", ValidationUtils.sanitize(this.title));
                jsonRequest.put("initials", ValidationUtils.sanitize(this.initials));

                jsonRequest.put("inceptionDate", ValidationUtils.sanitize(this.inceptionDate));


            }catch(Exception ignored){}

            // The body is the JSON text of jsonRequest with a UTF-8 JSON media type, sent by PUT;
            // Authorization carries the stored access token, or an empty value when none is saved.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, jsonRequest.toString());

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            requestBuilder.header(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""));
            requestBuilder.put(body);
            requestBuilder.url(url);

            // Blocks until the full body is read; a timeout here goes to the
            // SocketTimeoutException catch, and other network errors go to the general one.
            String callResponse = client.newCall(requestBuilder.build()).execute().body().string();

            if (callResponse != null) {

                // A raw substring test before parsing; unlike the history task, this case is
                // reported as plain ERROR with no data.
                if(callResponse.contains(TEMPORARILY_UNAVAILABLE)){

                    // Service temporarily unavailable
                    EventBus.getDefault().post(new DetailedItem(ERROR, null));

                }else {

                    try {
                        JSONObject jsonResponse = new JSONObject(callResponse);
                        // With a status key, data must hold code, message and shouldSaveContact;
                        // any missing key throws and ends in the catch below as ERROR with null
                        // data.
                        if(jsonResponse.has("status")){

                            String status = jsonResponse.getString("status");
                            JSONObject dataObject = jsonResponse.getJSONObject("data");
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");
                            boolean shouldSaveContact = dataObject.getBoolean("shouldSaveContact");

                            KeyValuePair data = new KeyValuePair();
                            data.setKey(code);
                            data.setValue(message);

                            // The server status is passed on unchanged, whatever its value, with
                            // code as key and message as value; an amount of 1500.0 is sent as the
                            // text 1500.0, and the card id is the unsanitized field, not the local
                            // copy.
                            EventBus.getDefault().post(new DetailedItem(status, data, amount+"", "", "", this.cardId, "", "", shouldSaveContact, false));


                            return;
                        }else {

                            // Without a status, the reply is still read for code and message, so
                            // the subscriber gets the server's reason alongside ERROR.
                            JSONObject dataObject = jsonResponse.getJSONObject("data");
                            String code = dataObject.getString("code");
                            String message = dataObject.getString("message");

                            KeyValuePair data = new KeyValuePair();
                            data.setKey(code);
                            data.setValue(message);

                            EventBus.getDefault().post(new DetailedItem(ERROR, data));

                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new DetailedItem(ERROR, null));

                    }
                }

            } else {

                EventBus.getDefault().post(new DetailedItem(ERROR, null));


            }

        } catch (SocketTimeoutException ex) {
            // This catch must come before the Exception catch, because Java rejects a subclass
            // catch placed after its superclass; a timeout gets its own status string so
            // subscribers can tell it apart from ERROR.
            ex.printStackTrace();
            EventBus.getDefault().post(new DetailedItem("mcash_account_validation_timeout", null));


        } catch (Exception e) {
            // Any other failure, such as a connection error, posts ERROR with null data.
            e.printStackTrace();
            EventBus.getDefault().post(new DetailedItem(ERROR, null));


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
