/*
 * Sends one bulk challenge request to the payment server as a background job and turns the reply
 * into a VerifyTransactionEvent on the default EventBus. onRun builds a JSON body from the
 * constructor values plus the stored device id, sends it with the stored access token, and maps
 * the reply's status and data fields onto event kinds. When the reply reports an invalid token,
 * the job refreshes the token and runs itself once more. Unless a newer instance exists, a run
 * ends by posting an event rather than throwing, with network and parsing failures reported as
 * ERROR.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

public class ChallengeBulkRequest extends BaseJob {

    private static final String TAG = ChallengeBulkRequest.class.getSimpleName();

    /**
     * Shared by all instances of this class; each constructor call increments it, so it holds the
     * id of the newest instance.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Fixed at construction and compared with the counter in onRun so only the newest request does
     * any work; for example, create A (id 1) then B (id 2), and A's onRun sees 1 != 2 and returns.
     */
    private final int requestId = requestCounter.incrementAndGet();
    private int retryCount;

    /**
     * Not part of the request body; these are only copied into the CHALLENGE_PAYMENT and PROCEED
     * events.
     */
    private String cardProvider;
    private String transactionType;

    /**
     * Copied into every event this job posts, letting a subscriber match a result to its request.
     */
    private String requestTag;

    private String amount;
    private String cardId;
    /**
     * accountType and channel also only pass through into events, while amount, cardId,
     * accountOrMobile and numbers go into the request body.
     */
    private String accountType;
    private String channel;
    private String accountOrMobile;
    private ArrayList<String> numbers;

    public ChallengeBulkRequest(String amount, String cardId, String accountType, String channel, String accountOrMobile, String cardProvider, String transactionType, String requestTag, ArrayList<String> numbers){
        this.amount = amount;
        this.cardId = cardId;
        this.accountType = accountType;
        this.channel = channel;
        this.accountOrMobile = accountOrMobile;

        this.cardProvider = cardProvider;
        this.transactionType = transactionType;

        this.requestTag = requestTag;
        this.numbers = numbers;
    }

    @Override
    public void onAdded() {

    }

    /**
     * onRun catches every Exception itself, so only throwables outside that catch, such as Errors,
     * can reach the queue.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int softTries, int hardTries) {


        return null;
    }

    @Override
    protected void onCancel(int code, Throwable throwable) {

    }

    @Override
    public void onRun() {

        // A newer instance has been constructed since this one, so this run is dropped with no
        // event posted.
        if (requestId != requestCounter.get()) {
            return;
        }

        // Counts runs of onRun() on this instance, including the re-run after a token refresh. The
        // first run sees 1 and the re-run sees 2.
        retryCount++;

        try{

            // Generated afresh on each run, including the re-run, and carried only in the
            // CHALLENGE_PAYMENT and PROCEED events, never in the request body.
            final String verificationCode = String.valueOf(ValidationUtils.generateVerificationCode());

            // A new client with 60-second connect, read and write timeouts is built on every run;
            // a timeout throws and is reported as ERROR by the outer catch.
            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = b.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_CHALLENGE_BULK_API; //set url here

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = preferences.getString(PaymasterConstants.DEVICE_ID, "");
            deviceId = ValidationUtils.encode(deviceId);
            String encodedCardId = ValidationUtils.encode(cardId);

            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");


            JSONObject jsonPayment = new JSONObject();
            jsonPayment.put("actualAmount", amount);
            jsonPayment.put("deviceId", deviceId);
            jsonPayment.put("cardId", encodedCardId);
            jsonPayment.put("accountOrMobileNumber", accountOrMobile);
            // ArrayList.toString gives a bracketed list with comma-space separators, so removing
            // spaces sends ["0771", "0772"] as "[0771,0772]"; spaces inside an entry are removed
            // too, and a null list throws and ends in the outer ERROR event.
            jsonPayment.put("numbers", numbers.toString().replace(" ", ""));
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonPayment.toString());


            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            builder.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, "")); //Sets the header name and value
            builder.post(body);
            builder.url(url);
            // The HTTP status code is not checked; whatever body comes back is examined below, and
            // a failed call throws into the outer catch.
            String responseBodyString = client.newCall(builder.build()).execute().body().string();

            // A body containing the temporarily-unavailable marker anywhere is treated as a
            // failure without being parsed.
            boolean isValidResponse = responseBodyString != null && !responseBodyString.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE);

            if(isValidResponse){

                try{

                    JSONObject jsonResponse = new JSONObject(responseBodyString);

                    if (jsonResponse.has("status")){
                        String status = jsonResponse.getString("status");

                        String verifyUrl;

                        // has() is checked first because getString throws on a missing key;
                        // without a url field the events carry an empty string.
                        if(jsonResponse.has("url") && jsonResponse.getString("url") != null){
                            verifyUrl = jsonResponse.getString("url");
                        } else {
                            verifyUrl = "";
                        }

                        // On success the data field selects the event kind; an unrecognised data
                        // value and a missing data field both map to ERROR.
                        if(status.equalsIgnoreCase(PaymasterConstants.SUCCESS)){

                            if(jsonResponse.has("data")){
                                String data = jsonResponse.getString("data");

                                if(data.equalsIgnoreCase(PaymasterConstants.CHALLENGE_PAYMENT)){

                                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.CHALLENGE_PAYMENT, amount, verificationCode, cardId, accountType, channel, accountOrMobile, cardProvider, transactionType, requestTag, verifyUrl));

                                } else if(data.equalsIgnoreCase(PaymasterConstants.PROCEED)){

                                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.PROCEED, amount, verificationCode, cardId, accountType, channel, accountOrMobile, cardProvider, transactionType, requestTag, verifyUrl));

                                } else if(data.equalsIgnoreCase(PaymasterConstants.PAYMENT_REQUEST_REJECTED)){

                                    // Rejection, blacklist, failure and error events carry only
                                    // the kind, requestTag and verifyUrl, with every transaction
                                    // field null.
                                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.PAYMENT_REQUEST_REJECTED, null, null, null, null, null, null, null, null, requestTag, verifyUrl));

                                }  else if(data.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

                                    EventBus.getDefault().post(new VerifyTransactionEvent("mobile_number_or_device_id_blacklisted", null, null, null, null, null, null, null, null, requestTag, verifyUrl));

                                } else if(data.equalsIgnoreCase(PaymasterConstants.FAILURE)){

                                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.FAILURE, null, null, null, null, null, null, null, null, requestTag, verifyUrl));

                                }  else {

                                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, verifyUrl));
                                }
                            }else{

                                EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, verifyUrl));
                            }
                        } else {
                            // Only an error field equal to INVALID_TOKEN takes the refresh path;
                            // other non-success statuses are handled by the branches below.
                            if(jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(PaymasterConstants.INVALID_TOKEN)){

                                // The first run has retryCount 1, so the token is refreshed and
                                // onRun runs again; if that second run also gets INVALID_TOKEN,
                                // retryCount is 2 and ERROR is posted instead, which stops the
                                // recursion.
                                if(retryCount < 2){ //retry once after refreshing the token

                                    if(refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(PaymasterConstants.SUCCESS)){
                                        // The nested run sends a new request with the refreshed
                                        // token and posts the resulting event itself.
                                        onRun();
                                        return;
                                    } else {
                                        EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.INVALID_TOKEN, null, null, null, null, null, null, null, null, requestTag, verifyUrl));
                                    }

                                } else {

                                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, verifyUrl));
                                }
                            } else if(status.equalsIgnoreCase(PaymasterConstants.ERROR)){
                                // A non-empty data string on an error status is handed to
                                // subscribers as the error message; otherwise a bare ERROR is
                                // posted.
                                if(jsonResponse.has("data") && jsonResponse.getString("data") != null && !jsonResponse.getString("data").equalsIgnoreCase("")){
                                    VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, verifyUrl);
                                    verifyTransactionEvent.setErrorMessage(jsonResponse.getString("data"));
                                    EventBus.getDefault().post(verifyTransactionEvent);
                                }else{
                                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, verifyUrl));
                                }
                            } else {
                                EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, verifyUrl));
                            }
                        }
                    }else{

                        // The body parsed as JSON but has no status field, so the outcome is an
                        // ERROR with an empty url.
                        EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, ""));
                    }

                } catch(Exception e){

                    // Invalid JSON, or a value that getString cannot read, lands here and is
                    // reported as ERROR.
                    e.printStackTrace();

                    EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, ""));
                }

            }else{

                EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, ""));
            }

        } catch (Exception e){

            // Network, timeout and request-building failures end here, and the job still reports
            // ERROR instead of throwing.
            e.printStackTrace();

            EventBus.getDefault().post(new VerifyTransactionEvent(PaymasterConstants.ERROR, null, null, null, null, null, null, null, null, requestTag, ""));
        }
    }
}
