/*
 * Submits an in-app loan application as a JSON POST to the apply endpoint, with the stored access
 * token as the Authorization header, and reports the outcome as a SerializablePairHolder on the
 * default EventBus. The name, NIC, terms and email each pass through ValidationUtils.encrypt,
 * while the amount and the three image strings go as given. A class-wide counter taken at
 * construction lets only the latest-built instance run. The reply maps to at most one event:
 * success, failure and insufficient funds post their own status, an error status posts its data
 * message, a socket timeout posts a timeout key, and other failures post ERROR.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvinix.mobile.podibusiness.data.SerializablePairHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InAppLoanApplyRequest extends BaseJob {
    /**
     * Holds instanceCount as it stood right after this instance's increment, e.g. 4 for the fourth
     * request built; onRun proceeds only while it still equals the counter.
     */
    private final int requestNumber;
    private final String fullName;
    private final String nic;
    /**
     * The three image strings are put in the body unchanged; their encoding is whatever the caller
     * supplied.
     */
    private final String nicFrontImage;
    private final String nicBackImage;
    private final String profileImage;
    private final String amount;
    private final String terms;
    private final String email;


    private int attempts;

    /**
     * Counts InAppLoanApplyRequest instances only, so the agreement and void requests never
     * supersede an application.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);

    private static final String TAG = InAppLoanApplyRequest.class.getSimpleName();

    /**
     * Unlike the agreement request, no Params are passed to super here, so the implicit BaseJob
     * constructor supplies the job's settings.
     */
    public InAppLoanApplyRequest(String fullName,  String nic, String nicFrontImage,
                                 String nicBackImage, String profileImage, String amount,
                                String terms, String email) {
        this.requestNumber = instanceCount.incrementAndGet();
        this.fullName = fullName;
        this.nic = nic;
        this.nicFrontImage = nicFrontImage;
        this.nicBackImage = nicBackImage;
        this.profileImage = profileImage;
        this.amount = amount;
        this.terms = terms;
        this.email = email;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }
    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int retries, int delayMillis) {
        return null;
    }

    @Override
    public void onRun() {
        // only the most recently created request is executed
        if (requestNumber != instanceCount.get())
            return;

        attempts++;

        try {


            // Each id is the text before the first dash of a random UUID, which is its first 8 hex
            // digits, e.g. "3f2a9c10" from "3f2a9c10-7b...".
            String requestId =UUID.randomUUID().toString();
            requestId = requestId.substring(0,requestId.indexOf("-"));
            final String requestIdNumber =UUID.randomUUID().toString();
            String merchantRequestId = requestIdNumber.substring(0,requestIdNumber.indexOf("-"));

            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);

            okhttp3.OkHttpClient client = builder.build();

            String url = PaymasterConstants.BASE_URL + PaymasterConstants.POST_APPLY_FOR_IN_APP_LOAN;


            okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");

            SharedPreferences preferences = getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


            JSONObject obj = new JSONObject();
            // JSON keys go out exactly as written: this one is "fullname" in lower case, while the
            // agreement request sends "fullName".
            obj.put("fullname",ValidationUtils.encrypt(fullName));
            obj.put("nic",ValidationUtils.encrypt(nic));
            obj.put("nicFrontImage",nicFrontImage);
            obj.put("nicBackImage",nicBackImage);
            obj.put("profileImage",profileImage);
            obj.put("amount",amount);
            obj.put("terms",ValidationUtils.encrypt(terms));
            obj.put("email",ValidationUtils.encrypt(email));


            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, obj.toString());
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // An empty token is sent when none has been stored.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION, preferences.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post(body);
            requestBuilder.url(url);

            okhttp3.Request request = requestBuilder.build();

            // Hitting the connect or read limit surfaces here as a SocketTimeoutException, which
            // its own catch at the bottom handles.
            String resp = client.newCall(request).execute().body().string();


            if (resp == null){
                EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
                return;
            }
            // Unlike the agreement request, an unavailable marker here posts a plain ERROR rather
            // than the marker itself.
            if(resp.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
                return;
            }
            try {
                JSONObject respMain = new JSONObject(resp);
                if (respMain.has("status")) {
                    String status = respMain.getString("status");
                    // Status comparisons ignore case, but the success event carries the status
                    // text as received, e.g. "Success".
                    if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                        EventBus.getDefault().post(new SerializablePairHolder(status, ""));
                        return;
                    } else {
                        // Failure and insufficient-funds statuses are posted under their own status.
                        // Any other status besides error returns here without posting any event.
                        if (status.equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                            EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.FAILURE, ""));
                            return;
                        }
                        if (status.equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                            EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                            return;
                        }
                        if (!status.equalsIgnoreCase(PaymasterConstants.ERROR)) {
                            return;
                        }
                        if (respMain.getJSONObject("data") == null || !(respMain.get("data") instanceof JSONObject)) {
                            EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.FAILURE, ""));
                            return;
                        }
                        // A data object lacking a message makes getString throw, which the catch
                        // below turns into ERROR.
                        JSONObject data =respMain.getJSONObject("data");
                        String message = data.getString("message");
                        // The status is posted as received, so "ERROR" or "error" keeps its
                        // casing, paired with the server's message text.
                        EventBus.getDefault().post(new SerializablePairHolder(status, message));
                        return;
                    }
                } else if (respMain.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)) {
                    EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.FAILURE, ""));
                } else if (respMain.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)) {
                    EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.INSUFFICIENT_FUNDS, ""));
                } else {
                    EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
            }
        } catch (SocketTimeoutException e4) {
            e4.printStackTrace();
            // A separate key lets subscribers tell a timeout apart from other failures.
            EventBus.getDefault().post(new SerializablePairHolder("mcash_account_validation_timeout", ""));
        } catch (Exception e3) {

            e3.printStackTrace();
            EventBus.getDefault().post(new SerializablePairHolder(PaymasterConstants.ERROR, ""));
        }
    }
}
