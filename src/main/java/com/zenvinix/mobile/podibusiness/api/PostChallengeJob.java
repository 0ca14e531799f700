/*
 * Sends a challenge-payment request for one card transaction and turns the server's reply into one
 * VerifyTransactionEvent posted on the default EventBus. The constructor only stores the
 * transaction details. onRun builds a JSON body from the amount, the encoded stored device id, the
 * encoded card id and the account or mobile number, and posts it with the stored access token. It
 * then maps the reply's status and data fields to an event status. Only the newest instance
 * created in the process sends anything, and an invalid-token reply allows at most one token
 * refresh and rerun, counted in retryCount.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.zenvinix.mobile.podibusiness.data.VerifyTransactionEvent;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ACCESS_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.AUTHORIZATION;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.BASE_URL;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.CHALLENGE_PAYMENT;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.DEVICE_ID;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.ERROR;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.FAILURE;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.INVALID_TOKEN;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMASTER_SHARED_PREF;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PAYMENT_REQUEST_REJECTED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.POST_CHALLENGE_API;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.PROCEED;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.SUCCESS;
import static com.zenvinix.mobile.podibusiness.util.PaymasterConstants.TEMPORARILY_UNAVAILABLE;

public class PostChallengeJob extends BaseJob {
    private static final String TAG = PostChallengeJob.class.getSimpleName();
    /**
     * Shared by all instances: each constructor call increments it, so its current value is the id
     * of the most recently created job.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Fixed at construction and compared with the counter in onRun; if jobs 1 and 2 were created
     * and job 1 then runs, 1 != 2 and it returns without posting any event.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Only actualAmount, cardId and accountOrMobileNumber go into the request body; expiryDate,
     * secondaryCode, challengeToken and challengeReference are only copied into the event for
     * CHALLENGE_PAYMENT and PROCEED replies.
     */
    private String actualAmount;
    private String cardId;
    private String expiryDate;
    private String secondaryCode;
    private String accountOrMobileNumber;
    private String challengeToken;
    private String challengeReference;
    /**
     * Passed into every event this job posts, whatever the outcome; the request itself carries the
     * access token read from shared preferences.
     */
    private String authToken;
    /**
     * Counts onRun calls on this instance, including the rerun after a token refresh; the refresh
     * is tried only while it is below 2, so there is one rerun at most.
     */
    private int retryCount;

    /**
     * Only stores the values; no request is made until the job queue calls onRun.
     */
    public PostChallengeJob(String actualAmount, String cardId,String expiryDate, String secondaryCode, String accountOrMobileNumber, String challengeToken, String challengeReference,String authToken) {
        super();
        this.actualAmount = actualAmount;
        this.cardId = cardId;
        this.expiryDate = expiryDate;
        this.secondaryCode = secondaryCode;
        this.accountOrMobileNumber = accountOrMobileNumber;
        this.challengeToken = challengeToken;
        this.challengeReference = challengeReference;
        this.authToken = authToken;
    }


    /**
     * Nothing happens when the job is queued or cancelled; all work and all reporting happen in
     * onRun.
     */
    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() {
        // Only the most recently created job sends the request.
        if (instanceId != instanceCounter.get()) {
            return;
        }
        // Incremented before the request, so the first run sees 1 and a rerun after a refresh sees
        // 2, which blocks a second refresh.
        retryCount++;
        try{
            // Generated anew on each run, so a rerun forwards a different id than the first
            // attempt; it is not sent in the body, only passed on in the event.
            String requestId = String.valueOf(ValidationUtils.newRequestId());
            // A new client is built on every run, with 60-second connect, read and write timeouts;
            // a timeout throws and ends in the outer catch's ERROR event.
            okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = BASE_URL+ POST_CHALLENGE_API;
            SharedPreferences pref = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE); // 0 - for private mode
            // The device id falls back to an empty string when nothing is stored under DEVICE_ID,
            // and is encoded before sending.
            String deviceId = ValidationUtils.encode(pref.getString(DEVICE_ID,""));
            String cardIdStr = ValidationUtils.encode(cardId);

            // The body is built by hand; JSONObject.quote wraps each value in quotes and escapes
            // quotes, backslashes and control characters, so a value such as a"b cannot break the
            // JSON.
            okhttp3.RequestBody body2 = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), "{"
                    +"\"actualAmount\":"+JSONObject.quote(actualAmount)+", "
                    +"\"deviceId\":"+JSONObject.quote(deviceId)+", "
                    +"\"cardId\":"+JSONObject.quote(cardIdStr)+","
                    +"\"accountOrMobileNumber\":"+JSONObject.quote(accountOrMobileNumber)
                    +"}");
            okhttp3.Request.Builder request2 = new okhttp3.Request.Builder();
            // The access token is read from shared preferences on every run, so a rerun sends
            // whatever value is stored at that moment.
            request2.header(AUTHORIZATION,pref.getString(ACCESS_TOKEN,""));
            request2.post(body2);
            request2.url(url);
            // Blocks the job's thread until the whole body is read, and network failures throw
            // into the outer catch; the HTTP status code is never checked, so every decision rests
            // on the body text.
            String responseStr = okHttpClient.newCall(request2.build()).execute().body().string();

            if (responseStr != null) {
                // A body containing the TEMPORARILY_UNAVAILABLE marker anywhere is not parsed and
                // is reported as a plain ERROR with an empty url.
                if(!responseStr.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            String token ="";
                            // Every parsed reply that has a status passes its url field on as the
                            // event's last argument; the value stays empty when the field is
                            // absent.
                            if (jsonObject.has("url") && jsonObject.getString("url")!= null) {
                                token = jsonObject.getString("url");
                            }

                            // All comparisons against status and data ignore case, so "success"
                            // matches SUCCESS.
                            if (status.equalsIgnoreCase(SUCCESS)) {
                                if(jsonObject.has("data")){
                                    String data = jsonObject.getString("data");
                                    VerifyTransactionEvent verifyTransactionEvent;
                                    // CHALLENGE_PAYMENT and PROCEED events carry the full
                                    // transaction details and requestId. Rejected, blacklisted and
                                    // failure replies carry only authToken and url, and any other
                                    // data value becomes ERROR in the same reduced form.
                                    if(data.equalsIgnoreCase(CHALLENGE_PAYMENT)){
                                        verifyTransactionEvent = new VerifyTransactionEvent(CHALLENGE_PAYMENT,actualAmount,
                                                requestId,cardId,expiryDate,secondaryCode,accountOrMobileNumber,
                                                challengeToken,challengeReference,authToken,token);
                                    }else if(data.equalsIgnoreCase(PROCEED)){
                                        verifyTransactionEvent = new VerifyTransactionEvent(PROCEED,actualAmount,
                                                requestId,cardId,expiryDate,secondaryCode,accountOrMobileNumber,
                                                challengeToken,challengeReference,authToken,token);
                                    }else if(data.equalsIgnoreCase(PAYMENT_REQUEST_REJECTED)) {
                                        verifyTransactionEvent = new VerifyTransactionEvent(PAYMENT_REQUEST_REJECTED, null, null,
                                                null, null, null, null,
                                                null, null, authToken,token);
                                    }else if(data.equalsIgnoreCase("mobile_number_or_device_id_blacklisted")){
                                        verifyTransactionEvent = new VerifyTransactionEvent("mobile_number_or_device_id_blacklisted", null, null,
                                                null, null, null, null,
                                                null, null, authToken,token);
                                    }else if(data.equalsIgnoreCase(FAILURE)){
                                        verifyTransactionEvent = new VerifyTransactionEvent(FAILURE, null, null,
                                                null, null, null, null,
                                                null, null, authToken,token);
                                    }else {
                                        verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                                null, null, null, null,
                                                null, null, authToken,token);
                                    }
                                    EventBus.getDefault().post(verifyTransactionEvent);
                                }else {
                                    // A success reply without data cannot be classified, so it
                                    // becomes ERROR with an empty url.
                                    VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                            null, null, null, null,
                                            null, null, authToken,"");
                                    EventBus.getDefault().post(verifyTransactionEvent);
                                }
                            } else {
                                // An invalid-token error gets one refresh. On the first run
                                // retryCount is 1, refreshToken succeeds and onRun runs again with
                                // retryCount 2. If that reply is also invalid-token, the check
                                // below fails and ERROR is posted.
                                if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {
                                    if (retryCount < 2) {
                                        if (refreshToken() != null && refreshToken().getValue().equalsIgnoreCase(SUCCESS)) {
                                            // The rerun passes the instance check again, so if a
                                            // newer job was created in the meantime it returns and
                                            // this job posts nothing at all.
                                            this.onRun();
                                        } else {
                                            // The refresh did not return SUCCESS, so the outcome
                                            // is reported as INVALID_TOKEN rather than ERROR.
                                            VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(INVALID_TOKEN, null, null,
                                                    null, null, null, null,
                                                    null, null, authToken,token);
                                            EventBus.getDefault().post(verifyTransactionEvent);
                                        }
                                    } else {
                                        VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                                null, null, null, null,
                                                null, null, authToken,token);
                                        EventBus.getDefault().post(verifyTransactionEvent);
                                    }

                                } else if (status.equalsIgnoreCase(ERROR)) {
                                    // An ERROR reply with a non-empty data string passes that text
                                    // on through setErrorMessage; empty or missing data gives an
                                    // ERROR with no message.
                                    if (jsonObject.has("data") && jsonObject.getString("data")!= null) {
                                        String data = jsonObject.getString("data");
                                        if(!data.equalsIgnoreCase("")){
                                            VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                                    null, null, null, null,
                                                    null, null, authToken,token);
                                            verifyTransactionEvent.setErrorMessage(data);
                                            EventBus.getDefault().post(verifyTransactionEvent);
                                        }else {
                                            VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                                    null, null, null, null,
                                                    null, null, authToken,token);
                                            EventBus.getDefault().post(verifyTransactionEvent);
                                        }
                                    } else {

                                        VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                                null, null, null, null,
                                                null, null, authToken,token);
                                        EventBus.getDefault().post(verifyTransactionEvent);
                                    }
                                }  else {
                                    VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                            null, null, null, null,
                                            null, null, authToken,token);
                                    EventBus.getDefault().post(verifyTransactionEvent);
                                }
                            }
                        } else {
                            // A reply without a status field is treated as ERROR with an empty
                            // url.
                            VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                    null, null, null, null,
                                    null, null, authToken,"");
                            EventBus.getDefault().post(verifyTransactionEvent);                        }


                    } catch (Exception e) {
                        // Any parse or lookup failure inside the reply, such as a body that is not
                        // JSON, ends here as ERROR with an empty url.
                        e.printStackTrace();
                        VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                                null, null, null, null,
                                null, null, authToken,"");
                        EventBus.getDefault().post(verifyTransactionEvent);
                    }
                }else {
                    VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                            null, null, null, null,
                            null, null, authToken,"");
                    EventBus.getDefault().post(verifyTransactionEvent);                }

            }else {
                VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                        null, null, null, null,
                        null, null, authToken,"");
                EventBus.getDefault().post(verifyTransactionEvent);            }

        }catch (Exception e){
            // Failures before or during the call, such as timeouts or lost connectivity, are
            // reported the same way, so a failed request still produces an ERROR event instead of
            // throwing.
            e.printStackTrace();

            VerifyTransactionEvent verifyTransactionEvent = new VerifyTransactionEvent(ERROR, null, null,
                    null, null, null, null,
                    null, null, authToken,"");
            EventBus.getDefault().post(verifyTransactionEvent);
        }
    }

    /**
     * Returns null instead of a RetryConstraint; because onRun catches every Exception itself,
     * only throwables outside that catch can reach this hook.
     */
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable t, int runCount, int maxRunCount) {
        return null;
    }
}
