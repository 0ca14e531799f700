/*
 * Submits a new-merchant registration as a JSON POST and turns the reply into a LabelledValue
 * event on the default EventBus. The constructor captures the applicant's details and image
 * strings into fields. onRun builds the JSON from those fields, sends it with the saved access
 * token, and maps the reply's status to a label. The server's data text is attached only for
 * error-like statuses. As in the other jobs here, a static counter lets only the most recently
 * created instance send anything. Once past that check, failures such as timeouts and unparsable
 * replies end in an event rather than an escaping exception.
 */
package com.zenvinix.mobile.podibusiness.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvinix.mobile.podibusiness.data.LabelledValue;
import com.zenvinix.mobile.podibusiness.data.SerializablePairHolder;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RegisterMerchantWebJob extends BaseJob {

    private static final String TAG = RegisterMerchantWebJob.class.getSimpleName();
    private int retryCount;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Each new instance takes the next counter value; onRun compares it with the counter's current
     * value to skip jobs superseded by a newer one.
     */
    private final int jobId = instanceCounter.incrementAndGet();

    /**
     * The image fields go into the JSON as plain strings exactly as passed in; this class does no
     * encoding of them.
     */
    private final String merchantName, nicNumber, nicFrontImage, nicBackImage,
    selfieImage, mobileNumber, district, address, agentCode;

    private int packageId;

    /**
     * Parameter order differs from field order: address comes before district and mobileNumber,
     * and packageId comes before agentCode, so callers must pass arguments in this order.
     */
    public RegisterMerchantWebJob(String merchantName, String nicNumber, String nicFrontImage,
                                  String nicBackImage,String selfieImage, String address,
                                  String district, String mobileNumber,
                                  int packageId, String agentCode) {
        this.merchantName = merchantName;
        this.nicNumber = nicNumber;
        this.nicFrontImage = nicFrontImage;
        this.nicBackImage = nicBackImage;
        this.selfieImage = selfieImage;
        this.address = address;
        this.district = district;
        this.mobileNumber = mobileNumber;
        this.packageId = packageId;
        this.agentCode = agentCode;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {

        // only the most recently created job of this kind runs
        if (jobId != instanceCounter.get()) {
            return;
        }

        retryCount++;

        //http post
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            // All three timeouts are 60 seconds; exceeding one raises SocketTimeoutException,
            // which has its own catch below.
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            okhttp3.OkHttpClient client = builder.build();

            final String POST_URL = PaymasterConstants.BASE_URL
                    + PaymasterConstants.POST_REGISTER_AS_NEW_MERCHANT;

            // Gives the request body a Content-Type of JSON encoded as UTF-8.
            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            SharedPreferences mPrefs = getApplicationContext()
                    .getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // JSONObject.put with a null value removes the key, so a null detail is left out of
            // the request rather than sent as null.
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("name", merchantName);
            jsonRequest.put("nic", nicNumber);
            jsonRequest.put("nicFrontImage", nicFrontImage);
            jsonRequest.put("nicBackImage", nicBackImage);
            jsonRequest.put("selfieImage", selfieImage);
            jsonRequest.put("mobileNumber", mobileNumber);
            jsonRequest.put("district", district);
            jsonRequest.put("merchantAccountPackgeId", packageId);
            jsonRequest.put("address", address);
            jsonRequest.put("agentCode", agentCode);

            Log.d(TAG, "POST_REGISTER_AS_NEW_MERCHANT url: " + POST_URL);
            Log.d(TAG, "POST_REGISTER_AS_NEW_MERCHANT jsonRequest2: " + jsonRequest);

            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonRequest.toString());
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // The saved token already carries its Bearer prefix because RefreshOAuthTokenWebJob
            // stores it that way; with no saved token an empty header value is sent.
            requestBuilder.header(PaymasterConstants.AUTHORIZATION,
                                mPrefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
            requestBuilder.post                             (body);
            requestBuilder.url                           (POST_URL);
            okhttp3.Request requestPost = requestBuilder.build();

            // Blocks until the whole reply body has been read.
            String result = client.newCall(requestPost).execute().body().string();
            Log.d(TAG, "POST_REGISTER_AS_NEW_MERCHANT result: " + result);

            if (result == null) {
                EventBus.getDefault().post (new LabelledValue(
                        PaymasterConstants.ERROR, ""));
            }else{
                // Raw-text check before parsing; unlike the token job, this case is reported as a
                // plain ERROR, not under its own label.
                if (result.contains(PaymasterConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.getDefault().post (new LabelledValue(
                            PaymasterConstants.ERROR, ""));
                    return;
                }

                // Parsing and mapping errors are caught here and reported as ERROR with empty
                // data, so a non-JSON body never escapes as an exception.
                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.has("status")) {
                        String status = jObject.getString("status");
                        // Matching ignores case, and the success event carries the status text as
                        // the server sent it, so its case may differ from the constant.
                        if (status.equalsIgnoreCase(PaymasterConstants.SUCCESS)) {
                            EventBus.getDefault().post(new LabelledValue(status, ""));

                        } else if (status.equalsIgnoreCase(PaymasterConstants.ERROR)) {
                            // isNull keeps a JSON null from being read as the message; in that
                            // case an empty data string is posted instead.
                            if (jObject.has("data") && !jObject.isNull("data")) {
                                String data = jObject.getString("data");
                                EventBus.getDefault().post (new LabelledValue(
                                        PaymasterConstants.ERROR, data));
                            } else {
                                EventBus.getDefault().post (new LabelledValue(
                                        PaymasterConstants.ERROR, ""));
                            }
                        } else if (status.equalsIgnoreCase(PaymasterConstants.MERCHANT_ALREADY_APPLIED)) {
                            EventBus.getDefault().post (new LabelledValue(
                                    PaymasterConstants.MERCHANT_ALREADY_APPLIED, ""));

                        } else if (status.equalsIgnoreCase(PaymasterConstants.NO_SALES_AGENT_INVITE)) {
                            EventBus.getDefault().post (new LabelledValue(
                                    PaymasterConstants.NO_SALES_AGENT_INVITE, ""));

                        } else if (status.equalsIgnoreCase("user_exist")) {
                            EventBus.getDefault().post(new LabelledValue(
                                    "user_exist", ""));

                        } else {
                            if (jObject.has("data") && !jObject.isNull("data")) {
                                String data = jObject.getString("data");
                                EventBus.getDefault().post (new LabelledValue(
                                        PaymasterConstants.ERROR, data));
                            } else {
                                EventBus.getDefault().post (new LabelledValue(
                                        PaymasterConstants.ERROR, ""));
                            }
                        }
                    }else{
                        if (jObject.getString("status").equalsIgnoreCase(PaymasterConstants.FAILURE)){
                            EventBus.getDefault().post (new LabelledValue(
                                    PaymasterConstants.FAILURE, ""));

                        }else if (jObject.getString("status").equalsIgnoreCase(PaymasterConstants.INSUFFICIENT_FUNDS)){
                            EventBus.getDefault().post (new LabelledValue(
                                    PaymasterConstants.INSUFFICIENT_FUNDS, ""));

                        }else if (jObject.getString("status").equalsIgnoreCase("user_exist")){
                            EventBus.getDefault().post (new LabelledValue(
                                    "user_exist", ""));

                        }else{
                            EventBus.getDefault().post (new LabelledValue(
                                    PaymasterConstants.ERROR, ""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post (new LabelledValue(
                            PaymasterConstants.ERROR, ""));
                }
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            EventBus.getDefault().post(new LabelledValue(
                    "mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            // Any other failure, such as a network error or a JSON build error, posts ERROR with
            // empty data.
            e.printStackTrace();
            EventBus.getDefault().post (new LabelledValue(
                    PaymasterConstants.ERROR, ""));
        }

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
